package ralviza;

public class ActionDispatcher extends BaseDispatcher<ItemListener.ItemCallback, ItemListener, Void> {

    /**
     * Forwards each notification as onChanged(runnable, position). The Void extra is ignored.
     */
    private static final BaseDispatcher.Callback<ItemListener.ItemCallback, ItemListener, Void> LISTENER = new BaseDispatcher.Callback<ItemListener.ItemCallback, ItemListener, Void>() {
        @Override
        public void onNotify(ItemListener.ItemCallback callback, ItemListener runnable, int position, Void extra) {
            callback.onChanged(runnable, position);
        }
    };

    public ActionDispatcher() {
        super(LISTENER);
    }
}
