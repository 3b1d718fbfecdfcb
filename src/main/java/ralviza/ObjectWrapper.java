package ralviza;

/**
 * Mutable holder of a Record. Instances are created only through of().
 */
public class ObjectWrapper {

    public Record value;

    private ObjectWrapper(Record value) {
        this.value = value;
    }

    public static ObjectWrapper of(Record value) {
        return new ObjectWrapper(value);
    }
}
