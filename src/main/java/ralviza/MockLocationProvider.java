/*
 * Holds a context and a location provider name so the test provider registered under that name can
 * later be removed through the system LocationManager.
 */
package ralviza;

import android.content.Context;
import android.location.LocationManager;

public class MockLocationProvider {

    private String providerName;
    private Context context;

    public MockLocationProvider(Context context, String providerName) {
        this.context = context;
        this.providerName = providerName;
    }

    public void removeProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeTestProvider(providerName);
    }
}
