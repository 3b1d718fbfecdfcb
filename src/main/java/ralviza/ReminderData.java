/*
 * Gson-mapped reminder time and memo, stored as the jdata object inside a record's JSON value.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderData implements Serializable {

	@Expose
	@SerializedName(value = "rtime")
	public long remindTime;

	@Expose
	@SerializedName(value = "memo")
	public String memo;

	/**
	 * Returns null instead of throwing when oldJsonData is not a valid JSON object; otherwise
	 * jdata is added or replaced.
	 */
	public static String mergeJsonData(String oldJsonData,
			ReminderData reminderData) {
		String jsonData = null;
		try {
			JSONObject packetObj = new JSONObject(oldJsonData);
			packetObj.put("jdata",
					new JSONObject(DataUtils.toJson(reminderData,
							ReminderData.class)));
			jsonData = packetObj.toString();
		} catch (JSONException e) {
		}
		return jsonData;
	}
}
