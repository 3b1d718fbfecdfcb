/*
 * Reads device identifiers through the telephony and Wi-Fi system services of the application
 * context and joins them into one key. Each telephony getter first checks READ_PHONE_STATE (plus
 * READ_SMS for the phone number) and returns an empty string when it is not granted.
 * buildDeviceKey concatenates whichever identifiers are non-empty after a fixed prefix, so the
 * key's shape depends on the granted permissions and the available services.
 */
package ralviza;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;

/**
 * Obtains device identifiers such as IMEI, SIM serial and Wi-Fi MAC.
 */
public class DeviceInfo2 {
    private static DeviceInfo2 instance;
    public static  DeviceInfo2 getInstance() {
        // Created on first call and reused afterwards.
        if(null==instance) instance=new DeviceInfo2();
        return instance;
    }

    /**
     * build phone info: imei + simserial + wifimac
     * @return the concatenated device key
     */
    public String buildDeviceKey() {
        StringBuilder sb = new StringBuilder();
        // Each present value is preceded by its tag; for example, IMEI 123 and MAC m1 with no SIM
        // serial give aiemi123macm1.
        sb.append("a"); // at beginning
        // Each getter runs twice, once for the check and once for the append. isEmpty also covers
        // a null returned by the telephony calls.
        if(!TextUtils.isEmpty(getImei())) {
            sb.append("iemi").append(getImei());
        }
        if(!TextUtils.isEmpty(getSimSerial())) {
            sb.append("sn").append(getSimSerial());
        }
        if(!TextUtils.isEmpty(getWifiMac())) {
            sb.append("mac").append(getWifiMac());
        }
        return sb.toString();
    }

    public String getImei() {
        String real = "";

        if(!DataUtils.hasPermissions(new String[] { Manifest.permission.READ_PHONE_STATE })) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) LightApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if(null==telephonyManager) return "";
        // A null from getDeviceId is passed through unchanged.
        real = telephonyManager.getDeviceId();

        return real;
    }

    public String getSimSerial() {
        String simSerial = "";
        if(!DataUtils.hasPermissions(new String[] { Manifest.permission.READ_PHONE_STATE })) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) LightApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if(null==telephonyManager) return "";
        simSerial = telephonyManager.getSimSerialNumber();

        return simSerial;
    }

    public String getWifiMac() {
        WifiManager wifiManager = (WifiManager) LightApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        if(null==wifiManager) return "";
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(null==wifiInfo) return "";

        // A null MAC becomes an empty string, so this getter never returns null.
        String real = wifiInfo.getMacAddress();
        if(real==null) real="";

        return real;
    }

    /**
     * Get user's phone number.
     * @return user's phone number (maybe without country code)
     */
    public String getPhoneNumber(String countryCode) {
        String number = "";

        // Both permissions are required; missing either one gives an empty string.
        if(!DataUtils.hasPermissions(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS
        })) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) LightApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        number = telephonyManager.getLine1Number();
        if(null==number) return "";
        number = FamilyUtil.stripDialPrefix(number, countryCode);
        // Spaces are removed after the prefix handling, so 123 456 comes back as 123456.
        number = number.replace(" ", "");
        return number;
    }
}
