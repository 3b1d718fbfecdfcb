package ralviza;

/**
 * Mutable holder of a DataRecord. Instances are created only through of().
 */
public class ObjectWrapper {

    public DataRecord value;

    private ObjectWrapper(DataRecord value) {
        this.value = value;
    }

    public static ObjectWrapper of(DataRecord value) {
        return new ObjectWrapper(value);
    }
}
