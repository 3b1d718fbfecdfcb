/*
 * Carries a new-data event, an int type and a long id stored under extra.threadId, as a broadcast
 * with one fixed action. sendNewData fills the intent and passes it to
 * LightApplication.dispatchIntent. On a subclass registered through register, onReceive checks the
 * action, unpacks both extras and calls onNewData.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class NewDataReceiver extends BroadcastReceiver {

    public static final String EXTRA_TYPE         = "extra.type";
    public static final String EXTRA_THREAD_ID    = "extra.threadId";


    @Override public void onReceive(Context context, Intent intent) {
        if("com.evdenor.light.action.BROADCAST_NEW_DATA".equals(intent.getAction())) {
            // Missing extras fall back to 14 for the type and 0 for the id.
            int type = intent.getIntExtra(EXTRA_TYPE, 14);
            long tid = intent.getLongExtra(EXTRA_THREAD_ID, 0);
            onNewData(type, tid);
        }
    }

    public void register() {
        LightApplication.registerAppReceiver(this,
                new IntentFilter("com.evdenor.light.action.BROADCAST_NEW_DATA")
        );
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public abstract void onNewData(int type, long tid);

    public static void sendNewData(int type, long tid) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_NEW_DATA");
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_THREAD_ID, tid);
        LightApplication.dispatchIntent(intent);
    }
}
