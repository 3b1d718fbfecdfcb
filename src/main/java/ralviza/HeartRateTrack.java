/*
 * Wraps heart-rate chart records as upload models of type 19, one per reading in sorted order,
 * each built from a TrackPoint.
 */
package ralviza;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateTrack {
	private ArrayList<ChartRecord> hearts;
	
	/**
	 * Sorts the given list in place, so the caller's list is reordered as well.
	 */
	public HeartRateTrack(ArrayList<ChartRecord> hearts) {
		Collections.sort(hearts);//调整hearts里面元素的数序，从小到大排列
		this.hearts = hearts;
	}

	/**
	 * An empty list gives an empty array; a single reading gets both the begin and end markers.
	 */
	public UploadRawDataModel[] toSegments() {//将hearts的各个元素逐个赋值给RawDataSource中的heart变量
		int size = hearts.size();
		UploadRawDataModel[] ret = new UploadRawDataModel[size];
		if(size == 1) {
			ret[0] = new  UploadRawDataModel(new TrackPoint(hearts.get(0), true, true), false);//RawDataSource中包含一个heart时，first和last都为true
		} else {
			for(int i = 0; i < size; i++)
				ret[i] = new  UploadRawDataModel(new TrackPoint(hearts.get(i), i == 0, i == size - 1), false);//遍历
		}
		return ret;
	}
	
	class TrackPoint implements UploadRawDataModel.RawDataSource {
		private ChartRecord heart;
		private boolean first, last;
		
		public TrackPoint(ChartRecord heart, boolean first, boolean last) {
			this.heart = heart;
			this.first = first;
			this.last = last;
		}
		
		@Override
		public long getId() {
			return heart.id;
		}

		@Override
		public long getStartTime() {
			return heart.time;
		}

		@Override
		public int getTimeZone() {
			return heart.timeZone;
		}

		@Override
		public int getType() {
			return 19;
		}

		@Override
		public String getJson() {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("Hr", String.valueOf(heart.value));
				if(first)
					jobj.put("IHrBts", HexUtil.formatTime(heart.time, heart.timeZone));
				if(last)
					jobj.putOpt("IHrEts", HexUtil.formatTime(heart.time, heart.timeZone));
			} catch (JSONException e) {
			}

			return jobj.toString();
		}

		@Override
		public int getState() {
			return heart.state;
		}
	}
}
