package ralviza;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Helpers for BluetoothGatt that the public API leaves out.
 */
public final class GattUtil {

    private GattUtil() {
    }

    /**
     * Clears Android's cached services of the device through the hidden BluetoothGatt.refresh(),
     * so a device that rebooted into its bootloader is discovered anew. Returns false when the
     * platform has no such method.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            Log.w("GattUtil", "refresh not available: " + e);
            return false;
        }
    }
}
