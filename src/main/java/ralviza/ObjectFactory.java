package ralviza;

/**
 * Makes the objects posted on the event bus.
 */
public class ObjectFactory {

    private ObjectFactory() {
    }

    /**
     * Carries one item of any kind on the event bus.
     */
    public static class Wrapper<T> {
        public T item;

        public Wrapper(T item) {
            this.item = item;
        }
    }
}
