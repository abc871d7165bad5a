/*
 * Stand-in for AndroidX core's context helpers, through the Android API.
 */
package z;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class b_2 {
    /** Whether this app holds the permission: PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Starts a service as a foreground service; before Android O, a plain start. */
    public static void m(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
