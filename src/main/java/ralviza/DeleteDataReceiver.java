/*
 * Abstract receiver for the app's delete-data broadcast. sendDeleteBroadcast packs a type and a
 * thread id into an intent that LightApplication dispatches. A subclass registered through
 * register gets them in onDeleteData until unregister is called.
 */
package ralviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.light.LightApplication;

public abstract class DeleteDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.evdenor.light.action.BROADCAST_DELETE_DATA".equals(intent.getAction())) {
            // Other actions are ignored; missing extras default to type 14 and thread id 0.
            int type = intent.getIntExtra("extra.type", 14);
            long threadId = intent.getLongExtra("extra.threadId", 0);
            onDeleteData(type, threadId);
        }
    }

    protected abstract void onDeleteData(int type, long threadId);

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdenor.light.action.BROADCAST_DELETE_DATA");
        LightApplication.registerAppReceiver(this, filter);
    }

    public void unregister() {
        LightApplication.unregisterAppReceiver(this);
    }

    public static void sendDeleteBroadcast(int type, long threadId) {
        Intent intent = new Intent("com.evdenor.light.action.BROADCAST_DELETE_DATA");
        intent.putExtra("extra.type", type);
        intent.putExtra("extra.threadId", threadId);

        LightApplication.dispatchIntent(intent);
    }
}
