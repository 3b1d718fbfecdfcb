/*
 * Builds and fills the row views of a home list, one holder type per kind of row. Each subclass
 * names a layout in getLayoutRes and fills the shared title, icon and value views from a
 * HomeSubDataModel in bindData. getView either returns the holder already tagged on a recycled
 * view of the same class, or inflates the layout, tags it with this holder, caches the common
 * children and calls initView. bindData reads those cached views, so it must run on the holder
 * that getView returns, after getView. The value cards share one single-row layout, while the
 * report and welcome cards draw a title bar and choose one of two dividers.
 */
package ralviza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainUiFixCardSecondTitle;

abstract public class CardHolder implements CardBinder{
	/**
	 * The inflated row view, set by getView; report and welcome cards look up extra children on it
	 * in bindData.
	 */
	public View view;
	/**
	 * Title, icon and value views are looked up once per inflation and are null if the layout has
	 * no child with that id.
	 */
	protected TextView titleView;
	protected ImageView iconView;
	protected TextView valueView;
	/**
	 * Same view as view, kept for getRootView.
	 */
	protected View rootView;
	protected Context context;

	/**
	 * Layout resource that getView inflates for this holder type.
	 */
	protected abstract int getLayoutRes();

	public CardHolder(Context context) {
		this.context = context;
		// The inflater is created once per holder and used by every later getView call on it.
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Hook run at the end of getView, after the common child views are cached; the base does
	 * nothing.
	 */
	protected void initView(View view) {
	}

	@Override
	public void bindData(HomeSubDataModel row) {

	}

	@Override
	public View getRootView() {
		return rootView;
	}

	/**
	 * Returns the holder to bind, which may be a different instance from this one when a recycled
	 * view is reused.
	 */
	public CardHolder getView(View convertView, ViewGroup parent) {
		if (convertView != null) {
			// Reuse needs the exact same class: a StepCard recycled view is reused by another
			// StepCard, but a HeartRateCard gets a fresh inflation even though both use the same
			// layout.
			CardHolder cardHolder = (CardHolder) convertView.getTag();
			if (cardHolder.getClass().equals(getClass())) {
				return cardHolder;
			}
		}

		// Passing false for attachToRoot lets the parent supply layout params without adding the
		// view; the list adds it later.
		convertView = inflater.inflate(getLayoutRes(), parent, false);
		// The tag is how a later getView call finds this holder again from the recycled view.
		convertView.setTag(this);

		view = convertView;
		titleView = (TextView) view.findViewById(R.id.title);
		iconView = (ImageView) view.findViewById(R.id.icon);
		valueView = (TextView) view.findViewById(R.id.value);
		this.rootView = convertView;
		// initView runs last so subclasses can use the cached child views.
		initView(convertView);
		return this;
	}

	private LayoutInflater inflater;

	public static class StepCard extends DateRowCard {
		public StepCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			SportHourModel data = row.getTarget(SportHourModel.class);
			// A row with a positive item id reads the total from its SportHourModel. Any other row shows
			// the row's own value.
			String value = row.getItemId() > 0 ? String.valueOf(data.getTotalSteps()) : String.valueOf(row.getValue());
			String unit = context.getString(R.string.ui_home_sub_jibu_unit);
			iconView.setImageResource(R.drawable.icon_sport_grey_32);
			titleView.setText(R.string.ui_home_sub_jibu);
			// For example, a row with item id 3 and 8000 total steps shows 8000, a space, then the
			// step unit string.
			valueView.setText(value + " " + unit);
		}
	}

	public static class HeartRateCard extends DateRowCard {

