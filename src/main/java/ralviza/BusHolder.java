/*
 * Holds one EventBus, created when the class loads and shared by every caller of getBus().
 */
package ralviza;

import org.greenrobot.eventbus.EventBus;

public final class BusHolder {
    private static final EventBus BUS = new EventBus();

    public static EventBus getBus() {
        return BUS;
    }
}
