/*
 * A class with no state whose only way to build an instance is create().
 */
package ralviza;

public class Creator {
    private Creator() {
    }

    public static Creator create() {
        return new Creator();
    }

}
