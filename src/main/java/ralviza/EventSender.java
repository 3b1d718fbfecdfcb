package ralviza;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends events with their data: send queues them with the statistics Stats uploads, forward
 * hands them on at once.
 */
public class EventSender {
    private static final List<String> queue = new ArrayList<>();

    public static synchronized void send(Event event, String data) {
        queue.add(event + " " + data);
    }

    public static void forward(Event event, String data) {
        Log2.debug("Monitor", new Object[]{"[forward]", event, data});
    }

    /** Returns the queued events and empties the queue. */
    static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(queue);
        queue.clear();
        return out;
    }
}
