/*
 * Shows live heart-rate session figures in one of two layouts inside the activity's style
 * container. setStyle records the type and inflates the matching layout. Every other public method
 * goes through currentStyle, which builds a fresh SportStyle or OtherStyle; that style finds its
 * item views in the activity and writes values into them. Because a new style object is made on
 * each call, its startTime and last* fields start at zero every time. setStyle must have inflated
 * a layout before the other methods run, so the constructor calls it with 1; a type other than 1
 * or 7 leaves the container empty and makes currentStyle throw.
 */
package ralviza;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evdenor.light.R;
import com.evdenor.light.activity.home.ContinuesHRActivity;
import com.evdenor.light.utils.widget.ContinuesStyleItem;

import java.text.DecimalFormat;

public class ContinuesHRStyleController {
    // 1: sport style, 7: other style
    private int styleType = 1;
    /**
     * Source of both the container and every item view; the style classes search the whole
     * activity with findViewById, not just the container.
     */
    private ContinuesHRActivity activity;
    /**
     * Emptied and refilled by setStyle, so it holds at most one inflated style layout.
     */
    private LinearLayout styleContainer;

    public ContinuesHRStyleController(ContinuesHRActivity activity) {
        this.activity = activity;
        this.styleContainer = (LinearLayout)activity.findViewById(R.id.ll_style_option);

        // Starts in sport style so the sport item views exist before the first update arrives.
        setStyle(1);
    }

    public void updateValues(SportRecord data) {
        currentStyle().updateValues(data);
    }

    /**
     * Maps styleType to a new style object on every call and caches nothing, so startTime and the
     * last* counters never survive from one call to the next, and the views are looked up again
     * each time. An unsupported type such as 3 throws IllegalArgumentException.
     */
    public StyleBase currentStyle() {
        StyleBase style = null;
        if(styleType == 7) {
            style = new OtherStyle(this.activity);
        }
        else if(styleType == 1) {
            style = new SportStyle(this.activity);
        }
        else {
            throw new IllegalArgumentException("not support style :"+styleType);
        }

        return style;
    }

    public void setTimeText(String time) {
        currentStyle().setTimeText(time);
    }

    /**
     * Stores the type first, then swaps the layout: 1 inflates the sport item layout, 7 the other
     * layout, and any other value leaves the container empty. Inflating with a null parent and
     * attach false means addView gives the new view the container's default layout params.
     */
    public void setStyle(int type) {
        this.styleType = type;
        if(styleContainer.getChildCount() > 0)
            styleContainer.removeAllViews();

        if(type == 1) {
            styleContainer.addView(LayoutInflater.from(activity).inflate(R.layout.chr_style_sport_item, null,false));
        }
        else if(type == 7) {
            styleContainer.addView(LayoutInflater.from(activity).inflate(R.layout.chr_style_other_item, null, false));
        }
    }

    public void resetValues() {
        currentStyle().resetValues();
    }

    /**
     * Shared by both styles to blank an item with the no-data string.
     */
    private void resetItem(ContinuesStyleItem item) {
        item.setValue(this.activity.getString(R.string.ui_chr_detail_hr_none));
    }

    public void clearCounters() {
        currentStyle().clearCounters();
    }

    /**
     * Holds the activity used to look up item views, plus startTime and the last calories,
     * distance and steps seen; updateValues compares against these to skip unchanged fields.
     */
    abstract class StyleBase {
        protected Activity activity;
        protected long startTime;
        protected int lastCalories = 0;
        protected int lastDistance = 0;
        protected int lastSteps = 0;
        public StyleBase(Activity activity) {
            this.activity = activity;
        }

        /**
         * The ids must exist in the layout that setStyle inflated, because the lookup runs against
         * the activity's current view tree.
         */
        public View findView(int id) {
            return this.activity.findViewById(id);
        }

        public abstract void resetValues();
        public abstract void updateValues(SportRecord data);
        public abstract void setTimeText(String time);
        public abstract void clearCounters();
    }

    class OtherStyle extends StyleBase {
        /**
         * Field initializers run after super(activity) has set activity, so findView can use it
         * here; each cast assumes the id is a ContinuesStyleItem in the other-style layout.
         */
        private ContinuesStyleItem highHrItem = (ContinuesStyleItem)findView(R.id.cr_high_hr);
        private ContinuesStyleItem lowHrItem = (ContinuesStyleItem)findView(R.id.cr_low_hr);
        private ContinuesStyleItem caloriesItem = (ContinuesStyleItem)findView(R.id.cr_other_calories);
        private ContinuesStyleItem spentTimeItem = (ContinuesStyleItem)findView(R.id.cr_other_spent_time);


        public OtherStyle(Activity activity) {
            super(activity);
        }

