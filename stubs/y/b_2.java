/*
 * Stand-in for AndroidX core's activity helpers, through the Android API.
 */
package y;

import android.app.Activity;

public class b_2 {
    /** Asks the user for runtime permissions; the answer comes to onRequestPermissionsResult. */
    public static void q(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
