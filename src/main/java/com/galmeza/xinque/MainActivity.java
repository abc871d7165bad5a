/*
 * Hosts a Flutter screen and answers two method channels. The pip channel covers
 * picture-in-picture, page status, notification and badge clearing, push setup and pending push
 * data. The other channel starts, stops and checks a foreground service. Launch and new intents
 * store any non-empty extras in a static bundle, which Flutter takes once through
 * getPendingJPushOpenIntent and which is then cleared. Every resume posts four badge clear passes
 * on the shared handler; each pass runs the brand badge clears, the notification bar clear and, on
 * some devices, a channel rebuild, and onDestroy removes passes still pending. Flutter sets
 * pageStatus and consultWay, which decide whether and how leaving the app enters
 * picture-in-picture.
 */
package com.galmeza.xinque;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Flutter engine comes from the application through provideFlutterEngine, so both channels are
 * bound to that engine rather than one the activity creates.
 */
public class MainActivity extends FlutterActivity {
    /**
     * Offsets in milliseconds for the badge clear passes; each resume or clearBadge call posts one
     * pass per entry, so passes run 0, 0.5, 1.5 and 3 seconds after the call.
     */
    public static final long[] REPEAT_DELAYS_MS = new long[]{0L, 500L, 1500L, 3000L};
    /**
     * Set from Flutter via updatePageStatus; only the value 1 lets onUserLeaveHint enter
     * picture-in-picture, so the default 0 keeps it off until Flutter reports otherwise.
     */
    public int pageStatus = 0;
    /**
     * Also set via updatePageStatus; 2 selects a 3:4 picture-in-picture window in onUserLeaveHint,
     * and any other value selects a 1:1 window with a source hint rectangle.
     */
    public int consultWay = 2;

    public int retryCount = 0;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and the
     * badge passes run there; onDestroy clears everything posted to it.
     */
    public final Handler handler = new Handler();

    /**
     * Stores launch extras before registering the pip channel handler; the extras stay on the
     * intent here, and onResume later stores the same bundle again and strips it from the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first, because the superclass sets up the engine that getFlutterEngine returns
        // when the pip channel is registered below.
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                // Any intent with at least one extra is kept, whatever sent it; an empty or absent
                // bundle leaves an earlier stored value untouched.
                if (extras != null && extras.size() > 0) {
                    pendingJPushExtras = extras;
                    android.util.Log.d("MainActivity", "onCreate 捕获 JPush extras: " + extras);
                }
            }
        } catch (Throwable e) {
            android.util.Log.e("MainActivity", "onCreate 读取 extras 失败: " + e.getMessage(), e);
        }
        // 注册画中画相关的方法通道
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.pip")
                .setMethodCallHandler((call, result) -> handlePipMethodCall(call, result));
    }
    /**
     * 请求通知权限
     */
    public final void requestNotificationPermission() {
        // Acts only on API 33 and above, where posting notifications is a runtime permission;
        // below that, and when notifications are already enabled, the method does nothing. It does
        // not open a settings screen in any branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null) return;

            // 检查通知权限状态，但不跳转到设置页面
            boolean isEnabled = notificationManager.areNotificationsEnabled();
            android.util.Log.d("MainActivity", "通知权限状态: " + isEnabled);

            if (!isEnabled) {
                // 权限未开启，但不跳转到设置页面
                android.util.Log.w("MainActivity", "通知权限未开启，将尝试请求 POST_NOTIFICATIONS 权限，不跳转设置页");

                try {
                    // 检查 POST_NOTIFICATIONS 权限状态
                    int permissionStatus = ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.POST_NOTIFICATIONS);

                    // The request is asynchronous: the answer arrives later through
                    // onRequestPermissionsResult, and callers such as startForegroundServiceCompat
                    // carry on without waiting for it.
                    if (permissionStatus != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // 请求通知权限
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                10011);
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "请求通知权限失败: " + e.getMessage());
                }

