/*
 * A mutable boolean box created through of(), whose public field callers may reassign.
 */
package ralviza;

public class BooleanValue {
    public boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public static BooleanValue of(boolean value) {
        return new BooleanValue(value);
    }
}
