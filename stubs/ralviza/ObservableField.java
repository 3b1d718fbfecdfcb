// Stand-in for Android data binding's android.databinding.ObservableField (its runtime is not
// served): a value holder that tells its observers when the value is replaced.
package ralviza;

public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