                return;
            }
        }
    }
    /**
     * Cancels this app's notifications in two steps and only logs each step's failure, so callers
     * like runBadgeClearPass continue normally after it returns.
     */
    public final void clearNotificationBar() {
        try {
            Log.d("MainActivity", "开始完整清空通知栏");

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 移除所有通知
                notificationManager.cancelAll();
                Log.d("MainActivity", "已调用cancelAll()");

                // 尝试通过另一种方式清除活跃通知
                try {
                    android.service.notification.StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                    for (android.service.notification.StatusBarNotification activeNotif : activeNotifications) {
                        // This loop cancels by tag and id and leaves out any notification whose id
                        // equals the foreground service's notification id, so it does not cancel
                        // that service's notification.
                        if (activeNotif.getId() != ForegroundService.NOTIFICATION_ID) { // 跳过ID为1的通知
                            notificationManager.cancel(activeNotif.getTag(), activeNotif.getId());
                            Log.d("MainActivity", "清除通知ID: " + activeNotif.getId());
                        }
                    }
                    Log.d("MainActivity", "处理了 " + activeNotifications.length + " 个活跃通知");
                } catch (Exception e) {
                    Log.e("MainActivity", "清除活跃通知时出错: " + e.getMessage());
                }

                Log.d("MainActivity", "通知清空完成");
            } else {
                Log.e("MainActivity", "NotificationManager为空");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "清空通知时发生异常: " + e.getMessage(), e);
        }
    }

    /**
     * Only request code 100 is examined, and the scan stops at the first entry that is not
     * PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
    }

    /**
     * Clears the launcher badge by every brand route that matches the device, then in every case
     * tries the push SDK, a full notification cancel and a generic badge broadcast. Each route
     * catches its own failure, so one failing route does not stop the next.
     */
    public final void clearAllBadges() {
        // Lowercased so the contains checks below match regardless of how the manufacturer string
        // is capitalized.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        Log.d("MainActivity", "clearBadgeNumber: manufacturer=" + manufacturer);

        // 按品牌清除角标
        if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            clearHuaweiBadge();
        }

        // These checks are separate ifs, not an else-if chain, so a manufacturer string containing
        // keys of several groups runs each matching brand clear.
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            clearXiaomiBadge();
        }

        if (manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")) {
            clearOppoBadge();
        }

        if (manufacturer.contains("vivo")) {
            clearVivoBadge();
        }

        // 极光推送清除
        try {
            // Throwable is caught rather than Exception, so an Error such as NoClassDefFoundError
            // from the push SDK is logged instead of ending the pass.
            cn.jpush.android.api.JPushInterface.setBadgeNumber(this, 0);
            Log.d("MainActivity", "JPushInterface.setBadgeNumber(0) 已调用");
        } catch (Throwable e) {
            Log.e("MainActivity", "JPushInterface.setBadgeNumber 失败: " + e.getMessage());
        }

        // 系统通知清除
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        } catch (Exception e) {
            Log.e("MainActivity", "NotificationManager cancelAll 失败: " + e.getMessage());
        }

        // 通用广播清除（兜底）
        try {
            // Fallback broadcast carrying a count of 0 with this package and the activity's full
            // class name; it is sent on every device, whatever matched above.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", 0);
            intent.putExtra("badge_count_package_name", getPackageName());
            intent.putExtra("badge_count_class_name", getActivityClassName());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "通用广播清除角标失败: " + e.getMessage());
        }
    }

    /**
     * 华为/荣耀角标清除
     */
    public final void clearHuaweiBadge() {
        // Tries both provider addresses and both broadcasts unconditionally. clearBadgeViaProvider
        // handles its own failure and each broadcast has its own try, so a failing route leaves
        // the rest to run.
        clearBadgeViaProvider("content://com.huawei.android.launcher.settings/badge/");
        clearBadgeViaProvider("content://com.hihonor.android.launcher.settings/badge/");

        try {
            Intent intent = new Intent("com.huawei.android.launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", getPackageName());
            intent.putExtra("className", getActivityClassName());
            intent.putExtra("notificationNum", 0);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.w("MainActivity", "华为广播清除角标失败: " + e.getMessage());
        }

        try {
            Intent intent = new Intent("com.hihonor.android.launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", getPackageName());
            intent.putExtra("className", getActivityClassName());
            intent.putExtra("notificationNum", 0);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.w("MainActivity", "荣耀广播清除角标失败: " + e.getMessage());
        }
    }

    /**
     * Asks the launcher provider at uriString to run its change_badge method with this package,
     * the activity class and a count of 0. If no provider answers at that address the call throws,
     * which is logged as a warning, so callers can try several addresses in a row.
     */
    public final void clearBadgeViaProvider(String uriString) {
        try {
            Bundle extras = new Bundle();
            extras.putString("package", getPackageName());
            extras.putString("class", getActivityClassName());
            extras.putInt("badgenumber", 0);
            getContentResolver().call(Uri.parse(uriString), "change_badge", null, extras);
            Log.d("MainActivity", "ContentProvider 清除角标成功: " + uriString);
        } catch (Exception e) {
            Log.w("MainActivity", "ContentProvider 清除角标失败(" + uriString + "): " + e.getMessage());
        }
    }

    /**
     * OPPO/realme/OnePlus 角标清除
     */
    public final void clearOppoBadge() {
        // 方案1: ContentProvider
        try {
            // Two independent attempts: a provider call setting the app badge count to 0, then a
            // broadcast with zero counts. The broadcast is sent even when the provider call fails.
            Bundle extras = new Bundle();
            extras.putInt("app_badge_count", 0);
            getContentResolver().call(
                    Uri.parse("content://com.android.badge/badge"),
                    "setAppBadgeCount",
                    null,
                    extras
            );
            Log.d("MainActivity", "OPPO ContentProvider 清除角标成功");
        } catch (Exception e) {
            Log.w("MainActivity", "OPPO ContentProvider 清除角标失败: " + e.getMessage());
        }

        // 方案2: 广播
        try {
            Intent intent = new Intent("com.oppo.unsettledevent");
            intent.putExtra("pakeageName", getPackageName());
            intent.putExtra("number", 0);
            intent.putExtra("upgradeNumber", 0);
            sendBroadcast(intent);
            Log.d("MainActivity", "OPPO 广播清除角标已发送");
        } catch (Exception e) {
            Log.w("MainActivity", "OPPO 广播清除角标失败: " + e.getMessage());
        }
    }

    /**
     * vivo 角标清除
     */
    public final void clearVivoBadge() {
        // 方案1: 广播（vivo 专用 action）
        try {
            // Sends a zero-count broadcast, then on API 26 and above rebuilds each channel that
            // can show a badge so that its badge flag is off.
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", getPackageName());
            intent.putExtra("className", getActivityClassName());
            intent.putExtra("notificationNum", 0);
            sendBroadcast(intent);
            Log.d("MainActivity", "vivo 广播清除角标已发送");
        } catch (Exception e) {
            Log.w("MainActivity", "vivo 广播清除角标失败: " + e.getMessage());
        }

        // 方案2: Notification Channel 重建
        // 重建渠道，将 showBadge 设为 false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Only channels that currently allow badges are rebuilt; a channel already set
                    // to showBadge false is left as is, so repeated passes do not recreate it.
                    for (NotificationChannel old : nm.getNotificationChannels()) {
                        if (old.canShowBadge()) {
                            // 保存旧渠道配置
                            String id = old.getId();
                            CharSequence name = old.getName();
                            int importance = old.getImportance();
                            String desc = old.getDescription();

                            // 删除旧渠道
                            nm.deleteNotificationChannel(id);

                            // 用相同配置重建，但 showBadge=false
                            NotificationChannel newChannel = new NotificationChannel(id, name, importance);
                            // Only id, name, importance and description are carried over; unlike
                            // rebuildNotificationChannels, lights, vibration and lock screen
                            // settings are not copied, and the sound is set to none.
                            newChannel.setDescription(desc);
                            newChannel.setShowBadge(false);
                            newChannel.setSound(null, null);
                            nm.createNotificationChannel(newChannel);
                            Log.d("MainActivity", "vivo: 已重建渠道 " + id + " (showBadge=false)");
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("MainActivity", "vivo 重建通知渠道失败: " + e.getMessage());
            }
        }
    }

    /**
     * 小米角标清除
     */
    public final void clearXiaomiBadge() {
        // Posts a throwaway notification whose message count is set to 0 and cancels it straight
        // away. A null notification manager returns early, and a failure in any step is caught and
        // logged as a warning.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // 确保通道存在
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Created only once: the lookup by id skips creation when badge_clear already
                // exists. The channel has minimum importance and no badge.
                if (nm.getNotificationChannel("badge_clear") == null) {
                    NotificationChannel channel = new NotificationChannel(
                            "badge_clear", "角标清除",
                            NotificationManager.IMPORTANCE_MIN);
                    channel.setShowBadge(false);
                    nm.createNotificationChannel(channel);
                }
            }

            Notification.Builder builder;
            // A channel id can be passed to the builder only from API 26; older versions use the
            // builder without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, "badge_clear");
            } else {
                builder = new Notification.Builder(this);
            }

            Notification notification = builder
                    .setSmallIcon(getApplicationInfo().icon)
                    .setAutoCancel(true)
                    .build();

            // 反射设置角标数
            try {
                // Reflection reads a field named extraNotification from the Notification object
                // and calls setMessageCount(0) on it. If the field or method is absent the lookup
                // throws; the failure is logged, and the notification is still posted and
                // cancelled below.
                Object miuiNs = notification.getClass()
                        .getDeclaredField("extraNotification").get(notification);
                miuiNs.getClass().getDeclaredMethod("setMessageCount", int.class)
                        .invoke(miuiNs, 0);
            } catch (Exception e) {
                Log.w("MainActivity", "小米反射设置角标失败: " + e.getMessage());
            }

            // Post and cancel use the same fixed id, so the notification is removed right after it
            // is posted. If posting throws, the outer catch logs it and the cancel is skipped.
            nm.notify(99999, notification);
            nm.cancel(99999);
            Log.d("MainActivity", "小米角标清除完成");
        } catch (Exception e) {
            Log.w("MainActivity", "小米角标清除失败: " + e.getMessage());
        }
    }

    public final String getActivityClassName() {
        // Returns the fully qualified name, for example "com.galmeza.xinque.MainActivity", which the
        // badge broadcasts and providers expect.
        return new android.content.ComponentName(this, MainActivity.class).getClassName();
    }

    /**
     * 诊断通知状态
     */
    public final String buildNotificationDiagnostics() {
        // Builds a multi-line text report for the diagnoseNotifications call: permission state,
        // the active notification count with at most five entries listed, and the channel count on
        // API 26 and above. Exceptions inside are written into the report text, and the end marker
        // is still appended afterwards.
        StringBuilder diagnosis = new StringBuilder();
        diagnosis.append("=== 通知状态诊断 ===\n");

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 检查通知权限状态
                boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
                diagnosis.append("通知权限状态: ").append(areNotificationsEnabled ? "已授权" : "未授权").append("\n");

                // 获取活跃通知数量
                try {
                    android.service.notification.StatusBarNotification[] activeNotifications =
                        notificationManager.getActiveNotifications();
                    diagnosis.append("当前活跃通知数量: ").append(activeNotifications.length).append("\n");

                    // Both bounds apply. With 8 active notifications the count line says 8 but
                    // only entries 1 to 5 are listed; with 2, only entries 1 and 2 are listed.
                    for (int i = 0; i < activeNotifications.length && i < 5; i++) {
                        android.service.notification.StatusBarNotification notif = activeNotifications[i];
                        diagnosis.append("通知").append(i + 1).append(": ")
                            .append("ID=").append(notif.getId())
                            .append(", Tag=").append(notif.getTag())
                            .append(", Package=").append(notif.getPackageName())
                            .append("\n");
                    }
                } catch (Exception e) {
                    diagnosis.append("获取活跃通知失败: ").append(e.getMessage()).append("\n");
                }

                // 检查通知渠道
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        java.util.List<android.app.NotificationChannel> channels =
                            notificationManager.getNotificationChannels();
                        diagnosis.append("通知渠道数量: ").append(channels.size()).append("\n");
                    } catch (Exception e) {
                        diagnosis.append("获取通知渠道失败: ").append(e.getMessage()).append("\n");
                    }
                }

            } else {
                diagnosis.append("NotificationManager为空\n");
            }
        } catch (Exception e) {
            diagnosis.append("诊断过程出错: ").append(e.getMessage()).append("\n");
        }

        diagnosis.append("=== 诊断结束 ===");
        return diagnosis.toString();
    }

    public final void handlePipMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("updatePageStatus".equals(call.method)) {
            Integer status = call.argument("status");
            Integer consultWayCode = call.argument("consultWay");
            // Both arguments must be present. If either is missing, neither field changes and an
            // INVALID_ARGUMENTS error is returned. Values are not range checked, so any integer is
            // stored.
            if (status != null && consultWayCode != null) {
                pageStatus = status;
                consultWay = consultWayCode;
                result.success(null);
            } else {
                result.error("INVALID_ARGUMENTS", "Arguments cannot be null", null);
            }
        } else if (call.method.equals("checkPipPermission")) {
            // 检查画中画权限
            boolean hasPipPermission = hasPipPermission();
            result.success(hasPipPermission);
        } else if (call.method.equals("enterPip")) {
            // 启动画中画
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                // 3:4 means width 3 to height 4, for example a 300 by 400 pixel window. Below API
                // 26 the call answers UNAVAILABLE instead.
                builder.setAspectRatio(new Rational(3, 4));
                enterPictureInPictureMode(builder.build());
                result.success(null);
            } else {
                result.error("UNAVAILABLE", "PiP not available", null);
            }
        } else if (call.method.equals("forcePipExit")) {
            // 退出画中画
            exitPipMode();
            result.success(true);
        } else if ("clearNotifications".equals(call.method)) {
            // 清空通知功能
            try {
                clearNotificationBar();
                result.success(null);
            } catch (Exception e) {
                Log.e("MainActivity", "清空通知失败: " + e.getMessage(), e);
                result.error("CLEAR_NOTIFICATIONS_ERROR", "清空通知失败", e.getMessage());
            }
        } else if ("clearBadge".equals(call.method)) {
            // 清除角标功能
            try {
                scheduleBadgeClears("method_channel");
                result.success(null);
            } catch (Exception e) {
                Log.e("MainActivity", "清除角标失败: " + e.getMessage(), e);
                result.error("CLEAR_BADGE_ERROR", "清除角标失败", e.getMessage());
            }
        } else if ("diagnoseNotifications".equals(call.method)) {
            // 诊断通知状态
            try {
                String diagnosis = buildNotificationDiagnostics();
                result.success(diagnosis);
            } catch (Exception e) {
                result.error("DIAGNOSIS_ERROR", "诊断失败", e.getMessage());
            }
        } else if ("initJPush".equals(call.method)) {
            // 初始化极光推送
            try {
                // The SDK is initialized before debug mode and collection consent are set. The
                // registration ID is logged one second later by JPushInitCallback, posted on a
                // Handler local to this call rather than the handler field, so onDestroy does not
                // remove it.
                cn.jpush.android.api.JPushInterface.init(this);
                cn.jpush.android.api.JPushInterface.setDebugMode(false);

                // 通过 JCollectionAuth 开启数据采集授权
                cn.jiguang.api.utils.JCollectionAuth.setAuth(this, true);

                // 延迟输出 RegistrationID
                Handler handler = new Handler();
                handler.postDelayed(new JPushInitCallback(this), 1000);

                // The reply echoes the call's arguments through string concatenation: arguments
                // "x" give "Android x", and null arguments give "Android null".
                result.success("Android " + call.arguments);
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "极光推送初始化失败: " + e.getMessage(), e);
                result.error("JPUSH_INIT_ERROR", "极光推送初始化失败", e.getMessage());
            }
        }else if ("getPendingJPushOpenIntent".equals(call.method)) {
            // 获取待处理的JPush打开意图（用于冷启动场景）
            if (pendingJPushExtras != null) {
                // 转换Bundle为Map
                HashMap<String, Object> data = new HashMap<>();
                // Copies every key and value of the stored bundle into a HashMap for the channel
                // codec; values are put in as they are, so each must be a type the codec can
                // encode.
                for (String key : pendingJPushExtras.keySet()) {
                    data.put(key, pendingJPushExtras.get(key));
                }
                // 清空pendingJPushExtras，避免重复处理
                pendingJPushExtras = null;
                // The static bundle is cleared before replying, so a second call returns null
                // until another intent with extras arrives through onCreate, onResume or
                // onNewIntent.
                result.success(data);
            } else {
                result.success(null);
            }
        }
    }

    /**
     * Posts one pass per entry in REPEAT_DELAYS_MS. Calling it twice in quick succession queues
     * eight passes, because earlier ones are not removed. The reason string appears only in the
     * log lines.
     */
    public final void scheduleBadgeClears(String reason) {
        for (long delayMs : REPEAT_DELAYS_MS) {
            // Even the 0 ms entry is posted rather than run directly, so the first pass runs after
            // the current message on the handler's thread, not inside the caller.
            handler.postDelayed(() -> scheduleBadgeClearPass(reason, delayMs), delayMs);
        }
    }

    /**
     * Entry point of each posted callback; it passes reason and delay straight to
     * runBadgeClearPass.
     */
    public final void scheduleBadgeClearPass(String reason, long delayMs) {
        runBadgeClearPass(reason, delayMs);
    }

    /**
     * One pass runs the brand and generic badge clears, then the notification bar clear, then a
     * full channel rebuild on devices matched by needsBadgeChannelRebuild. Any exception is logged
     * with the reason and delay, so a failing pass does not propagate out of the handler callback.
     */
    public final void runBadgeClearPass(String reason, long delayMs) {
        try {
            // 调用完整的清除角标方法（包含厂商适配）
            clearAllBadges();
            clearNotificationBar();

            // vivo/华为等需要重建渠道
            if (needsBadgeChannelRebuild()) {
                rebuildNotificationChannels();
            }

            Log.d("MainActivity", "badge clear pass finished, reason=" + reason + ", delayMs=" + delayMs);
        } catch (Exception e) {
            Log.e("MainActivity", "badge clear pass failed, reason=" + reason + ", delayMs=" + delayMs + ", error=" + e.getMessage(), e);
        }
    }

    /**
     * 判断当前设备是否需要重建渠道清除角标（仅 vivo/华为等需要）
     */
    public final boolean needsBadgeChannelRebuild() {
        // Returns false below API 26, where notification channels do not exist. A null
        // manufacturer is treated as an empty string, which contains none of the three keys.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("huawei") || manufacturer.contains("honor")
                || manufacturer.contains("vivo");
    }

    /**
     * 重建所有通知渠道，将 showBadge 设为 false
     */
    public final void rebuildNotificationChannels() {
        // Deletes and recreates each channel that still allows badges. The new channel keeps the
        // same id, name, importance, description, sound, lights, vibration and lock screen
        // visibility, but has badges off. Channels that already disallow badges are skipped, so a
        // second call changes nothing. Any failure stops the loop and is logged as a warning.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            for (NotificationChannel old : nm.getNotificationChannels()) {
                if (!old.canShowBadge()) continue; // 已经禁止角标的跳过，避免重复重建

                String id = old.getId();
                CharSequence name = old.getName();
                int importance = old.getImportance();
                String desc = old.getDescription();

                // 保存音效、灯光、振动等配置（重建时需要保留）
                android.net.Uri sound = old.getSound();
                android.media.AudioAttributes audioAttrs = old.getAudioAttributes();
                boolean enableLights = old.shouldShowLights();
                int lightColor = old.getLightColor();
                boolean enableVibration = old.shouldVibrate();
                long[] vibrationPattern = old.getVibrationPattern();
                int lockScreenVisibility = old.getLockscreenVisibility();

                // 删除旧渠道
                nm.deleteNotificationChannel(id);

                // 用相同配置重建，但关闭角标
                NotificationChannel newChannel = new NotificationChannel(id, name, importance);
                newChannel.setDescription(desc);
                newChannel.setShowBadge(false);               // 核心：禁止角标
                newChannel.enableLights(enableLights);
                // Light color and vibration pattern are set only when lights are enabled or a
                // pattern exists, so a channel without them keeps the new channel's defaults.
                if (enableLights) newChannel.setLightColor(lightColor);
                newChannel.enableVibration(enableVibration);
                if (vibrationPattern != null) newChannel.setVibrationPattern(vibrationPattern);
                newChannel.setLockscreenVisibility(lockScreenVisibility);
                newChannel.setSound(sound, audioAttrs);

                nm.createNotificationChannel(newChannel);
                Log.d("MainActivity", "已重建渠道 " + id + " (showBadge=false)");
            }
        } catch (Exception e) {
            Log.w("MainActivity", "重建通知渠道失败: " + e.getMessage());
        }
    }

    /**
     * Reads the picture-in-picture app op for this app's uid and package. Only MODE_ALLOWED counts
     * as permitted, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false; any version
     * below API 26 also gives false.
     */
    public final boolean hasPipPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
            int mode = AppOpsManager.MODE_DEFAULT;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), getPackageName());
            } else {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), getPackageName());
            }

            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return false;
    }

    /**
     * Returns the engine kept by the application object, so the activity uses that engine instead
     * of creating its own.
     */
    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return ((MyApplication) getApplication()).getFlutterEngine();
    }

    /**
     * Runs when the user leaves the app, for example with the home button. It enters
     * picture-in-picture only when Flutter has set pageStatus to 1, the OS is API 26 or newer, and
     * the device reports the picture-in-picture feature.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (pageStatus == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            // The message to Flutter after entering uses a fresh MethodChannel object with the pip
            // channel name. It only sends onEnterPipMode and sets no handler, so the handler
            // registered in onCreate stays in place. Any exception is only printed.
            try {
                // 创建 PictureInPictureParams 实例
                PictureInPictureParams.Builder positionBuilder = new PictureInPictureParams.Builder();
                // consultWay 2 gives a 3:4 window. Any other value, for example 1, gives a square
                // window with a 40 by 40 pixel source hint at the top left corner.
                if (consultWay == 2) {
                    positionBuilder.setAspectRatio(new Rational(3, 4));
                    enterPictureInPictureMode(positionBuilder.build());
                } else {
                    positionBuilder.setAspectRatio(new Rational(1, 1));
                    positionBuilder.setSourceRectHint(new Rect(0, 0, 40, 40));
                    enterPictureInPictureMode(positionBuilder.build());
                }
                // 通知 Flutter 端已进入画中画
                new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.example.pip")
                        .invokeMethod("onEnterPipMode",null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Does nothing unless the activity is in picture-in-picture. Otherwise it sends the task to
     * the background, then starts this activity with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings
     * the existing instance forward rather than creating a new one.
     */
    public final void exitPipMode() {
        if (isInPictureInPictureMode()) {
            // 通过返回到非画中画的 Activity 来退出画中画模式
            moveTaskToBack(false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Static, so it is shared by every instance of this activity and kept until cleared or the
     * process ends. onCreate, onResume and onNewIntent write it; getPendingJPushOpenIntent reads
     * it and then clears it.
     */
    public static Bundle pendingJPushExtras = null;

    @Override
    public void onResume() {
        super.onResume();

        // 读取JPush的extras（从点击通知进入时）
        Intent intent = getIntent();
        // getIntent still returns the launch intent until onNewIntent replaces it, so stored
        // extras are taken off it and a later resume does not store them again. Every resume
        // also schedules a fresh set of badge clear passes.
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.size() > 0) {
                    pendingJPushExtras = extras;
                    intent.replaceExtras((Bundle) null);
                    android.util.Log.d("MainActivity", "onResume 捕获 JPush extras: " + extras);
                }
            } catch (Throwable e) {
                android.util.Log.e("MainActivity", "onResume 读取 extras 失败: " + e.getMessage(), e);
            }
        }

        scheduleBadgeClears("onResume");
    }

    /**
     * setIntent makes the new intent the one onResume reads next, so onResume stores these extras
     * again and strips them from the intent.
     */
    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // 更新Activity的intent
        setIntent(intent);
        // 读取JPush的extras（从点击通知进入时）
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.size() > 0) {
                    pendingJPushExtras = extras;
                    android.util.Log.d("MainActivity", "onNewIntent 捕获 JPush extras: " + extras);
                }
            } catch (Throwable e) {
                android.util.Log.e("MainActivity", "onNewIntent 读取 extras 失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Name of the foreground service channel registered in configureFlutterEngine; the pip channel
     * uses its own name, so calls on one never reach the other's handler.
     */
    private static final String CHANNEL = "com.example.foreground_service";

    /**
     * 处理前台服务相关的方法调用
     * @param call Flutter端发起的方法调用
     * @param result 方法调用结果回调
     */
    public final void handleForegroundServiceCall(MethodCall call, MethodChannel.Result result) {
        // The start branch replies success once the start request is sent. Failures inside
        // startForegroundServiceCompat's own try are logged there and not passed on, so
        // SERVICE_ERROR appears only for exceptions thrown outside that try.
        if (call.method.equals("startForegroundService")) {
            try {
                startForegroundServiceCompat();
                result.success(null);
            } catch (Exception e) {
                Log.e("MainActivity", "启动前台服务失败: " + e.getMessage());
                result.error("SERVICE_ERROR", "Failed to start foreground service", e.getMessage());
            }
        } else if (call.method.equals("stopForegroundService")) {
            // stopService is called and success returned whether or not the service was running.
            stopForegroundService();
            result.success(null);
        } else if (call.method.equals("testForegroundService")) {
            // 测试方法，用于检查前台服务状态
            testForegroundService(result);
        } else {
            // Any method name other than the three above is answered with notImplemented.
            result.notImplemented();
        }
    }

    /**
     * Registers the foreground service channel on the engine passed in; onCreate registers the pip
     * channel separately on the same engine, obtained through getFlutterEngine.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 注册前台服务方法通道
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            CHANNEL
        ).setMethodCallHandler((call, result) -> {
            handleForegroundServiceCall(call, result);
        });
    }

    /**
     * 启动前台服务的兼容方法
     */
    public final void startForegroundServiceCompat() {
        // Requests notification permission first, without waiting for the answer, then starts
        // ForegroundService. On API 26 and above it uses ContextCompat.startForegroundService,
        // which requires the service to call startForeground shortly after starting; older
        // versions use plain startService.
        Log.d("MainActivity", "startForegroundService: 准备启动前台服务");
        // 先请求通知权限
        requestNotificationPermission();

        Intent serviceIntent = new Intent(this, ForegroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("MainActivity", "startForegroundService: 使用startForegroundService启动");
                ContextCompat.startForegroundService(this, serviceIntent);
            } else {
                Log.d("MainActivity", "startForegroundService: 使用startService启动");
                startService(serviceIntent);
            }
            Log.d("MainActivity", "startForegroundService: 前台服务启动命令已发送");
        } catch (Exception e) {
            // Start failures are only logged, so the calling channel branch still replies success.
            Log.e("MainActivity", "startForegroundService: 启动前台服务异常: " + e.getMessage());
        }
    }

    /**
     * 停止前台服务
     */
    public final void stopForegroundService() {
        // Stopping needs only an intent naming the service class; no extras are sent.
        Intent serviceIntent = new Intent(this, ForegroundService.class);
        stopService(serviceIntent);
    }

    /**
     * 测试前台服务状态
     */
    public final void testForegroundService(MethodChannel.Result result) {
        // Collects device, SDK and permission facts into one text report, logs it and returns it
        // to Flutter. The notification line appears only on API 33 and above, and an exception
        // anywhere answers TEST_ERROR instead.
        try {
            StringBuilder status = new StringBuilder();
            status.append("=== 前台服务状态检查 ===\n");
            status.append("设备制造商: ").append(Build.MANUFACTURER).append("\n");
            status.append("设备品牌: ").append(Build.BRAND).append("\n");
            status.append("Android版本: ").append(Build.VERSION.RELEASE).append("\n");
            status.append("SDK版本: ").append(Build.VERSION.SDK_INT).append("\n");

            // 检查通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    boolean notificationEnabled = notificationManager.areNotificationsEnabled();
                    status.append("通知权限: ").append(notificationEnabled ? "已开启" : "未开启").append("\n");
                }
            }

            // 检查前台服务权限
            boolean servicePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED;
            status.append("前台服务权限: ").append(servicePermission ? "已授权" : "未授权").append("\n");

            // 检查相机权限
            boolean cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            status.append("相机权限: ").append(cameraPermission ? "已授权" : "未授权").append("\n");

            // 检查麦克风权限
            boolean audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            status.append("麦克风权限: ").append(audioPermission ? "已授权" : "未授权").append("\n");

            status.append("=== 检查结束 ===");
            Log.d("MainActivity", status.toString());
            result.success(status.toString());
        } catch (Exception e) {
            Log.e("MainActivity", "测试前台服务状态失败: " + e.getMessage());
            result.error("TEST_ERROR", "Failed to test foreground service status", e.getMessage());
        }
    }

    /**
     * Removes every callback posted to the handler field first, so no badge clear pass runs after
     * destruction. Exceptions from super.onDestroy are logged. A NullPointerException with a
     * matching stack frame is swallowed, and any other exception is rethrown.
     */
    @Override
    public void onDestroy() {
        // Clean up any pending handler callbacks
        handler.removeCallbacksAndMessages(null);

        try {
            super.onDestroy();
        } catch (Exception e) {
            // 记录异常但不阻止应用正常关闭
            Log.e("MainActivity", "Exception during onDestroy: " + e.getMessage(), e);

            // 特别处理 TRTC 插件的 Bitmap 回收异常
            if (e instanceof NullPointerException && e.getStackTrace() != null) {
                // Frames are checked one by one, and a single match ends onDestroy quietly. A
                // frame matches when its class name contains the plugin text or its method name
                // contains recycle.
                for (StackTraceElement element : e.getStackTrace()) {
                    if (element.getClassName().contains("trtcplugin") || element.getMethodName().contains("recycle")) {
                        Log.e("MainActivity", "Detected TRTC plugin Bitmap recycle exception, ignoring to prevent crash");
                        // 忽略这个异常，不抛出，让应用正常关闭
                        return;
                    }
                }
            }

            // 其他异常重新抛出
            throw e;
        }
    }

}
