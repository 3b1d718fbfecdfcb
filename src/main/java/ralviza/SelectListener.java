package ralviza;

/**
 * Told which heart-rate reading the user picked on the day chart.
 */
public interface SelectListener {
    void onSelect(HeartRateRecord rec);
}
