package ralviza;

import java.util.Arrays;
import java.util.List;

/**
 * The names of the extra dimensions a registered statistics point is split by.
 */
public class ExtraParams {
    private final List<String> names;

    public ExtraParams(String... names) {
        this.names = Arrays.asList(names);
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
