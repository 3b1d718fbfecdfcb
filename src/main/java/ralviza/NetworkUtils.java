/*
 * Wraps Android's ConnectivityManager to report whether a network is connected and to open HTTP
 * connections. A connection goes through the system HTTP proxy only when the active network is
 * mobile and both a proxy host and port are set. The manager is fetched from the first context
 * passed and cached in a static field, so later calls reuse it.
 */
package ralviza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class NetworkUtils {

	private static ConnectivityManager connectivityManager;	
	
	private static ConnectivityManager getConnectivityManager(Context context) {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = getConnectivityManager(context);
		if (manager != null) {
			NetworkInfo info = null;
			try {
				// Failures from getActiveNetworkInfo are swallowed and treated as no network, so
				// the method returns false rather than throwing.
				info = manager.getActiveNetworkInfo();
			} catch (Exception e) {
			}
			if (info != null && info.isConnected()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static HttpURLConnection openConnection2(Context context, String url) throws IOException {
		String proxyHost = null;
		int proxyPort = -1;
		if (isMobileConnected(context)) {
			proxyHost = android.net.Proxy.getHost(context);
			proxyPort = android.net.Proxy.getPort(context);
		}
		
		// android.net.Proxy.getPort reports -1 when no proxy is set. If the host or port is
		// rejected with IllegalArgumentException, the error is logged and the code falls through
		// to a direct connection.
		if (proxyHost != null && proxyPort != -1) {
			try {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)); 
				return (HttpURLConnection) new URL(url).openConnection(proxy);
			}catch (IllegalArgumentException e) {
				Log.w("NetworkUtils", "Unexpected exception: ", e);
			}
		}

		return (HttpURLConnection) new URL(url).openConnection();		
	}
	
	// Whether the active network is a mobile one
	private static boolean isMobileConnected(Context context) {
		ConnectivityManager manager = getConnectivityManager(context);
		if (manager != null) {
			NetworkInfo info = null;
			try {
				info = manager.getActiveNetworkInfo();
			} catch (Exception e) {
			}
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
}