		public HeartRateCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			// Shows the heartRate field of the row's HeartRateRecord target followed by the heart
			// rate unit.
			String value = String.valueOf(row.getTarget(HeartRateRecord.class).heartRate);
			String unit = context.getString(R.string.ui_home_sub_xinlv_unit);
			iconView.setImageResource(R.drawable.icon_heart_rate_grey_32);
			titleView.setText(R.string.ui_home_sub_xinlv);
			valueView.setText(value + " " + unit);
		}
	}

	public static class BloodPressureCard extends DateRowCard {

		public BloodPressureCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			// Shows high and low pressure joined by " / ", for example 120 / 80, with no unit.
			String value = row.getTarget(BloodPressureData.class).bpHigh + " / " + row.getTarget(BloodPressureData.class).bpLow;
			iconView.setImageResource(R.drawable.icon_blood_pressure_grey_32);
			titleView.setText(R.string.ui_home_sub_xueya);
			valueView.setText(value);
		}
	}

	public static class BreathCard extends DateRowCard {

		public BreathCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			String value = String.valueOf(row.getTarget(BreathData.class).breathRate);
			String unit = context.getString(R.string.ui_home_sub_huxi_unit);
			iconView.setImageResource(R.drawable.icon_breath_grey_32);
			titleView.setText(R.string.ui_home_huxi);
			valueView.setText(value + " " + unit);
		}
	}

	public static class MoodCard extends DateRowCard {

		public MoodCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			BodyState bodyStateData = row.getTarget(BodyState.class);
			MoodModel moodRecord = bodyStateData.getLatestMood();
			FatigueRecord timedRecord = bodyStateData.getLatestFatigue();
			// Fatigue name comes first, then mood name; a missing record adds nothing, so fatigue
			// "Tired" with no mood gives "Tired " and both missing give an empty string.
			String value = (timedRecord == null ? "" : timedRecord.getFatigueName() + " ") + (moodRecord == null ? "" : moodRecord.getMoodName());
			iconView.setImageResource(R.drawable.icon_mood_grey_32);
			titleView.setText(R.string.main_today_body_state);
			valueView.setText(value);
		}
	}

	public static class SleepCard extends DateRowCard {

		public SleepCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			// Score text from the SleepRecord, followed by the sleep score unit string.
			String value = row.getTarget(SleepRecord.class).getScoreText();
			String unit = context.getString(R.string.ui_shuimian_score);
			iconView.setImageResource(R.drawable.icon_sleep_grey_32);
			titleView.setText(R.string.ui_home_sub_shuimian);
			valueView.setText(value + " " + unit);
		}
	}

	public static class HeartRateBreathCard extends DateRowCard {

		public HeartRateBreathCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			String value = String.valueOf(row.getTarget(HeartRateRecord.class).heartRate);
			String unit = context.getString(R.string.ui_home_sub_xinlv_unit);
			iconView.setImageResource(R.drawable.icon_breath_grey_32);
			titleView.setText(R.string.ui_home_sub_xinlv);
			valueView.setText(value + " " + unit);
		}
	}

	public static class RespirationCard extends DateRowCard {

		public RespirationCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			// Reads breathRate from a HeartRateData target, whereas BreathCard reads it from a
			// BreathData target.
			String value = String.valueOf(row.getTarget(HeartRateData.class).breathRate);
			String unit = context.getString(R.string.ui_home_sub_huxi_unit);
			iconView.setImageResource(R.drawable.icon_breath_grey_32);
			titleView.setText(R.string.ui_home_huxi);
			valueView.setText(value + " " + unit);
		}
	}

	public static class BloodPressureVitalCard extends DateRowCard {

		public BloodPressureVitalCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			// Joins high and low with a bare slash, for example 120/80, unlike the spaced form in
			// BloodPressureCard.
			String value = row.getTarget(HeartRateData.class).bpHigh + "/" + row.getTarget(HeartRateData.class).bpLow;
			iconView.setImageResource(R.drawable.icon_blood_pressure_grey_32);
			titleView.setText(R.string.ui_home_sub_xueya);
			valueView.setText(value);
		}
	}

	public static class HeartRateVitalCard extends DateRowCard {

		public HeartRateVitalCard(Context context) {
			super(context);
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			String value = String.valueOf(row.getTarget(HeartRateData.class).heartRate);
			String unit = context.getString(R.string.ui_home_sub_xinlv_unit);
			iconView.setImageResource(R.drawable.icon_heart_rate_grey_32);
			titleView.setText(R.string.ui_home_sub_xinlv);
			valueView.setText(value + " " + unit);
		}
	}

	public static class WeekReportCard extends CardHolder {
		/**
		 * Fixed at construction; true shows the wide divider and hides the thin one, false does
		 * the reverse.
		 */
		private boolean showTopDivider;

		public WeekReportCard(Context context, boolean showTopDivider) {
			super(context);
			this.showTopDivider = showTopDivider;
		}

		@Override
		protected int getLayoutRes() {
			return R.layout.main_ui_report_card;
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			String des;
			String reportDuration;
			// row type 12 carries the older week report format
			if (row.getType() == 12) {
				WeekReport weekReport = row.getTarget(WeekReport.class);
				des = weekReport.getTitle();
				reportDuration = weekReport.getTitle();
			}else {
				WeekReportV2 weekReport = row.getTarget(WeekReportV2.class);
				des = weekReport.getTitle();
				reportDuration = weekReport.getDateRange();
			}

			String title = context.getString(R.string.ui_home_sub_zhoubao);
			// Extra children are looked up on every bind rather than cached in initView.
			MainUiFixCardSecondTitle mainUiFixCardSecondTitle = (MainUiFixCardSecondTitle) view.findViewById(R.id.mst_title);
			mainUiFixCardSecondTitle.setTitleAndIcon(title, R.drawable.icon_week_report_red_32);
			// The header time comes from the row time passed through
			// DataUtils.formatTimeOfDayMillis.
			mainUiFixCardSecondTitle.setTime(DataUtils.formatTimeOfDayMillis(row.getTime()));

			((TextView)view.findViewById(R.id.tv_report_desc)).setText(des);
			((TextView)view.findViewById(R.id.tv_report_duration)).setText(reportDuration);
			// The two conditions are opposite, so exactly one divider is visible.
			view.findViewById(R.id.divider_wide).setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.divider_thin).setVisibility(showTopDivider ? View.GONE : View.VISIBLE);
		}
	}

	public static class MonthReportCard extends CardHolder {
		/**
		 * Same divider rule as the week report card.
		 */
		private boolean showTopDivider;

		public MonthReportCard(Context context, boolean showTopDivider) {
			super(context);
			this.showTopDivider = showTopDivider;
		}

		@Override
		protected int getLayoutRes() {
			return R.layout.main_ui_report_card;
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			String des;
			// row type 13 carries a HeartSummary, any other a SleepReport
			if (row.getType() == 13) {
				HeartSummary monthReport = row.getTarget(HeartSummary.class);
				des = monthReport.getDateText();
			}else {
				SleepReport monthReport = row.getTarget(SleepReport.class);
				des = monthReport.getDateText();
			}
			String title = context.getString(R.string.ui_home_sub_yuebao);
			MainUiFixCardSecondTitle mainUiFixCardSecondTitle = (MainUiFixCardSecondTitle) view.findViewById(R.id.mst_title);
			mainUiFixCardSecondTitle.setTitleAndIcon(title, R.drawable.icon_month_report_red_32);
			mainUiFixCardSecondTitle.setTime(DataUtils.formatTimeOfDayMillis(row.getTime()));

			((TextView)view.findViewById(R.id.tv_report_desc)).setText(des);
			((TextView)view.findViewById(R.id.tv_report_duration)).setText("");
			view.findViewById(R.id.divider_wide).setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.divider_thin).setVisibility(showTopDivider ? View.GONE : View.VISIBLE);
		}
	}

	public static class WelcomeCard extends CardHolder {
		/**
		 * Same divider rule as the report cards.
		 */
		private boolean showTopDivider;

		public WelcomeCard(Context context, boolean showTopDivider) {
			super(context);
			this.showTopDivider = showTopDivider;
		}

		@Override
		protected int getLayoutRes() {
			return R.layout.main_ui_welcome;
		}

		@Override
		public void bindData(HomeSubDataModel row) {
			// The welcome card only sets the title bar and dividers; nothing else is read from the
			// row but its time.
			String title = context.getString(R.string.ui_manual_title);
			MainUiFixCardSecondTitle mainUiFixCardSecondTitle = (MainUiFixCardSecondTitle) view.findViewById(R.id.mst_title);
			mainUiFixCardSecondTitle.setTitleAndIcon(title, R.drawable.icon_welcome_red_32);
			mainUiFixCardSecondTitle.setTime(DataUtils.formatTimeOfDayMillis(row.getTime()));
			view.findViewById(R.id.divider_wide).setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.divider_thin).setVisibility(showTopDivider ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Base for all the single-row value cards, giving them one layout and no extra setup.
	 */
	public static class DateRowCard extends CardHolder {

		public DateRowCard(Context context) {
			super(context);
		}

		@Override
		protected int getLayoutRes() {
			return R.layout.holder_by_date_one_row;
		}

		@Override
		protected void initView(View view) {
			super.initView(view);
		}
	}


}
