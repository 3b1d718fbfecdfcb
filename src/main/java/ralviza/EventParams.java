package ralviza;

import java.util.Arrays;
import java.util.List;

/**
 * The names of the values a registered statistics point records.
 */
public class EventParams {
    private final List<String> names;

    public EventParams(String... names) {
        this.names = Arrays.asList(names);
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