        @Override
        public void updateValues(SportRecord data) {
            int hr = data.latestHeart;
            // startTime is copied from the record's beginTime only while it is still zero.
            if(this.startTime == 0) {
                this.startTime = data.beginTime;
            }
            int cal = data.calories;
            if(cal != this.lastCalories) {
                // Integer division drops the remainder, so 2500 gives 2. Anything below 1000 gives
                // 0, and then the shown value is left unchanged while lastCalories still moves on.
                int calInt = cal / 1000;
                if(calInt != 0)
                    caloriesItem.setValue(String.valueOf(calInt));
                this.lastCalories = cal;
            }

            // High and low heart rate are written on every update, with no change check.
            int high = data.highHeart;
            highHrItem.setValue(String.valueOf(high));

            int low = data.lowHeart;
            lowHrItem.setValue(String.valueOf(low));
        }

        @Override
        public void setTimeText(String time) {
            spentTimeItem.setValue(time);
        }

        @Override
        public void resetValues() {
            resetItem(lowHrItem);
            resetItem(highHrItem);
            resetItem(caloriesItem);
            spentTimeItem.setValue(this.activity.getString(R.string.ui_chr_detail_hr_time_none));
        }

        @Override
        public void clearCounters() {
            this.lastCalories = 0;
            this.lastDistance = 0;
            this.lastSteps = 0;
        }
    }

    class SportStyle extends StyleBase {
        /**
         * Same initializer order as in OtherStyle; these ids must be present in the sport layout.
         */
        private ContinuesStyleItem distanceItem = (ContinuesStyleItem)findView(R.id.cr_distance);
        private ContinuesStyleItem avgHrItem = (ContinuesStyleItem)findView(R.id.cr_avr_hr);
        private ContinuesStyleItem avgSpeedItem = (ContinuesStyleItem)findView(R.id.cr_avr_speed);
        private ContinuesStyleItem caloriesItem = (ContinuesStyleItem)findView(R.id.cr_calories);
        private ContinuesStyleItem spentTimeItem = (ContinuesStyleItem)findView(R.id.cr_spent_time);
        private ContinuesStyleItem stepItem = (ContinuesStyleItem)findView(R.id.cr_step);

        public SportStyle(Activity activity) {
            super(activity);
        }

        @Override
        public void updateValues(SportRecord data) {
            if(this.startTime == 0) {
                this.startTime = data.beginTime;
            }
            int cal = data.calories;
            if(cal != this.lastCalories) {
                int calInt = cal / 1000;
                if(calInt != 0)
                    caloriesItem.setValue(String.valueOf(calInt));
                this.lastCalories = cal;
            }
            int distance = data.length;
            if(distance != this.lastDistance) {
                // Elapsed hours since startTime: the millisecond difference divided by 3600000, so
                // 30 minutes gives 0.5.
                float spent = (System.currentTimeMillis() - this.startTime)/3600000f;
                float disValue = distance / 1000f;
                // The distance is shown in km with two decimals above 1 km (1530 gives 1.53) and
                // otherwise as the raw count with the metre unit. Exactly 1000 gives 1.0, which is
                // not above 1, so it shows 1000 in metres.
                if(disValue > 1) {
                    DecimalFormat df = new DecimalFormat("0.00");
                    distanceItem.setValue(df.format(disValue));
                    distanceItem.setUnit(activity.getString(R.string.ui_sport_unit_km));
                }
                else {
                    distanceItem.setUnit(activity.getString(R.string.ui_sport_unit_m));
                    distanceItem.setValue(String.valueOf(distance));
                }

                // Average speed is km per hour: 1.5 km over 0.5 h gives 3.00. The zero check
                // avoids division by zero, and a speed below 0.01 leaves the previous value on
                // screen.
                if(spent != 0) {
                    float spd = disValue/spent;
                    if(spd >= 0.01) {
                        DecimalFormat df = new DecimalFormat("0.00");
                        avgSpeedItem.setValue(df.format(spd));
                    }
                }
            }

            int steps = data.step;
            // Steps are written only when they differ from lastSteps, which is then updated.
            if(steps != this.lastSteps) {
                stepItem.setValue(String.valueOf(steps));
                this.lastSteps = steps;
            }

            // Average heart rate is written on every update, with no change check.
            avgHrItem.setValue(String.valueOf(data.averageHeart));
        }

        @Override
        public void setTimeText(String time) {
            spentTimeItem.setValue(time);
        }

        @Override
        public void resetValues() {
            resetItem(caloriesItem);
            resetItem(stepItem);
            resetItem(avgHrItem);
            resetItem(distanceItem);
            spentTimeItem.setValue(this.activity.getString(R.string.ui_chr_detail_hr_time_none));
            resetItem(avgSpeedItem);
        }

        @Override
        public void clearCounters() {
            this.lastCalories = 0;
            this.lastDistance = 0;
            this.lastSteps = 0;
        }
    }
}
