/*
 * Logs the push SDK's registration ID for the given activity when run; MainActivity posts it one
 * second after initializing that SDK.
 */
package com.galmeza.xinque;

/**
 * 极光推送初始化回调，用于输出RegistrationID
 */
public class JPushInitCallback implements Runnable {

    public final MainActivity mainActivity;

    public JPushInitCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // 获取并打印 RegistrationID
        android.util.Log.d("MainActivity", "极光推送初始化完成，RegistrationID: " +
                cn.jpush.android.api.JPushInterface.getRegistrationID(mainActivity));
    }
}
