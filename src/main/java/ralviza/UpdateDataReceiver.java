/*
 * Carries an update event, an int type and a long id under extra.threadId, as a broadcast with one
 * fixed action. sendUpdateData fills the intent for LightApplication.dispatchIntent. On a subclass
 * registered through register, onReceive checks the action, reads both extras and calls
 * onUpdateData.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class UpdateDataReceiver extends BroadcastReceiver {

    public static final String EXTRA_TYPE         = "extra.type";
    public static final String EXTRA_THREAD_ID    = "extra.threadId";


    @Override public void onReceive(Context context, Intent intent) {
        if("com.evdenor.light.action.BROADCAST_UPDATE_DATA".equals(intent.getAction())) {
            // Missing extras give type 14 and id 0.
            int type = intent.getIntExtra(EXTRA_TYPE, 14);
            long tid = intent.getLongExtra(EXTRA_THREAD_ID, 0);
            onUpdateData(type, tid);
        }
    }

    public void register() {
        LightApplication.registerAppReceiver(this,
                new IntentFilter("com.evdenor.light.action.BROADCAST_UPDATE_DATA")
        );
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    /**
     * Protected, so only subclasses and this package can call it; here onReceive is its caller.
     */
    protected abstract void onUpdateData(int type, long tid);

    public static void sendUpdateData(int type, long tid) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_UPDATE_DATA");
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_THREAD_ID, tid);
        LightApplication.dispatchIntent(intent);
    }
}
