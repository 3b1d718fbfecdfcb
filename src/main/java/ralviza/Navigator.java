/*
 * Navigation operations that BaseActivity implements to open screens, optionally with data.
 */
package ralviza;

public interface Navigator {
    void openWithAnim(Class<?> cls, boolean is);

    void openWithData(Class<?> cls, Object data, boolean flag);

    void openTab(Class<?> cls, String type, Object item);
}
