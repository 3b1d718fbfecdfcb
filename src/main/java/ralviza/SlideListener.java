package ralviza;

/**
 * Told when a SlideSwitch comes to rest open or closed after a slide.
 */
public interface SlideListener {

    void open();

    void close();
}
