/*
 * Wraps one stored record as a sortable list item whose value string holds JSON, and caches the
 * object parsed from that JSON. getTarget parses lazily and keeps the result until setValue or
 * setJsonField replaces the value. The JSON helpers edit a jdata object nested inside value and
 * leave its other keys in place. equals and hashCode use the same four fields, type, time,
 * sequence and itemId, which keeps them consistent.
 */
package ralviza;

import android.text.TextUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSubDataModel implements Serializable, Comparable {

	private static final long serialVersionUID = 1L;
	private long itemId;

	private int type;

	private long time;

	public int timeZone;

	private long sequence;

	public boolean favorite;

	private String value;

	private Random random;
	
	private ItemContainer<HomeSubDataModel> owner;
	
	private Object target;

	@Override
	public int compareTo(Object another) {
		return compareWithModel((HomeSubDataModel) another);
	}

	public HomeSubDataModel() {
	}

	public HomeSubDataModel(final DataRecord record) {
		itemId = record.getId();
		type = record.getType();
		time = record.getTime();
		timeZone = record.getTimeZone();
		favorite = record.favorite;
		value = record.getValue();
		sequence = record.sequence;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(final long itemId) {
		this.itemId = itemId;
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
		// 数据值变化时把缓存的Target清掉
		target = null;
	}

	/**
	 * 获取以itemId为种子的随机数
	 */
	public Random getRandom() {
		if (random == null) {
			// Seeded from itemId on first use, so two models with the same id yield the same
			// number sequence; changing itemId afterwards does not reseed it.
			random = new Random(itemId);
		}
		return random;
	}

	/**
	 * 获取目标数据<br>
	 * 根据value解析出来的,直接强制转换会有可能出错
	 * @param clazz 目标数据类
	 */
	public <T> T getTarget(final Class<T> clazz) {
		// Re-parses when nothing is cached or the cached object is of another class, so asking for
		// different classes in turn parses value each time. A SleepRecord also gets this model's
		// timeZone copied into both its sleep and wake time zones.
		if (target == null || !clazz.isInstance(target)) {
			target = DataUtils.fromJson(value, clazz);
			if (clazz == SleepRecord.class) {
				((SleepRecord)target).sleepTimezone = timeZone;
				((SleepRecord)target).wakeTimezone = timeZone;
			}
		}
		return (T) target;
	}

	/**
	 * 数据排序值,以此值进行排序
	 */
	public long getSequence() {
		return sequence;
	}

	public void setSequence(final long sequence) {
		this.sequence = sequence;
	}

	/**
	 * 依次按类型权重、时间、排序值、id比较,较大者排在前面
	 */
	public int compareWithModel(final HomeSubDataModel other) {
		if (other == null) {
			// A null other returns -1, placing this item before it.
			return -1;
		}

		final int weight = getTypeWeight(type);
		final int otherWeight = getTypeWeight(other.type);

		// A higher type weight returns 1, so in an ascending sort the lower weight comes first,
		// while for time, sequence and itemId the larger value returns -1 and comes first. For
		// example weight 8 against weight 4 returns 1, and at equal weight a time of 2000 against
		// 1000 returns -1.
		if (weight != otherWeight) {
			return weight > otherWeight ? 1 : -1;
		}
		if (time < other.time) {
			return 1;
		} else if (time > other.time) {
			return -1;
		}
		if (sequence < other.sequence) {
			return 1;
		} else if (sequence > other.sequence) {
			return -1;
		}
		if (itemId < other.itemId) {
			return 1;
		} else if (itemId > other.itemId) {
			return -1;
		}
		return 0;
	}

	// 数据类型的排序权重,未列出的类型为0
	private int getTypeWeight(final int type) {
		// Unlisted type codes get 0, below every listed weight, so they sort ahead of all listed
		// types.
		int reValue = 0;
		switch (type) {
		case 1:
		case 2:
		case 11:
			reValue = 8;
			break;
		case 3:
		case 4:
		case 16:
			reValue = 4;
			break;
		case 5:
		case 17:
			reValue = 3;
			break;
		case 6:
		case 18:
			reValue = 5;
			break;
		case 7:
			reValue = 1;
			break;
		case 8:
			reValue = 2;
			break;
		case 9:
		case 10:
		case 22:
			reValue = 6;
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 19:
		case 20:
		case 21:
		case 25:
			reValue = 7;
			break;
		default:
			reValue = 0;
			break;
		}
		return reValue;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof HomeSubDataModel) {
			HomeSubDataModel other = (HomeSubDataModel) o;
			return ((time == other.time) && (sequence == other.sequence)
					&& (itemId == other.itemId) && (type == other.type));
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		int result = (int) (time ^ (time >>> 32));
		result = 31 * result + (int) (sequence ^ (sequence >>> 32));
		result = 31 * result + (int) (itemId ^ (itemId >>> 32));
		result = 31 * result + type;
		return result;
	}

	@Override
	public String toString() {
		return "HomeSubDataModel{" + "id=" + itemId + ", type=" + type
				+ ", time=" + DataUtils.formatShortDateTime(time)
				+ ", timeZone=" + timeZone + ", isFavorite=" + favorite
				+ ", value='" + value + '\'' + ", mTarget=" + target + '}';
	}

	public ItemContainer<HomeSubDataModel> getOwner() {
		return owner;
	}

	public void setOwner(ItemContainer<HomeSubDataModel> owner) {
		this.owner = owner;
	}

	/**
	 * 获取Json数据位的数据
	 * 
	 * @return 普通数据无Json数据位请返回null
	 */
	public ReminderData getJsonData() {
		ReminderData data = null;
		// A plain substring test: parsing is attempted whenever the text contains jdata anywhere.
		// Null is returned when parsing fails or value has no jdata object.
		if ((this.value != null) && this.value.contains("jdata")) {
			JSONObject packetJson = null;
			try {
				packetJson = new JSONObject(this.value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (packetJson != null) {
				JSONObject jsonData = packetJson.optJSONObject("jdata");
				if (jsonData != null) {
					data = DataUtils.fromJson(jsonData.toString(),
							ReminderData.class);
				}
			}
		}
		return data;
	}

	/**
	 * 设置Json数据位的数据
	 * 
	 * @param jdata
	 *            传null清除对应的字段
	 */
	public void setJsonData(final ReminderData jdata) {
		if (jdata == null) {
			// With null, removes the jdata key and re-serializes value; any JSON error leaves
			// value unchanged.
			if (!TextUtils.isEmpty(this.value) && this.value.contains("jdata")) {
				try {
					final JSONObject packetObj = new JSONObject(this.value);
					packetObj.remove("jdata");
					this.value = packetObj.toString();
				} catch (JSONException je) {
				}
			}
		} else {
			// Adds or replaces the jdata object; on a JSON error the old value stays as it was.
			try {
				final JSONObject packetObj = new JSONObject(this.getValue());
				packetObj.put("jdata", new JSONObject(DataUtils.toJson(jdata,
						ReminderData.class)));
				this.value = packetObj.toString();
			} catch (JSONException je) {
			}
		}
	}
	
	public void setJsonField(Object field, java.lang.reflect.Type fieldType) {
		// Serializes field as the new value but carries over an existing jdata object, so reminder
		// data survives a field update. The cached target is cleared so that getTarget re-parses.
		String json = DataUtils.toJson(field, fieldType);
		try {
			JSONObject jobj = new JSONObject(json);
			String value = this.getValue();
			if (!TextUtils.isEmpty(value)) {
				JSONObject jvalue = new JSONObject(value);
				if (value != null) {
					JSONObject jdata = jvalue.optJSONObject("jdata");
					if (jdata != null) {
						jobj.put("jdata", jdata);
					}
				}
			}
			this.value = jobj.toString();
			target = null;
		} catch (JSONException je) {
		}
	}
}
