/*
 * Holds static endpoint strings and the on-device storage paths. Two base URLs can be overridden
 * by system properties, and the defaults apply when those properties are absent. The derived URLs
 * are built once, when the class is initialized, so an override set after that has no effect on
 * them. The folders all sit under one root on external storage. Some of the folder strings end
 * with a separator and UPDATE_DIR and LOG_DIR do not, so callers must add one before appending a
 * file name to those two.
 */
package ralviza;

import android.os.Environment;

import java.io.File;

public class AppConstants {

	public static final String SERVER_URL = System.getProperty("light.server.url", "https://api.vendor.example:8443/svc");

	public static final String BASE_URL = System.getProperty("light.store.url", "http://appstore.vendor.example/");
	public static final String UPGRADE_URL = BASE_URL + "light_upgrade.json";
	/**
	 * Ends with a dot, so the caller appends the remaining suffix.
	 */
	public static final String UPGRADE_DEVICE_URL = BASE_URL + "v2/light_upgrade_device.";
	public static final String WX_CONFIG_URL = BASE_URL + "wx_partner_config.json";
	public static final String WEBSITE_URL = "http://www.vendor-site.example/app.html";

	public static final String HAOKE_URL = "http://m.partner.example/haoke/cancers/";

	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "light";
	public static final String CACHE_DIR = ROOT_DIR + File.separator + "cache/";
	public static final String UPDATE_DIR = ROOT_DIR + File.separator + "update";
	public static final String IMAGE_DIR = ROOT_DIR + File.separator + "image/";
	public static final String VIDEO_DIR = ROOT_DIR + File.separator + "video/";
	public static final String AUDIO_DIR = ROOT_DIR + File.separator + "audio/";
	public static final String LOG_DIR = ROOT_DIR + File.separator + "Log";

	public AppConstants() {

	}

}
