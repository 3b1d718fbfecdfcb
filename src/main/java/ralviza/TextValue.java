/*
 * A mutable String box with a public constructor and a field that callers can reassign.
 */
package ralviza;

public class TextValue {
    public String value;

    public TextValue(String value) {
        this.value = value;
    }
}
