/*
 * Mood entry of type 9 that holds a mood value and an X/Y position. It also exposes score, level
 * and end time as a ScoreHolder, and builds a raw JSON payload with keys X, Y and R.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MoodModel extends BaseSportModel implements ScoreHolder,
		UploadRawDataModel.RawDataSource {

	@Expose
	@SerializedName(value = "v")
	public int moodValue;

	@Expose
	@SerializedName(value = "x")
	public long positionX;
	@Expose
	@SerializedName(value = "y")
	public long positionY;

	public float scoreValue;
	public long endTime;

	private String[] moodNames;

	public boolean isComplete() {
		// Besides a value from 1 to 5, it rejects the exact combination x=2, y=2, value=2 and
		// needs a positive time.
		return isValidMood()
				&& !(positionX == 2 && positionY == 2 && moodValue == 2)
				&& (time > 0);
	}

	public boolean isValidMood() {
		return (moodValue >= 1 && moodValue <= 5);
	}

	@Override
	public boolean isBit2Set() {
		return super.isBit2Set();
	}

	@Override
	public int getType() {
		return 9;
	}

	/**
	 * The name array is loaded once and reused. Values at or below zero or past the array's end
	 * fall back to the number as text: with five names, a value of 7 returns "7", while a value of
	 * 3 returns the third name.
	 */
	public String getMoodName() {
		if (moodNames == null) {
			moodNames = LightApplication.getInstance().getResources()
					.getStringArray(R.array.dt_mood_type);
		}
		return (moodValue <= 0 || moodValue - 1 >= moodNames.length) ? ""
				+ moodValue : moodNames[moodValue - 1];
	}

	@Override
	public String getJson() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("X", positionX);
			jobj.put("Y", positionY);
			jobj.put("R", moodValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}

	@Override
	public String toString() {
		return "MoodModel{" + "id=" + id + ", parentId=" + parentId + ", time="
				+ time + ", timeZone=" + timeZone + ", type=" + type
				+ ", state=" + state + ", value=" + moodValue + ", x="
				+ positionX + ", y=" + positionY + '}';
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public float getScore() {
		return scoreValue;
	}

	@Override
	public void setScore(float score) {
		scoreValue = score;
	}

	@Override
	public int getLevel() {
		return moodValue;
	}

}
