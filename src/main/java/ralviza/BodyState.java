/*
 * Collects one day's mood (type 9) and fatigue (type 10) readings, together with stored summaries
 * (type 22), into a single state whose readings are bucketed by hour of day. fromItems sorts
 * records oldest first and folds each one in through mergeItem, where a summary with a time
 * replaces the running state and takes over what was gathered so far. Score lists and level
 * percentages are derived lazily from the hour maps and cached, and the description methods format
 * them with app resources. toJournal, saveSummary and stripJdata turn the state back into type 22
 * records; saveSummary loads records and sets the tag before it reads the latest items.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyState implements Serializable {
	@Expose
	@SerializedName(value = "t")
	private long time;//the latest time
	@Expose
	@SerializedName(value = "fg")
	private int fatigue;
	@Expose
	@SerializedName(value = "md")
	private int mood;
	@Expose
	@SerializedName(value = "st")
	private int state;//the latest state

	/**
	 * Readings keyed by hour of day (0 to 23) in each reading's own offset, so each map holds at
	 * most one reading per hour.
	 */
	@Expose
	@SerializedName(value = "fgs")
	private HashMap<Integer, FatigueRecord> fatigues;
	@Expose
	@SerializedName(value = "mds")
	private HashMap<Integer, MoodModel> moods;
	/**
	 * Time zone offset of the newest reading or record merged in, taken from a nonzero record zone
	 * or from a reading that advances time.
	 */
	private int level;
	private boolean remote;
	private MoodModel latestMood;
	private FatigueRecord latestFatigue;
	private DataRecord latestMoodItem;
	private DataRecord latestFatigueItem;
	private ReminderData tag;
	/**
	 * Derived caches: each is built on first read from the hour maps and is not rebuilt when
	 * addMood or addFatigue runs later.
	 */
	private int[] fatiguePercents;
	private int[] moodPercents;
	private ArrayList<ScoreHolder> fatigueList;
	private ArrayList<ScoreHolder> moodList;
	/**
	 * Id of the last stored summary with a positive id, set by fromItems and used by toJournal as
	 * the record id.
	 */
	private long startTime;
	/**
	 * Cached day text from getDate; once formatted it stays fixed.
	 */
	private String dateText;

	public long getStartTime() {
		return startTime;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Without a cached value, picks the entry with the highest hour key, the latest hour of the
	 * day; e.g. keys 8, 14 and 21 give hour 21. An empty map leaves the key at 0 and returns null,
	 * and a null result is looked up again on the next call.
	 */
	public MoodModel getLatestMood() {
		if(latestMood != null)
			return latestMood;
		if(moods != null) {
			int timeR = 0;
			for(Map.Entry<Integer, MoodModel> entry : moods.entrySet()) {
				int timeS = entry.getKey();
				timeR = Math.max(timeS, timeR);
			}
			latestMood = moods.get(timeR);
			return latestMood;
		}
		return null;
	}

	/**
	 * Same hour scan as getLatestMood, over the fatigue map.
	 */
	public FatigueRecord getLatestFatigue() {
		if(latestFatigue != null)
			return latestFatigue;
		if(fatigues != null) {
			int timeR = 0;
			for(Map.Entry<Integer, FatigueRecord> entry : fatigues.entrySet()) {
				int timeS = entry.getKey();
				timeR = Math.max(timeS, timeR);
			}
			latestFatigue = fatigues.get(timeR);
			return latestFatigue;
		}
		return null;
	}

	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns null for a null or empty list, or when no reading lands in either hour map after
	 * merging. Sorting oldest first means later readings and summaries override earlier ones; the
	 * list passed in is reordered in place.
	 */
	public static BodyState fromItems(ArrayList<DataRecord> list) {
		if(list != null && !list.isEmpty()) {
			Collections.sort(list, new Comparator<DataRecord>() {

				@Override
				public int compare(DataRecord lhs, DataRecord rhs) {
					return compareTime(lhs, rhs);
				}

				public int compareTime(DataRecord lhs, DataRecord rhs) {
					return (int) (lhs.getTime() - rhs.getTime());
				}
				
			});
			BodyState state = new BodyState();
			long startTime = 0;
			// startTime ends as the id of the last summary with a positive id, in time order.
			for(DataRecord item : list) {
				// type 22: stored body state summary
				if(item.getType() == 22 && item.getId() > 0) {
					startTime = item.getId();
				}
				state = BodyState.mergeItem(state, item);
			}
			state.setStartTime(startTime);
			if(!state.hasData())
				state = null;
			return state;
		}
		return null;
	}

	/**
	 * Returns the state to keep using, which is a different object when a summary record takes
	 * over.
	 */
	private static BodyState mergeItem(BodyState state, DataRecord item) {
		BodyState current = null;
		// type 9: mood, type 10: fatigue, type 22: body state summary
		if(item.getType() == 9) {
			state.addMood(item);
		} else if(item.getType() == 10) {
			state.addFatigue(item);
		} else if(item.getType() == 22) {
			current = DataUtils.fromJson(item.getValue(), BodyState.class);
		}
		// A decoded summary with a nonzero time becomes the new state: it keeps the running
		// fatigue and mood only when they are nonzero, always takes the running state value, and
		// copies the running hour maps over its own. E.g. summary hours {9, 12} and running hours
		// {9, 10} give {9, 10, 12}, with hour 9 from the running state. A summary with zero time
		// is dropped.
		if(current != null && current.hasValidTime()) {
			if(state.fatigue != 0)
				current.fatigue = state.fatigue;
			if(state.mood != 0)
				current.mood = state.mood;
			current.state = state.state;
			current.mergeFrom(state);
			state = current;
		}
		// A remote record marks the whole state remote; its reminder becomes the tag only when the
		// memo is non-empty.
		if(item.remote) {
			state.remote = true;
			HomeSubDataModel model = new HomeSubDataModel(item);
			ReminderData reminder = model.getJsonData();
			if(reminder != null && !TextUtils.isEmpty(reminder.memo))
				state.tag = model.getJsonData();
		}
		// A zero record zone leaves level as it is.
		if(item.getTimeZone() != 0)
			state.level = item.getTimeZone();
		if(item.getTime() > state.getTime())
			state.time = item.getTime();
		return state;
	}

	/**
	 * The reading keeps the record's id and time and is bucketed by hour of day in the reading's
	 * own offset. Two readings in the same hour share one key, so the one added last stays.
	 */
	public void addFatigue(DataRecord item) {
		FatigueRecord fatigue = DataUtils.fromJson(item.getValue(), FatigueRecord.class);
		if(fatigue != null) {
			fatigue.setTime(item.getTime());
			fatigue.setTimeZone(item.getTimeZone());
			fatigue.setId(item.getId());
			if(fatigues == null)
				fatigues = new HashMap<Integer, FatigueRecord>();
			// The newest reading by start time drives the fatigue value; a reading with an equal
			// start time does not replace the one held.
			if(latestFatigue == null || latestFatigue != null && latestFatigue.getStartTime() < fatigue.getStartTime()){
				latestFatigue = fatigue;
				latestFatigueItem = item;
				this.fatigue = fatigue.value;
			}
			// time, level and state move together, and only forward.
			if(time < fatigue.getStartTime()){
				time = fatigue.getStartTime();
				level = fatigue.getTimeZone();
				state = fatigue.getState();
			}
			// The hour is read in the reading's own offset, so the same instant can land in
			// different buckets for different offsets.
			Calendar calendar = Calendar.getInstance(DataUtils.getTimeZoneByOffset(fatigue.getTimeZone()));
			calendar.setTimeInMillis(fatigue.getStartTime());
			int timeS = calendar.get(Calendar.HOUR_OF_DAY);
			fatigues.put(timeS, fatigue);
		}
	}

	/**
	 * A zero time marks a decoded summary as unusable in mergeItem.
	 */
	private boolean hasValidTime() {
		return this.time != 0;
	}

	/**
	 * Mirrors addFatigue for mood readings: builds a MoodModel, copies the record's id, time and
	 * zone, tracks the newest by start time for the mood value, and stores it under its hour,
	 * replacing any earlier reading in that hour.
	 */
	public void addMood(DataRecord item) {
		MoodModel mood = DataUtils.fromJson(item.getValue(), MoodModel.class);
		if(mood != null) {
			mood.setTime(item.getTime());
			mood.setTimeZone(item.getTimeZone());
			mood.setId(item.getId());
			if(moods == null)
				moods = new HashMap<Integer, MoodModel>();
			if(latestMood == null || latestMood != null && latestMood.getStartTime() < mood.getStartTime()){
				latestMood = mood;
				latestMoodItem = item;
				this.mood = mood.moodValue;
			}
			if(time < mood.getStartTime()){
				time = mood.getStartTime();
				level = mood.getTimeZone();
				state = mood.getState();
			}
			Calendar calendar = Calendar.getInstance(DataUtils.getTimeZoneByOffset(mood.getTimeZone()));
			calendar.setTimeInMillis(mood.getStartTime());
			int timeS = calendar.get(Calendar.HOUR_OF_DAY);
			moods.put(timeS, mood);
		}
	}

	/**
	 * Copies the other state's hour entries into this one; on a shared hour the other state's
	 * reading wins. Scalar fields are left to the caller.
	 */
	private void mergeFrom(BodyState state) {
		if(state.fatigues != null) {
			if(fatigues == null) {
				fatigues = new HashMap<Integer, FatigueRecord>();
			}
			for(Map.Entry<Integer, FatigueRecord> item : state.fatigues.entrySet())
				fatigues.put(item.getKey(), item.getValue());
		}
		if(state.moods != null) {
			if(moods == null) {
				moods = new HashMap<Integer, MoodModel>();
			}
			for(Map.Entry<Integer, MoodModel> item : state.moods.entrySet())
				moods.put(item.getKey(), item.getValue());
		}
	}

	/**
	 * Anything other than a MoodModel or FatigueRecord gives null. The reading is wrapped as a
	 * type 9 or 10 record, the day's stored summaries (type 22) are queried, and fromItems
	 * rebuilds the state from them plus this record. The same record object is then rewritten as
	 * the summary: its value becomes the state's JSON, its type 22, its id the stored summary's
	 * id, and a remote state's tag is merged into the value.
	 */
	public static DataRecord toJournal(Object source) {
		boolean isMood = source instanceof MoodModel;
		boolean isFatigue = source instanceof FatigueRecord;
		if(isMood || isFatigue) {
			DataRecord journal = new DataRecord();
			if(isMood) {
				MoodModel mood = (MoodModel)source;
				journal.setType(9);
				journal.setTimeAndZone(mood.timeZone, mood.time);
				journal.setValue(DataUtils.toJson(mood, MoodModel.class));
			}
			if(isFatigue) {
				FatigueRecord fatigue = (FatigueRecord)source;
				journal.setType(10);
				journal.setTimeAndZone(fatigue.timeZone, fatigue.time);
				journal.setValue(DataUtils.toJson(fatigue, FatigueRecord.class));
			}
			ArrayList<DataRecord> list = CursorReader.getInstance().queryByDate(journal.getDate(), 22, null);
			list.add(journal);
			BodyState state = BodyState.fromItems(list);
			journal.setValue(DataUtils.toJson(state, BodyState.class));
			journal.setType(22);
			journal.setId(state.getStartTime());
			journal.remote = state.isRemote();
			ReminderData tag = state.getTag();
			if(journal.remote && tag != null) {
				journal.setValue(ReminderData.mergeJsonData(journal.getValue(), tag));
			}
			return journal;
		}
		return null;
	}

	/**
	 * True when either hour map has at least one entry; an empty map counts as no data.
	 */
	public boolean hasData() {
		return (fatigues != null && !fatigues.isEmpty()) || (moods != null && !moods.isEmpty()); 
	}
	
	public boolean isRemote() {
		return remote;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Counts filled hour slots, not raw records, since each hour holds one reading.
	 */
	private int countFatigues() {
		return getFatigueList().size();
	}
	
	private int countMoods() {
		return getMoodList().size();
	}
	
	private String formatPercent(int percent) {
		return String.format(Locale.ENGLISH, "%d%%", percent);
	}
	
	public CharSequence getFatigueDesc() {
		getFatiguePercents();
		int total = countFatigues();
		Resources res = LightApplication.getInstance().getResources();
		return Html.fromHtml(res.getString(R.string.body_state_fatigue_count_desc, total));
	}
	
	/**
	 * Appends one phrase per fatigue level from 1 up whose percent is positive, with level i using
	 * array entry i-1 and %1$s replaced by text such as 34%, each followed by the comma string.
	 * The last character is then removed; when no level is positive that character comes from the
	 * heading text.
	 */
	public CharSequence getFatiguePercentDesc() {
		getFatiguePercents();
		Resources res = LightApplication.getInstance().getResources();
		StringBuilder builder = new StringBuilder();
		builder.append(res.getString(R.string.body_state_fatigue_percentage_desc));
		String[] percents = res.getStringArray(R.array.body_state_fatigue_percentage_desc_array);
		for (int i = 1; i < fatiguePercents.length; i++) {
			int percent = fatiguePercents[i];
			if (percent > 0) {
				String percentDesc = percents[i - 1];
				builder.append(percentDesc.replace("%1$s", formatPercent(percent))).append(res.getString(R.string.comma));
			}
		}
		builder.deleteCharAt(builder.length() - 1);
		return Html.fromHtml(builder.toString());
	}
	
	public CharSequence getMoodDesc() {
		getMoodPercents();
		int total = countMoods();
		Resources res = LightApplication.getInstance().getResources();
		return Html.fromHtml(res.getString(R.string.body_state_mood_count_desc, total));
	}
	
	/**
	 * Same layout as getFatiguePercentDesc, over mood levels 1 to 5.
	 */
	public CharSequence getMoodPercentDesc() {
		getMoodPercents();
		Resources res = LightApplication.getInstance().getResources();
		StringBuilder builder = new StringBuilder();
		builder.append(res.getString(R.string.body_state_mood_percentage_desc));
		String[] percents = res.getStringArray(R.array.body_state_mood_percentage_desc_array);
		for (int i = 1; i < moodPercents.length; i++) {
			int percent = moodPercents[i];
			if (percent > 0) {
				String percentDesc = percents[i - 1];
				builder.append(percentDesc.replace("%1$s", formatPercent(percent))).append(res.getString(R.string.comma));
			}
		}
		builder.deleteCharAt(builder.length() - 1);
		return Html.fromHtml(builder.toString());
	}
	
	/**
	 * Turns per-level score totals into whole percents by truncating each score times 100, then
	 * lets the highest level with a positive percent absorb what truncation lost, so levels 1 to 4
	 * together with that level come to 100. E.g. scores 0, .333, .333, .334 for levels 0 to 3 give
	 * 0, 33, 33, 33; level 3 is highest, levels 1, 2 and 4 sum to 66, so level 3 becomes 34. Level
	 * 0 never enters the total.
	 */
	private int[] toPercents(float[] scores) {
		int[] percents = new int[scores.length];
		int maxLevel = 0;
		for (int i = 0; i < scores.length; i++) {
			percents[i] = (int)(scores[i] * 100);
			if (percents[i] > 0) {
				maxLevel = i;
			}
		}
		
		if(maxLevel > 0) {
			int total = 0;
			for (int i = 1; i < 5; i++) {
				if (i != maxLevel)
					total += percents[i];
			}
			int value = 100 - total;
			percents[maxLevel] = value;
		}
		return percents;
	}
	
	/**
	 * Sums each holder's score into its level slot; levels must lie in 0 to 5 or the array index
	 * fails.
	 */
	public int[] getMoodPercents() {
		if(moodPercents == null) {
			float[] scores = new float[6];
			for(ScoreHolder holder : getMoodList()){
				int level = holder.getLevel();
				scores[level] += holder.getScore();
			}
			moodPercents = toPercents(scores);
		}
		return moodPercents;
	}
	
	/**
	 * Same as getMoodPercents, but fatigue levels must lie in 0 to 4.
	 */
	public int[] getFatiguePercents() {
		if(fatiguePercents == null) {
			float[] scores = new float[5];
			for(ScoreHolder holder : getFatigueList()){
				int level = holder.getLevel();
				scores[level] += holder.getScore();
			}
			fatiguePercents = toPercents(scores);
		}
		return fatiguePercents;
	}
	
	/**
	 * Hours 0 to 23 are read in order, so the list runs from the earliest hour. moodList is
	 * assigned before getMoodPercents runs, which keeps that call from re-entering this branch. A
	 * null map caches an empty list and leaves the percentages unbuilt.
	 */
	public List<ScoreHolder> getMoodList() {
		if(moodList == null) {
			if(moods == null) {
				moodList = new ArrayList<ScoreHolder>();
			} else {
				ArrayList<ScoreHolder> list = new ArrayList<ScoreHolder>();
				for (int i = 0; i < 24; i++) {
					MoodModel model = moods.get(i);
					if(model != null)
						list.add(model);
				}
				moodList = list;
				ReportStats.normalizeWeights(list);
				getMoodPercents();
			}
		}
		return moodList;
	}
	
	/**
	 * Same construction as getMoodList, over the fatigue map.
	 */
	public List<ScoreHolder> getFatigueList() {
		if(fatigueList == null) {
			if(fatigues == null) {
				fatigueList = new ArrayList<ScoreHolder>();
			} else {
				ArrayList<ScoreHolder> list = new ArrayList<ScoreHolder>();
				for (int i = 0; i < 24; i++) {
					FatigueRecord model = fatigues.get(i);
					if(model != null)
						list.add(fatigues.get(i));
				}
				fatigueList = list;
				ReportStats.normalizeWeights(list);
				getFatiguePercents();
			}
		}
		return fatigueList;
	}

	public HashMap<Integer, MoodModel> getMoods() {
		return moods;
	}

	public HashMap<Integer, FatigueRecord> getFatigues() {
		return fatigues;
	}

	/**
	 * Formats time once; later changes to time do not change the cached text.
	 */
	public String getDate() {
		if(!TextUtils.isEmpty(dateText))
			return dateText;
		dateText = DataUtils.formatDay(time);
		return dateText;
	}

	/**
	 * Queries the day's fatigue and mood records, newest first. Priority 9 stops at the first
	 * fatigue record and priority 10 at the first mood record. Any other value walks every record;
	 * an older record never replaces a newer one that is held.
	 */
	public void loadRecords(Context context, int priority) {
		// Fatigue records are queried before mood, then both are sorted newest first so the first
		// match of each type is the newest.
		ArrayList<DataRecord> items = CursorReader.queryRecords(context, 10, getDate());
		items.addAll(CursorReader.queryRecords(context, 9, getDate()));
		Collections.sort(items, new Comparator<DataRecord>() {
			@Override
			public int compare(DataRecord lhs, DataRecord rhs) {
				return compareTime(lhs, rhs);
			}

			public int compareTime(DataRecord lhs, DataRecord rhs) {
				return (int) (rhs.getTime() - lhs.getTime());
			}
			
		});
		for(DataRecord item : items) {
			// The <= test lets a record with the same time as the held one replace it. Only
			// latestFatigue and latestFatigueItem change; the hour maps are untouched.
			if(item.getType() == 10 && (latestFatigueItem == null || latestFatigueItem.getTime() <= item.getTime())) {
				HomeSubDataModel datum = new HomeSubDataModel(item);
				latestFatigueItem = item;
				latestFatigue = datum.getTarget(FatigueRecord.class);
				latestFatigue.setId(item.getId());
				latestFatigue.setTime(item.getTime());
				// break leaves the whole loop, so no later mood record is looked at.
				if(priority == 9)
					break;
			}
			if(item.getType() == 9 && (latestMoodItem == null || latestMoodItem.getTime() <= item.getTime())) {
				latestMoodItem = item;
				HomeSubDataModel datum = new HomeSubDataModel(item);
				latestMood = datum.getTarget(MoodModel.class);
				latestMood.setId(item.getId());
				latestMood.setTime(item.getTime());
				if(priority == 10)
					break;
			}
		}
	}

	public ReminderData getTag() {
		return tag;
	}
	
	/**
	 * Writes the tag into the values of the latest mood and fatigue records held in memory;
	 * nothing is stored until saveSummary writes them.
	 */
	public void setTag(ReminderData tag) {
		this.tag = tag;
		if(latestMoodItem != null) {
			HomeSubDataModel model = new HomeSubDataModel(latestMoodItem);
			model.setJsonData(tag);
			latestMoodItem.setValue(model.getValue());
		}
		if(latestFatigueItem != null) {
			HomeSubDataModel model = new HomeSubDataModel(latestFatigueItem);
			model.setJsonData(tag);
			latestFatigueItem.setValue(model.getValue());
		}
	}

	/**
	 * Raises time to the record's time when it is later, so a summary built afterwards covers the
	 * newest record.
	 */
	public DataRecord getLatestMoodItem() {
		if(latestMoodItem != null && latestMoodItem.getTime() > time)
			time = latestMoodItem.getTime();
		return latestMoodItem;
	}

	public DataRecord getLatestFatigueItem() {
		if(latestFatigueItem != null && latestFatigueItem.getTime() > time)
			time = latestFatigueItem.getTime();
		return latestFatigueItem;
	}

	/**
	 * Steps run in order: load the newest mood and fatigue records, write the tag into them, raise
	 * time through the item getters, then store each record with a positive id as favorite. The
	 * returned type 22 summary carries this state's JSON, the tag, the raised time and level, and
	 * the current clock as sequence; it is not stored here.
	 */
	public HomeSubDataModel saveSummary(Context context, ReminderData jdata) {
		loadRecords(context, 0);
		setTag(jdata);
		DataRecord moodR = getLatestMoodItem();
		DataRecord mooFatigue = getLatestFatigueItem();
		if(moodR != null && moodR.getId() > 0) {
			CursorReader.updateValueFavorite(context, moodR.getId(), moodR.getValue(), true);
		}
		if(mooFatigue != null && mooFatigue.getId() > 0) {
			CursorReader.updateValueFavorite(context, mooFatigue.getId(), mooFatigue.getValue(), true);
		}

		HomeSubDataModel datum = new HomeSubDataModel();
		datum.setValue(DataUtils.toJson(this, BodyState.class));
		datum.setJsonData(jdata);
		datum.setType(22);
		datum.setTime(time);
		datum.timeZone = level;
		datum.favorite = true;
		datum.setSequence(System.currentTimeMillis());
		return datum;
	}

	/**
	 * Removes the jdata key from each of the day's mood and fatigue records and stores them as
	 * non-favorite. A value that is not valid JSON makes the method return null at once, leaving
	 * earlier records already updated. Otherwise returns a non-favorite type 22 summary with no
	 * tag.
	 */
	public HomeSubDataModel stripJdata(Context context) {
		ArrayList<DataRecord> items = CursorReader.getInstance().queryListByDay(getDate(), 0, null);
		for(DataRecord item : items) {
			if(item.getType() == 10 || item.getType() == 9) {
				String json = item.getValue();
				try {
					JSONObject jobj = new JSONObject(json);
					jobj.remove("jdata");
					item.setValue(jobj.toString());
					CursorReader.updateValueFavorite(context, item.getId(), jobj.toString(), false);
				} catch (JSONException e) {
					return null;
				}
			}
		}

		HomeSubDataModel datum = new HomeSubDataModel();
		datum.setValue(DataUtils.toJson(this, BodyState.class));
		datum.setJsonData(null);
		datum.setType(22);
		datum.setTime(time);
		datum.timeZone = level;
		datum.favorite = false;
		datum.setSequence(System.currentTimeMillis());
		return datum;
	}

	/**
	 * True when a latest mood or fatigue is cached, by the add methods, loadRecords or the
	 * getLatest methods.
	 */
	public boolean hasRecords() {
		return latestMood != null || latestFatigue != null;
	}

	/**
	 * Joins one phrase per nonzero fatigue level from 1 up, naming level i from entry i-1 with its
	 * percent, with the journal comma between phrases; gives an empty string when every level is
	 * zero.
	 */
	public String getFatigueText(Context context) {
		int[] fatiguePercents = getFatiguePercents();
		String fatigueText = "";
		String[] fDesc = context.getResources().getStringArray(R.array.dt_fatigue_type);
		for (int i = 1; i < fatiguePercents.length; i++) {
			int percent = fatiguePercents[i];
			if(percent != 0){
				if(!fatigueText.isEmpty()){
					fatigueText += context.getResources().getString(R.string.journal_comma) + context.getString(R.string.journal_bodystate_result, fDesc[i-1], percent);
				}else{
					fatigueText += context.getString(R.string.journal_bodystate_result, fDesc[i-1], percent);
				}
			}
		}
		return fatigueText;
	}

	/**
	 * Same as getFatigueText, over mood levels 1 to 5.
	 */
	public String getMoodText(Context context) {
		int[] moodPercents = getMoodPercents();
		String moodText = "";
		String[] mDesc = context.getResources().getStringArray(R.array.dt_mood_type);
		for (int i = 1; i < moodPercents.length; i++) {
			int percent = moodPercents[i];
			if(percent != 0){
				if(!moodText.isEmpty()){
					moodText += context.getResources().getString(R.string.journal_comma) + context.getString(R.string.journal_bodystate_result, mDesc[i-1], percent);
				}else{
					moodText += context.getString(R.string.journal_bodystate_result, mDesc[i-1], percent);
				}
			}
		}
		return moodText;
	}

	/**
	 * True once the map exists, even if it is empty, unlike hasData.
	 */
	public boolean hasFatigues() {
		return fatigues != null;
	}

	public boolean hasMoods() {
		return moods != null;
	}
}
