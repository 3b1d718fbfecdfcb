package ralviza;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dimension values (name to value) one committed statistics event is filed under.
 */
public class Metric {
    private final Map<String, String> values = new LinkedHashMap<>();

    public Metric(Map<String, String> values) {
        this.values.putAll(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
