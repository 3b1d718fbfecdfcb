/*
 * A mutable long box created through of(); callers may reassign its public value.
 */
package ralviza;

public class LongValue {
    public long value;

    private LongValue(long value) {
        this.value = value;
    }

    public static LongValue of(long value) {
        return new LongValue(value);
    }
}
