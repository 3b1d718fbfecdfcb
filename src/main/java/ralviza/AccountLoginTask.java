package ralviza;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.evdenor.light.LightApplication;

/**
 * Connects the bracelet for the older screens and reports through the screen's handler:
 * 11003 while it waits for the Bluetooth service, 12000 once the service is ready (the screen then
 * calls connect), and 11004 with arg1 = connection state and arg2 = device state on every change
 * (0 and 4 mean connected).
 */
public class AccountLoginTask {

    private final Context context;
    private Handler handler;
    private final DeviceConnectStateReceiver stateReceiver = new DeviceConnectStateReceiver() {
        @Override
        public void onConnectStateChanged(int status, int state) {
            if (handler != null) {
                handler.obtainMessage(11004, status, state).sendToTarget();
            }
        }
    };
    private boolean registered;

    public AccountLoginTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Returns false when Bluetooth is missing or off, so nothing can start.
     */
    public boolean login() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || handler == null) {
            return false;
        }
        if (!registered) {
            stateReceiver.register();
            registered = true;
        }
        handler.sendEmptyMessage(11003);
        LightApplication.getInstance().enqueueCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (handler != null) {
                    handler.sendEmptyMessage(12000);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Lets the Bluetooth service search for the bracelet and connect to it.
     */
    public void connect() {
        ILightBlueService service = LightApplication.getInstance().getService();
        if (service == null) {
            return;
        }
        try {
            service.startScan();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the current search so that connect starts a fresh one.
     */
    public void reset() {
        ILightBlueService service = LightApplication.getInstance().getService();
        if (service == null) {
            return;
        }
        try {
            service.stopScan();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        reset();
        if (registered) {
            stateReceiver.unregister();
            registered = false;
        }
        if (handler != null) {
            handler.removeMessages(11003);
            handler.removeMessages(12000);
            handler.removeMessages(11004);
        }
        handler = null;
    }
}
