/*
 * Stand-in for the push SDK's data-collection consent: the flag is kept in the push stand-in's
 * SharedPreferences (JPushInterface.PREFS).
 */
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        JPushInterface.prefs(context).edit().putBoolean("collection_auth", auth).apply();
    }
}
