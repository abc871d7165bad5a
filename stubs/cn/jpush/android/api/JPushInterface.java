/*
 * Stand-in for the push SDK's client interface. The push service is a server that is not rebuilt
 * here: this keeps what the app hands it in the app's SharedPreferences named PREFS.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
    public static final String PREFS = "jpush";
    private static boolean debugMode;

    /** Registers this install: it gets a registration ID once, kept for later starts. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("registration_id", "").isEmpty()) {
            // A random UUID made locally and at once; the real SDK gets the ID from the push
            // server, so it may be empty just after init.
            prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        if (debugMode) {
            Log.d("JPushInterface", "init, registration_id=" + getRegistrationID(context));
        }
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /** The registration ID that init gave, or an empty string before any init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void setBadgeNumber(Context context, int number) {
        prefs(context).edit().putInt("badge_number", number).apply();
    }

    /** The stand-in's SharedPreferences, where the app can see what it keeps. */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
