package ralviza;

/**
 * Instances are created only through create(). Wrapper carries a single HomeSubDataModel.
 */
public class RecordEvents {
    private RecordEvents() {
    }

    public static RecordEvents create() {
        return new RecordEvents();
    }

    public static class Wrapper {
        public HomeSubDataModel item;

        private Wrapper() {
        }

        public static Wrapper of(HomeSubDataModel item) {
            Wrapper w = new Wrapper();
            w.item = item;
            return w;
        }
    }
}
