/*
 * Stores the guest list as one Gson JSON array under the LightProvider key "key_guest_info". Each
 * mutation reloads the whole list, edits it by position and writes all of it back, with no locking
 * between load and save. processGuestInfoRequest reclassifies a DataRecord depending on whether
 * its guest carries birth date, height and weight.
 */
package ralviza;

import com.google.gson.reflect.TypeToken;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;

import java.util.ArrayList;
import java.util.Collections;
import com.google.gson.Gson;

public class GuestInfoStore {
	
	public static ArrayList<GuestInfo> getAll() {
		return load();
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<GuestInfo> load() {
        /*
        把所有的guest信息保存在一个key-value中
         */
		final String json = LightProvider.getScspString("key_guest_info");
		// A missing or empty stored string makes fromJson return null, which the check below
		// handles.
		final ArrayList<GuestInfo> array = (ArrayList<GuestInfo>) new Gson()
				.fromJson(json, new TypeToken<ArrayList<GuestInfo>>() {
				}.getType());
		
		if (array == null) {
			return new ArrayList<>();//如果本地存储信息为空，返回空的数组
		} else {
			for (int i = 0; i < array.size(); i++) {
				GuestInfo info = array.get(i);
				info.selected = false;//全部未选中
				// index is set to the stored position, so the sort keeps storage order and list
				// positions match indexes.
				info.index = i;//重新加载排序
			}
			Collections.sort(array);
			return array;
		}
		
	}
	
	/**
	 * New guests go to the front, moving every other guest one position back.
	 */
	public static void add(GuestInfo info) {
		ArrayList<GuestInfo> array = getAll();
		array.add(0, info);
		save(array);
	}
	
	/**
	 * position must be valid in the stored list, or ArrayList throws.
	 */
	public static void replace(GuestInfo info, int position) {
		ArrayList<GuestInfo> array = getAll();
		array.remove(position);
		array.add(position, info);
		save(array);
	}
	
	private static void save(ArrayList<GuestInfo> array) {
		LightProvider.putScspString("key_guest_info", new Gson().toJson(array));
	}
	
	public static void remove(int position) {
		ArrayList<GuestInfo> array = getAll();
		array.remove(position);
		save(array);
	}
	
	/**
	 * The default guest starts selected.
	 */
	public static GuestInfo createDefaultGuest() {
		final GuestInfo guest = new GuestInfo();
		guest.setUserName(LightApplication.getInstance().getString(R.string.guest_new_friend));
		guest.setSex(1);
		guest.setDateOfBirth("19870101");
		guest.setHeight(175.0f);
		guest.setWeight(65.0f);
		guest.setWearing(1);
		guest.selected = true;
		return guest;
	}
	
	/**
	 * When the guest has birth date, height and weight, the record gets type 25 and the response
	 * serialized as GuestRecord, and true is returned. Otherwise it gets type 14 and the same
	 * response serialized as HealthDataSet, and false is returned.
	 */
	public static boolean processGuestInfoRequest(DataRecord record) {
        /*
        guest请求处理
         */
		
		final HomeSubDataModel model = new HomeSubDataModel(record);
		final GuestRecord response = model.getTarget(GuestRecord.class);
		if (response.guest != null
				&& response.guest.hasHeightAndWeight()) {
			record.setType(25);
			DataUtils.toJson(response, GuestRecord.class);
			record.setValue(DataUtils.toJson(response, GuestRecord.class));
			return true;
		} else {
			record.setType(14);
			DataUtils.toJson(response, HealthDataSet.class);
			record.setValue(DataUtils.toJson(response, HealthDataSet.class));
			return false;
		}
		
	}
	
}
