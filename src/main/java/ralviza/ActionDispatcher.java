/*
 * Adapts the data-binding CallbackRegistry so that each registered property-changed callback is
 * notified through one shared static notifier. A notify call on an instance passes the sender and
 * the int argument to every registered callback in turn.
 */
package ralviza;

import android.databinding.CallbackRegistry;
import android.databinding.Observable;

public class ActionDispatcher extends CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Void> {

    /**
     * Forwards each notification as onPropertyChanged(runnable, position). The Void extra is ignored.
     */
    private static final CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void> LISTENER = new CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void>() {
        @Override
        public void onNotifyCallback(Observable.OnPropertyChangedCallback callback, Observable runnable, int position, Void extra) {
            callback.onPropertyChanged(runnable, position);
        }
    };

    public ActionDispatcher() {
        // Every instance shares the same stateless notifier, so creating several dispatchers adds
        // no extra notifier objects.
        super(LISTENER);
    }
}
