/*
 * Builds the localized text of the week and month health reports: a score-tiered sport summary
 * with one randomly picked advice, min/max ranges for blood pressure, heart rate and respiration,
 * and percent splits for fatigue and mood levels. The fatigue and mood paths run report, then
 * percents, then weights. Each day's samples are put in new lists, sorted by start time and given
 * time-share scores by normalizeWeights. The scores are summed per level, averaged over days with
 * data, and turned into whole percents. The range and percent reports use fixed default figures
 * when their input array is null.
 */
package ralviza;

import android.content.res.Resources;
import android.text.Html;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ReportStats {
    /**
     * Appends the week or month header, then one tier chosen by score: up to 60 is d, 61–75 c,
     * 76–90 b and above 90 a, so every int lands in exactly one branch (75 gives c, 76 gives b).
     * Each tier adds title, description and detail lines, each followed by a newline, then one
     * advice picked with random. The result is a plain String and is not parsed as HTML.
     */
    public static CharSequence sportReport(int sportScore, Random random,
                                           boolean week) {
        StringBuilder sb = new StringBuilder();
        Resources res = LightApplication.getInstance().getResources();
        if (week) {
            String[] advices = null;
            sb.append(res.getString(R.string.week_report_sport_statics));
            sb.append("\n");
            if (sportScore <= 60) {
                sb.append(res.getString(R.string.wr_sport_d_title));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_d_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_d_detail));
                sb.append("\n");
                // Advice comes first from AppUpdater's text config under the same key as the
                // bundled array, and a null or empty result falls back to the resource array.
                // random.nextInt needs a positive bound, so whichever array is used must hold at
                // least one entry.
                advices = AppUpdater.getTextConfigArray("wr_sport_d_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_d_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            } else if (sportScore > 60 && sportScore <= 75) {
                sb.append(res.getString(R.string.wr_sport_c_title));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_c_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_c_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_c_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_c_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            } else if (sportScore > 75 && sportScore <= 90) {
                sb.append(res.getString(R.string.wr_sport_b_title));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_b_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_b_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_b_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_b_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            } else if (sportScore > 90) {
                sb.append(res.getString(R.string.wr_sport_a_title));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_a_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.wr_sport_a_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_a_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_a_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            }
        } else {
            // Month branch: titles and advice reuse the week (wr_) resources, and only the
            // description and detail use mr_ strings.
            String[] advices = null;
            sb.append(res.getString(R.string.month_report_sport_statics));

            sb.append("\n");
            if (sportScore <= 60) {
                sb.append(res.getString(R.string.wr_sport_d_title));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_d_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_d_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_d_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_d_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            } else if (sportScore > 60 && sportScore <= 75) {
                sb.append(res.getString(R.string.wr_sport_c_title));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_c_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_c_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_c_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_c_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            } else if (sportScore > 75 && sportScore <= 90) {
                sb.append(res.getString(R.string.wr_sport_b_title));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_b_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_b_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_b_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_b_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            } else if (sportScore > 90) {
                sb.append(res.getString(R.string.wr_sport_a_title));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_a_desc));
                sb.append("\n");
                sb.append(res.getString(R.string.mr_sport_a_detail));
                sb.append("\n");
                advices = AppUpdater.getTextConfigArray("wr_sport_a_advices");
                if (advices == null || advices.length == 0) {
                    advices = res.getStringArray(R.array.wr_sport_a_advices);
                }
                sb.append(advices[random.nextInt(advices.length)]);
            }
        }
        return sb.toString();
    }

    /**
     * Fills the week or month template with the lowest and highest bpHigh and bpLow, in the order
     * min high, max high, min low, max low, and parses the result as HTML. A null array yields the
     * fixed 110–130 and 70–90 ranges.
     */
    public static CharSequence bloodPressureReport(WeekReportBP[] bpDetails,
                                                   boolean week) {
        int max_h = 130, min_h = 110, max_l = 90, min_l = 70;
        if (bpDetails != null) {
            // For a non-null array, 0 marks a value as unset. The first non-null entry seeds all
            // four values and later entries widen them, so highs 120 and 135 with lows 80 and 75
            // give 120/135 and 75/80. Null entries are skipped, so an empty or all-null array
            // reports zeros.
            max_h = 0;
            min_h = 0;
            max_l = 0;
            min_l = 0;
            for (WeekReportBP detail : bpDetails) {
                if (null != detail) {
                    max_h = max_h == 0 ? detail.bpHigh : Math.max(max_h,
                            detail.bpHigh);
                    min_h = min_h == 0 ? detail.bpHigh : Math.min(min_h,
                            detail.bpHigh);
                    max_l = max_l == 0 ? detail.bpLow : Math.max(max_l,
                            detail.bpLow);
                    min_l = min_l == 0 ? detail.bpLow : Math.min(min_l,
                            detail.bpLow);
                }
            }
        }
        CharSequence bpReport = Html.fromHtml(LightApplication.getInstance()
                .getResources()
                .getString(
                        week ? R.string.week_report_bp_statics
                                : R.string.month_report_bp_statics, min_h,
                        max_h, min_l, max_l));
        return bpReport;
    }

    /**
     * Scores each sample by the share of its day it stands for, with the scores summing to about
     * 1. One sample gets 1.0 and two get 0.5 each, whatever their times. Three or more are split
     * by time and must be sorted by start time. An empty list throws IndexOutOfBoundsException at
     * values.get(0). endTime is used as scratch space, so any earlier value on these objects is
     * lost.
     */
    public static void normalizeWeights(List<ScoreHolder> values) {
        if (values.size() == 1) {
            values.get(0).setScore(1.0f);
            return;
        }
        if (values.size() == 2) {
            for (int i = 0; i < values.size(); i++) {
                values.get(i).setScore(0.5f);
            }
            return;
        }
        final int size = values.size();
        long diff = 0;
        for (int i = 0; i < size; i++) {
            // endTime is cleared to 0 so it can collect this sample's share in milliseconds.
            values.get(i).setEndTime(0);
        }
        // Each gap between neighbouring start times is split in half between the two samples, and
        // the full gap goes into diff. delta / 2 is integer division, so an odd millisecond drops
        // out of the shares but stays in diff.
        for (int i = 0; i < size - 1; i++) {
            long delta = values.get(i + 1).getStartTime()
                    - values.get(i).getStartTime();
            values.get(i).setEndTime(values.get(i).getEndTime() + delta / 2);
            values.get(i + 1).setEndTime(
                    values.get(i + 1).getEndTime() + delta / 2);
            diff = diff + delta;
        }
        // The first sample also gets half the time from startOfDay to its start, and the last gets
        // half the time from its start to startOfDay plus one day. diff gets the same halves, so
        // it stays the sum of all shares. Example with starts at 01:00, 03:00 and 07:00: the gaps
        // give 1h, 3h and 2h, and the edges add 0.5h to the first and 8.5h to the last. That makes
        // 1.5h, 3h and 10.5h over a diff of 15h, so the scores are 0.1, 0.2 and 0.7.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(values.get(0).getStartTime());
        DataUtils.clearTimeOfDay(calendar);
        long startOfDay = calendar.getTimeInMillis();
        long delta;
        delta = values.get(0).getStartTime() - startOfDay;
        values.get(0).setEndTime(values.get(0).getEndTime() + delta / 2);
        diff = diff + delta / 2;

        // one day in milliseconds
        delta = (startOfDay + 86400000L)
                - values.get(size - 1).getStartTime();
        values.get(size - 1).setEndTime(
                values.get(size - 1).getEndTime() + delta / 2);
        diff = diff + delta / 2;
        for (int i = 0; i < size; i++) {

            values.get(i).setScore(values.get(i).getEndTime() * 1f / diff);
        }
    }

    /**
     * Returns a rows-by-5 grid in which row i sums the normalizeWeights scores of day i's samples
     * by level. A day with samples totals about 1, and a day without stays all 0. A null input
     * sets every cell to 0.25, over 7 or 31 rows. Levels must lie in 0–4, and in week mode the
     * input may hold at most 7 days, because only 7 rows exist.
     */
    public static float[][] stageWeights(ArrayList<WeekReportDetail>[] _values,
                                         boolean week) {
        final boolean isNull = _values == null;
        final int len = rowCount(_values, week);
        float[][] weights = new float[len][5];
        if (isNull) {
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < 5; j++) {
                    weights[i][j] = 1f / 4;
                }
            }
            return weights;
        }
        List<ScoreHolder>[] values = toSampleLists(_values);

        for (int i = 0; i < values.length; i++) {
            List<ScoreHolder> dayItem = values[i];
            if (dayItem == null || dayItem.size() == 0) {
                continue;
            }
            // Sorts by start time ascending, which normalizeWeights needs so that each sample is
            // paired with its neighbours.
            Collections.sort(dayItem, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByTime((ScoreHolder) lhs, (ScoreHolder) rhs);
                }

                public int compareByTime(ScoreHolder lhs, ScoreHolder rhs) {
                    return lhs.getStartTime() < rhs.getStartTime() ? -1 : lhs
                            .getStartTime() > rhs.getStartTime() ? 1 : 0;
                }
            });
            normalizeWeights(dayItem);
            for (ScoreHolder item : dayItem) {
                float[] count = weights[i];
                count[item.getLevel()] = count[item.getLevel()]
                        + (float) item.getScore();
            }
        }
        return weights;
    }

    /**
     * Fills the fatigue template with levels 1–4 of fatiguePercents as percent strings and parses
     * it as HTML; level 0 is not shown. A null sample uses 30%, 30%, 20% and 20%.
     */
    public static CharSequence fatigueReport(ArrayList<WeekReportDetail>[] sample,
                                             boolean week) {

        int medium = 30, high = 30, low = 20, not = 20;
        if (sample != null) {
            int[] percents = fatiguePercents(sample, week);
            medium = percents[1];
            high = percents[2];
            low = percents[3];
            not = percents[4];
        }
        CharSequence fatigueReport = Html.fromHtml(LightApplication
                .getInstance().getResources()
                .getString(
                        week ? R.string.week_report_fatigue_statics
                                : R.string.month_report_fatigue_statics,
                        formatPercent(medium), formatPercent(high),
                        formatPercent(low), formatPercent(not)));
        return fatigueReport;
    }

    public static int[] fatiguePercents(ArrayList<WeekReportDetail>[] sample, boolean week) {
        float[][] stageFf = stageWeights(sample, week);
        float[] days = new float[5];
        int[] percents = new int[5];
        int restDays = 0;
        // restDays counts the rows with any positive cell, that is, the days with samples, so
        // empty days do not dilute the average.
        for (int i = 0; i < stageFf.length; i++) {
            for (int j = 0; j < stageFf[0].length; j++) {
                if (stageFf[i][j] > 0) {
                    restDays++;
                    break;
                }
            }
        }
        // Each level's percent is its mean share over those days, truncated by the int cast. If no
        // day has samples, 0/0 gives NaN, which casts to 0, so every percent is 0.
        for (int j = 1; j < 5; j++) {
            for (int i = 0; i < stageFf.length; i++) {
                days[j] = days[j] + stageFf[i][j];
            }
            days[j] = days[j] / restDays;
            percents[j] = (int) (days[j] * 100);
        }
        // The highest level with a positive percent takes 100 minus levels 1–4 except itself, so
        // the shown levels total 100. This absorbs truncation loss and any share held by level 0.
        // Example: means 0.333, 0.333, 0.334 and 0 give 33, 33, 33 and 0, and level 3 becomes 100
        // − 66 = 34.
        int index = 0, filled = 0;
        for (int i = 1; i < 5; i++) {
            if (percents[i] > 0) {
                index = i;
            }
        }
        if (index > 0) {
            for (int i = 1; i < 5; i++) {
                if (i != index) {
                    filled = filled + percents[i];
                }
            }
            percents[index] = 100 - filled;
        }
        return percents;
    }

    /**
     * Locale.ENGLISH keeps ASCII digits on any device locale, and %% prints a literal percent
     * sign, so 34 becomes 34%.
     */
    public static String formatPercent(int percent) {
        return String.format(Locale.ENGLISH, "%d%%", percent);
    }

    /**
     * Builds a parallel array of new lists that hold WeekReportDetail.copy of each detail, so
     * sorting never reorders the caller's lists. A null day stays null, and the array itself must
     * be non-null. The generic array is created raw, hence the suppressed unchecked warning.
     */
    @SuppressWarnings("unchecked")
    public static List<ScoreHolder>[] toSampleLists(ArrayList<WeekReportDetail>[] values) {
        List<ScoreHolder>[] sampleLists = new ArrayList[values.length];
        for (int i = 0; i < sampleLists.length; i++) {
            if (values[i] == null) {
                continue;
            }
            sampleLists[i] = new ArrayList<>();
            for (WeekReportDetail src : values[i]) {
                sampleLists[i].add(WeekReportDetail.copy(src));
            }
        }
        return sampleLists;

    }

    /**
     * The same per-day grid as stageWeights, with 6 levels (0–5). A null input fills levels 0–3
     * with 0.15 and levels 4–5 with 0.275 in each of the 7 or 31 rows.
     */
    public static float[][] moodWeights(ArrayList<WeekReportDetail>[] _values,
                                        boolean week) {
        final boolean isNull = _values == null;
        final int len = rowCount(_values, week);
        float[][] weights = new float[len][6];
        if (isNull) {
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < 6; j++) {
                    if (j <= 3) {
                        weights[i][j] = 0.15f;
                        continue;
                    }
                    weights[i][j] = 0.275f;
                }
            }
            return weights;
        }
        // As in stageWeights, the samples are copied, sorted by start time and normalized, then
        // each score is added to its level's column; levels must be 0–5.
        List<ScoreHolder>[] values = toSampleLists(_values);
        for (int i = 0; i < values.length; i++) {
            List<ScoreHolder> dayItem = values[i];
            if (dayItem == null || dayItem.size() == 0) {
                continue;
            }
            Collections.sort(dayItem, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByTime((ScoreHolder) lhs, (ScoreHolder) rhs);
                }

                public int compareByTime(ScoreHolder lhs, ScoreHolder rhs) {
                    return lhs.getStartTime() < rhs.getStartTime() ? -1 : lhs
                            .getStartTime() > rhs.getStartTime() ? 1 : 0;
                }
            });
            normalizeWeights(dayItem);
            for (ScoreHolder item : dayItem) {
                float[] count = weights[i];
                count[item.getLevel()] = count[item.getLevel()]
                        + (float) item.getScore();
            }
        }
        return weights;
    }

    /**
     * A null array gives 7 rows for a week and 31 for a month. Otherwise a week always has 7 rows,
     * whatever the array length, and a month has one row per entry.
     */
    private static int rowCount(ArrayList<WeekReportDetail>[] values, boolean week) {
        return values == null ? week ? 7 : 31 : week ? 7 : values.length;
    }

    /**
     * Fills the mood template with levels 1–5 of moodPercents in order; level 0 is not shown. A
     * null sample uses 30%, 30%, 20%, 20% and 20%.
     */
    public static CharSequence moodReport(ArrayList<WeekReportDetail>[] sample, boolean week) {
        int happyM = 30, happy = 30, normal = 20, mid = 20, depresse = 20;
        if (sample != null) {

            int[] percents = moodPercents(sample, week);
            happyM = percents[1];
            happy = percents[2];
            normal = percents[3];
            mid = percents[4];
            depresse = percents[5];
        }
        CharSequence bpReport = Html
                .fromHtml(LightApplication
                        .getInstance()
                        .getResources()
                        .getString(
                                week ? R.string.week_report_mood_statics
                                        : R.string.month_report_mood_statics,
                                formatPercent(happyM), formatPercent(happy),
                                formatPercent(normal), formatPercent(mid),
                                formatPercent(depresse)));
        return bpReport;
    }

    /**
     * The same averaging as fatiguePercents, over 6 levels, with the highest positive level among
     * 1–5 taking 100 minus the others.
     */
    public static int[] moodPercents(ArrayList<WeekReportDetail>[] sample, boolean week) {

        float[][] stageFf = moodWeights(sample, week);
        float[] days = new float[6];
        int[] percents = new int[6];
        int restDays = 0;
        for (int i = 0; i < stageFf.length; i++) {
            for (int j = 0; j < stageFf[0].length; j++) {
                if (stageFf[i][j] > 0) {
                    restDays++;
                    break;
                }
            }
        }
        for (int j = 1; j < 6; j++) {
            for (int i = 0; i < stageFf.length; i++) {
                days[j] = days[j] + stageFf[i][j];
            }
            days[j] = days[j] / restDays;
            percents[j] = (int) (days[j] * 100);

        }
        int index = 0, sum = 0;
        for (int i = 1; i < 6; i++) {
            if (percents[i] > 0) {
                index = i;
            }
        }
        if (index > 0) {
            for (int i = 1; i < 6; i++) {
                if (i != index) {
                    sum = sum + percents[i];
                }
            }
            percents[index] = 100 - sum;
        }
        return percents;
    }

    /**
     * Fills the template with the minimum, then the maximum, of the sample. Values of 5 or less
     * are skipped, so {0, 72, 65, 88} gives 65 and 88, and with no value above 5 both stay 0. A
     * null sample uses 110 and 130.
     */
    public static CharSequence heartRateReport(int[] sample, boolean week) {
        int max_h = 130, min_h = 110;
        if (sample != null) {
            max_h = 0;
            min_h = 0;
            for (int value : sample) {
                if (value > 5) {
                    max_h = max_h == 0 ? value : Math.max(max_h, value);
                    min_h = min_h == 0 ? value : Math.min(min_h, value);
                }
            }
        }
        CharSequence hRateReport = Html.fromHtml(LightApplication.getInstance()
                .getResources()
                .getString(
                        week ? R.string.week_report_hr_statics
                                : R.string.month_report_hr_statics, min_h,
                        max_h));
        return hRateReport;
    }

    /**
     * The same min/max scan as heartRateReport, with the above-5 filter and the 110/130 defaults
     * for null, filled into the respiration template.
     */
    public static CharSequence respirationReport(int[] sample, boolean week) {
        int max_h = 130, min_h = 110;
        if (sample != null) {
            max_h = 0;
            min_h = 0;
            for (int value : sample) {
                if (value > 5) {
                    max_h = max_h == 0 ? value : Math.max(max_h, value);
                    min_h = min_h == 0 ? value : Math.min(min_h, value);
                }
            }
        }
        CharSequence rrReport = Html.fromHtml(LightApplication.getInstance()
                .getResources()
                .getString(
                        week ? R.string.week_report_rr_statics
                                : R.string.month_report_rr_statics, min_h,
                        max_h));
        return rrReport;
    }

}
