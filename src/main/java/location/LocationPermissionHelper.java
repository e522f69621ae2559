/*
 * Requests ACCESS_FINE_LOCATION only when it is not yet granted, with request code 1. The answer
 * comes back to the activity's onRequestPermissionsResult.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for the fine location the BLE scan needs.
 */
public class LocationPermissionHelper {
    public static void requestLocation(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
}
