/*
 * Extends Map with methods to add and remove listeners; the Listener base class itself declares no
 * members.
 */
package ralviza;

import java.util.Map;

public interface ListenableMap<K, V> extends Map<K, V> {

    public static abstract class Listener<T extends ListenableMap<K, V>, K, V> {
    }

    public void addListener(Listener<? extends ListenableMap<K, V>, K, V> listener);

    public void removeListener(Listener<? extends ListenableMap<K, V>, K, V> listener);
}
