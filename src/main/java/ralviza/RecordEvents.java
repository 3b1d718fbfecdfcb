package ralviza;

/**
 * Instances are created only through create(). Wrapper carries a single CursorRow.
 */
public class RecordEvents {
    private RecordEvents() {
    }

    public static RecordEvents create() {
        return new RecordEvents();
    }

    public static class Wrapper {
        public CursorRow item;

        private Wrapper() {
        }

        public static Wrapper of(CursorRow item) {
            Wrapper w = new Wrapper();
            w.item = item;
            return w;
        }
    }
}
