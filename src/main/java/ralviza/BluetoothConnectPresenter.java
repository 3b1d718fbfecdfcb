/*
 * Drives a Bluetooth search-and-connect flow for one activity. The constructor registers a search
 * callback with the application and a connect-state receiver. Search events are posted through a
 * weak handler, so dialog text changes happen in onMessage on the presenter's thread. One
 * ConnectionDialog is built lazily and shared by the failed and connecting views; its retry button
 * calls connect() and cancelling it restarts the scan. State changes go to the caller's uiHandler
 * as numbered messages, and destroy() is the only place that undoes both registrations and
 * dismisses the dialog.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.provider.LightProvider;

public class BluetoothConnectPresenter implements View.OnClickListener, WeakMessageHandler.MessageListener {

    private final Activity activity;

    private ConnectionDialog dialog;
    /**
     * Made with the implicit no-argument Handler constructor, so it is bound to the looper of the
     * thread that builds the presenter. It holds the presenter only weakly, so queued messages do
     * not keep it alive.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);
    private final Handler uiHandler;

    @SuppressLint("InflateParams")
    public BluetoothConnectPresenter(Activity activity, Handler uiHandler) {
        this.activity = activity;
        this.uiHandler = uiHandler;

        // serviceCallback and bindCallback are declared below, but as field initializers they are
        // already set when this body runs.
        LightApplication.getInstance().sendRequest(serviceCallback);
        bindCallback.register();
    }

    private DeviceConnectStateReceiver bindCallback = new DeviceConnectStateReceiver() {
        @Override
        public void onConnectStateChanged(int state, int errorCode) {
            // Every state change reaches the UI as message 11004, with state in arg1 and errorCode
            // in arg2.
            uiHandler.obtainMessage(11004, state, errorCode).sendToTarget();

            if(state == 0 && errorCode == 4) {
                // Only state 0 with error code 4 stores a time 10 seconds ahead (now + 10000 ms)
                // and resets check_hulk_mac to 0.
                LightProvider.putScspLong("bind_ok_time", System.currentTimeMillis() + 10000L);
                LightProvider.putScspInt("check_hulk_mac", 0);

                // The job is scheduled only when a user model is present.
                if(LightApplication.getInstance().getUserModel() != null) {
                    CheckHulkMacJob.schedule();
                }
            }
        }
    };

    private SearchCallBack.Stub serviceCallback = new SearchCallBack.Stub() {
        @Override
        public void onDeviceFound(String mac, int rssi) throws RemoteException {
            // The first reported device stops the scan and is connected to directly. If connect
            // returns false, scanning restarts and the UI gets 12000.
            LightApplication.getInstance().getService().stopScan();

            // Goes through the weak handler so the dialog is touched on the presenter's thread
            // rather than inside the callback.
            handler.sendEmptyMessage(11003);

            if(!LightApplication.getInstance().getService().connect(mac)) {
                releaseConnection();

                uiHandler.sendEmptyMessage(12000);
            }
        }

        @Override
        public void onSearchProgress(int foundCount) {
            // The found count travels in arg1 and fills the format argument of ui_found_devices.
            handler.obtainMessage(11002, foundCount, 0).sendToTarget();
        }

        @Override
        public void onSearchStart() {
            // Start and end of a search send the same 12000 message, so the UI receiver cannot
            // tell them apart.
            uiHandler.sendEmptyMessage(12000);
        }

        @Override
        public void onSearchEnd() {
            uiHandler.sendEmptyMessage(12000);
        }
    };

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 11003:
                if(dialog != null) {
                    dialog.setContent(activity.getString(R.string.ui_connect_device));
                }

                // sendEmptyMessage leaves arg1 and arg2 at 0, so this 11004 looks like a state
                // change with state 0 and error 0.
                uiHandler.sendEmptyMessage(11004);

                break;

            case 11002:
                if(dialog != null) {
                    dialog.setContent(activity.getString(R.string.ui_found_devices, msg.arg1));
                }
                break;
        }
    }

    /**
     * Retry scan
     */
    public boolean connect() {
        // Returns true only when the service is ready and connect(null) succeeds, and only then
        // shows the connecting dialog. Any exception, including one from getService(), also sends
        // 12000 and restarts scanning.
        try {
            if(LightApplication.getInstance().getService().isReady()) {
                LightApplication.getInstance().getService().stopScan();

                if(LightApplication.getInstance().getService().connect(null)) {
                    showFoundDialog();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            uiHandler.sendEmptyMessage(12000);
            releaseConnection();

            return false;
        }
    }

    /**
     * Stops and then starts the scan so a new search begins. Errors are only printed, so callers
     * get no failure signal.
     */
    public void releaseConnection() {
        try {
            LightApplication.getInstance().getService().stopScan();
            LightApplication.getInstance().getService().startScan();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void showConnectDialog() {
        if(activity.isFinishing()) return;

        // Both show methods share this lazily built dialog, so the retry and cancel listeners are
        // attached once. Later calls only switch its view with showFailed or showConnecting.
        if(dialog == null) {
            dialog = new ConnectionDialog(activity);
            dialog.setRetryListener(this);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    releaseConnection();
                }
            });
        }
        dialog.showFailed();
        dialog.show();
    }

    public void showFoundDialog() {
        if(activity.isFinishing()) return;

        if(dialog == null) {
            dialog = new ConnectionDialog(activity);
            dialog.setRetryListener(this);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    releaseConnection();
                }
            });
        }
        dialog.showConnecting();
        dialog.show();
    }

    /**
     * Dismiss errors are swallowed so the callback and receiver are still released. Clearing
     * dialog makes a later show call build a new one.
     */
    public void destroy() {
        if(dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }

            dialog = null;
        }

        LightApplication.getInstance().cancelRequest(serviceCallback);
        bindCallback.unregister();
    }

    @Override
    public void onClick(View v) {
        // Only the retry button is handled; a false return from connect shows the no-Bluetooth
        // toast.
        if(v.getId() == R.id.conn_retry) {
            if(!connect()) {
                ToastUtils.showToast(activity, R.string.err_no_bluetooth);
            }
        }
    }
}
