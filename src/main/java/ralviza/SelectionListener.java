package ralviza;

/**
 * Told which hour of a day chart the user picked.
 */
public interface SelectionListener {
    void onItemSelected(int position);
}
