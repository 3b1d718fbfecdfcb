package ralviza;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderData implements Serializable {

	@Exported
	@JsonField(value = "rtime")
	public long remindTime;

	@Exported
	@JsonField(value = "memo")
	public String memo;

	/**
	 * Sets jdata in oldJsonData to the serialized reminder, replacing any existing one; returns
	 * null when oldJsonData is not a JSON object.
	 */
	public static String mergeJsonData(String oldJsonData,
			ReminderData reminderData) {
		String jsonData = null;
		try {
			JSONObject packetObj = new JSONObject(oldJsonData);
			packetObj.put("jdata",
					new JSONObject(MiscTools.toJson(reminderData,
							ReminderData.class)));
			jsonData = packetObj.toString();
		} catch (JSONException e) {
		}
		return jsonData;
	}
}
