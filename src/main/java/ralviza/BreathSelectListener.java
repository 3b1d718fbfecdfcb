package ralviza;

/**
 * Told which breath reading the user picked on the day chart.
 */
public interface BreathSelectListener {
    void onSelect(BreathRecord record);
}
