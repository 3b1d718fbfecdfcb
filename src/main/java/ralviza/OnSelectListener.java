package ralviza;

/**
 * Told which blood-pressure reading the user picked on the day chart.
 */
public interface OnSelectListener {
    void onSelect(DailyRecord rec);
}
