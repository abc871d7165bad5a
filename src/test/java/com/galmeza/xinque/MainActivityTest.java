/*
 * Drives MainActivity under Robolectric and talks to it as Dart would: each test calls a method on
 * one of the two channels through the stub DartExecutor and checks the Reply, the calls sent back
 * to Dart, and what the activity did to notifications, services, permissions, preferences and the
 * log. The two shadows extend Robolectric's so tests can read the PiP params and the channels
 * requested, make onDestroy throw, and keep foreground-service notifications through cancelAll.
 * Every test starts from a fresh activity built by launch(); tests needing another start intent or
 * a second activity call launch again, which replaces controller and activity.
 */
package com.galmeza.xinque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Rational;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ActivityShadow.class, MainActivityTest.NotificationShadow.class})
public class MainActivityTest {
    // Channel names must equal the ones MainActivity registers; a call to any other name gets
    // notImplemented from the stub executor.
    private static final String PIP = "com.example.pip";
    private static final String SERVICE = "com.example.foreground_service";

    /** Keeps the PiP params and can make Activity.onDestroy fail, as a plugin may. */
    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        /**
         * Last params given to enterPictureInPictureMode; null until the activity first enters
         * PiP.
         */
        PictureInPictureParams pipParams;
        /**
         * When set, the next onDestroy throws it before Activity.onDestroy runs.
         */
        RuntimeException destroyFailure;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            pipParams = params;
            // Calling the super keeps Robolectric's PiP state, so isInPictureInPictureMode still
            // reflects this call.
            return super.enterPictureInPictureMode(params);
        }

        @Implementation
        protected void onDestroy() {
            if (destroyFailure != null) throw destroyFailure;
            super.onDestroy();
        }
    }

    /**
     * As on Android, cancelAll leaves foreground-service notifications. Keeps the channels the app
     * asks for: a deleted channel created again under its ID comes back as it was.
     */
    @Implements(NotificationManager.class)
    public static class NotificationShadow extends ShadowNotificationManager {
        /**
         * Static, so it is shared by every manager and every test and is never cleared on its own;
         * rebuildsChannelWithoutBadge clears it before each run.
         */
        static final List<NotificationChannel> requested = new ArrayList<>();

        @Implementation
        protected void createNotificationChannel(NotificationChannel channel) {
            // Recorded before the manager sees it: a deleted channel recreated under its ID
            // returns with its old settings, so only this list shows that the app asked for a
            // channel without a badge.
            requested.add(channel);
            super.createNotificationChannel(channel);
        }

        @Implementation
        protected void cancelAll() {
            // Walks the array of active notifications and cancels each by tag and ID, so tagged
            // ones such as ("chat", 3) go too; ones flagged FLAG_FOREGROUND_SERVICE stay.
            for (StatusBarNotification n : getActiveNotifications()) {
                if ((n.getNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                    cancel(n.getTag(), n.getId());
                }
            }
        }
    }

    /** What the engine's side gets back for one call. */
    static final class Reply implements MethodChannel.Result {
        /**
         * success(null) leaves this null just as no reply at all would, so tests that must tell
         * them apart also read errorCode or notImplemented.
         */
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override public void success(Object result) { value = result; }
        /**
         * Only the code is kept; message and details are dropped.
         */
        @Override public void error(String code, String message, Object details) { errorCode = code; }
        @Override public void notImplemented() { notImplemented = true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The launcher intent carries no extras, so by default a test starts with no open data to
        // hand over.
        launch(launcherIntent());
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the engine is configured
        // and both channels answer before any call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // Goes straight to the handler for that channel on this thread, so the Reply is already
        // filled when this returns unless the handler answers later.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeFromDart(channel, method, arguments, reply);
        return reply;
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even positions with their values right after; an odd count throws
        // ArrayIndexOutOfBoundsException. Builds expected maps as well as call arguments.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private void idleFor(long ms) {
        // Advances the paused main looper, running tasks posted with delays up to that time;
        // idleFor(999) then idleFor(1) splits a 1000 ms delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> logs(String containing) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches by substring across every tag, over all logs since the last ShadowLog.clear.
            if (item.msg.contains(containing)) found.add(item.msg);
        }
        return found;
    }

    private void post(int id, String tag) {
        // Tag and ID together key the notification, so post(3, "chat") and post(3, null) would be
        // two entries.
        nm.notify(tag, id, new Notification.Builder(app, "c").setSmallIcon(app.getApplicationInfo().icon).build());
    }

    private ActivityShadow shadow() {
        // Gives ActivityShadow because it is listed in @Config and replaces ShadowActivity for
        // this activity.
        return Shadow.extract(activity);
    }

    @Test
    public void startRunsTheAppEngineAndAnswersOnBothChannels() {
        assertTrue(app instanceof MyApplication);
        // Same instance, so MainActivity takes the application's engine rather than making one.
        assertSame(((MyApplication) app).getFlutterEngine(), activity.getFlutterEngine());
        assertEquals(true, call(PIP, "checkPipPermission", null).value);
        assertTrue(call(SERVICE, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void openDataIsHandedOverOnceFromLaunchAndNewIntent() {
        // A second launch whose extra should come back as a map from the first read.
        launch(launcherIntent().putExtra("msgId", "42"));
        assertEquals(args("msgId", "42"), call(PIP, "getPendingJPushOpenIntent", null).value);
        // The first read consumes the data, so the next one gives null.
        assertNull(call(PIP, "getPendingJPushOpenIntent", null).value);
        controller.pause().stop().restart().resume();
        assertNull("leaving and coming back hands nothing over again", call(PIP, "getPendingJPushOpenIntent", null).value);

        // newIntent on the running activity makes its extras the next data handed over.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("type", "chat"));
        assertEquals(args("type", "chat"), call(PIP, "getPendingJPushOpenIntent", null).value);
        assertNull(call(PIP, "getPendingJPushOpenIntent", null).value);
    }

    @Test
    public void leavingEntersPipAtThePageRatioAndTellsFlutter() {
        // Turns on the PiP system feature so only the page status decides whether leaving enters
        // PiP.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller.userLeaving();
        assertFalse("page status 0 stays out of PiP", activity.isInPictureInPictureMode());

        // A status without consultWay is refused, and the earlier status 0 stays in force.
        assertEquals("INVALID_ARGUMENTS", call(PIP, "updatePageStatus", args("status", 1)).errorCode);
        controller.userLeaving();
        assertFalse("a refused update changes nothing", activity.isInPictureInPictureMode());

        // Status 1 with consultWay 1 enters PiP on leaving, with a square 1:1 window.
        call(PIP, "updatePageStatus", args("status", 1, "consultWay", 1));
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(new Rational(1, 1), shadow().pipParams.getAspectRatio());
        // The stub keeps calls to Dart in order, so index 0 is this first entry.
        assertEquals("onEnterPipMode", activity.getFlutterEngine().getDartExecutor().sentToDart.get(PIP).get(0).method);

        // consultWay 2 gives 3:4; each entry sends onEnterPipMode again, so two entries leave two
        // calls.
        call(PIP, "updatePageStatus", args("status", 1, "consultWay", 2));
        controller.userLeaving();
        assertEquals(new Rational(3, 4), shadow().pipParams.getAspectRatio());
        assertEquals(2, activity.getFlutterEngine().getDartExecutor().sentToDart.get(PIP).size());
    }

    @Test
    public void enterPipCheckPermissionAndForceExit() {
        // enterPip enters even with page status 0 and the PiP feature unset, at 3:4.
        assertNull(call(PIP, "enterPip", null).value);
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(new Rational(3, 4), shadow().pipParams.getAspectRatio());

        assertEquals(true, call(PIP, "forcePipExit", null).value);
        assertFalse(activity.isInPictureInPictureMode());
        // Leaving PiP restarts MainActivity with FLAG_ACTIVITY_REORDER_TO_FRONT alone, which
        // brings the existing instance forward instead of making a new one.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
    }

    @Test
    public void clearNotificationsKeepsOnlyTheServiceNotification() {
        call(SERVICE, "startForegroundService", null);
        // Robolectric only records started services, so the test builds ForegroundService from
        // that intent and runs its start command to post the foreground notification.
        Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // One untagged and one tagged notification, both of which must be cleared.
        post(2, null);
        post(3, "chat");

        assertNull(call(PIP, "clearNotifications", null).errorCode);
        StatusBarNotification[] left = nm.getActiveNotifications();
        // The service notification survives because NotificationShadow.cancelAll keeps
        // FLAG_FOREGROUND_SERVICE ones, as Android does.
        assertEquals(1, left.length);
        assertEquals(ForegroundService.NOTIFICATION_ID, left[0].getId());
    }

    // True when one clearBadge on this manufacturer asked again for channel "chat" with its badge
    // off; idling 3000 ms lets every delayed pass run, the last at 3000 ms.
    private boolean rebuildsChannelWithoutBadge(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        NotificationShadow.requested.clear();
        call(PIP, "clearBadge", null);
        idleFor(3000);
        for (NotificationChannel channel : NotificationShadow.requested) {
            if (channel.getId().equals("chat") && !channel.canShowBadge()) return true;
        }
        return false;
    }

    @Test
    public void clearBadgeRunsFourPassesAndRebuildsChannelsOnlyWhereNeeded() {
        SharedPreferences push = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        // Badge 7 is stored where the push stub keeps it, so the reset to 0 shows; "chat" starts
        // with badges allowed, and logs are cleared so only this call's passes count.
        push.edit().putInt("badge_number", 7).apply();
        nm.createNotificationChannel(new NotificationChannel("chat", "chat", NotificationManager.IMPORTANCE_DEFAULT));
        ShadowLog.clear();

        // On a manufacturer that is neither HUAWEI nor vivo no channel is rebuilt, yet the four
        // passes still run at 0, 500, 1500 and 3000 ms.
        assertFalse(rebuildsChannelWithoutBadge("robolectric"));
        assertEquals(Arrays.asList(
                "badge clear pass finished, reason=method_channel, delayMs=0",
                "badge clear pass finished, reason=method_channel, delayMs=500",
                "badge clear pass finished, reason=method_channel, delayMs=1500",
                "badge clear pass finished, reason=method_channel, delayMs=3000"), logs("reason=method_channel"));
        assertEquals(0, push.getInt("badge_number", -1));
        Intent generic = null;
        // Keeps the last generic BADGE_COUNT_UPDATE broadcast, which must name this package and
        // MainActivity.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) generic = sent;
        }
        assertNotNull(generic);
        assertEquals(app.getPackageName(), generic.getStringExtra("badge_count_package_name"));
        assertEquals("com.galmeza.xinque.MainActivity", generic.getStringExtra("badge_count_class_name"));

        // Each run clears requested first, so one manufacturer's rebuild can't count for the next.
        assertTrue(rebuildsChannelWithoutBadge("HUAWEI"));
        assertTrue(rebuildsChannelWithoutBadge("vivo"));
    }

    @Test
    public void diagnosisCountsAllAndListsFiveAtMost() {
        nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        // Eight notifications, IDs 10 to 17: the count must say 8 while the list stops at entry 5.
        for (int id = 10; id < 18; id++) post(id, null);

        String text = (String) call(PIP, "diagnoseNotifications", null).value;
        assertTrue(text, text.contains("当前活跃通知数量: 8\n"));
        assertTrue(text, text.contains("通知5: ID="));
        assertFalse(text, text.contains("通知6:"));
        assertTrue(text, text.contains("通知渠道数量: 1\n"));
    }

    @Test
    public void initJPushTurnsAuthOnAndLogsTheRegistrationIdASecondLater() {
        // The argument is a version string that the reply echoes as "Android 13".
        assertEquals("Android 13", call(PIP, "initJPush", "13").value);
        SharedPreferences push = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        // Consent is stored as true and init has already given a registration ID.
        assertTrue(push.getBoolean("collection_auth", false));
        String id = push.getString("registration_id", "");
        assertFalse(id.isEmpty());

        // The ID is logged by a task posted 1000 ms later: nothing at 999 ms, exactly one line at
        // 1000.
        idleFor(999);
        assertTrue(logs("RegistrationID").isEmpty());
        idleFor(1);
        assertEquals(Arrays.asList("极光推送初始化完成，RegistrationID: " + id), logs("RegistrationID"));
    }

    @Test
    public void foregroundServiceRunsInTheForegroundAndStops() {
        assertNull(call(SERVICE, "startForegroundService", null).value);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

        // Running the start command must put the service in the foreground under NOTIFICATION_ID
        // with an icon on its notification.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(ForegroundService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(nm).getNotification(ForegroundService.NOTIFICATION_ID).getSmallIcon());

        assertNull(call(SERVICE, "stopForegroundService", null).value);
        // Stopping goes through stopService for the same service class.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhileNotificationsAreOff() {
        shadowOf(nm).setNotificationsEnabled(true);
        call(SERVICE, "startForegroundService", null);
        // While notifications are enabled, starting the service asks for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(nm).setNotificationsEnabled(false);
        call(SERVICE, "startForegroundService", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With notifications off, POST_NOTIFICATIONS alone is requested under code 10011.
        assertEquals(10011, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void statusTextFollowsThePermissionsHeld() {
        // Only the camera is granted, so the text must give the manufacturer, the camera as
        // granted and the microphone as not granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String text = (String) call(SERVICE, "testForegroundService", null).value;
        assertTrue(text, text.contains("设备制造商: robolectric\n"));
        assertTrue(text, text.contains("相机权限: 已授权\n"));
        assertTrue(text, text.contains("麦克风权限: 未授权\n"));
    }

    @Test
    public void closeDropsQueuedBadgePasses() {
        call(PIP, "clearBadge", null);
        // Destroying must drop the pending passes: after that, 4000 ms, past the last pass at
        // 3000, logs none.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        idleFor(4000);
        assertTrue(logs("badge clear pass").isEmpty());
    }

    @Test
    public void closeSwallowsOnlyTheRecycleNullPointerException() {
        NullPointerException recycle = new NullPointerException("bitmap");
        // A NullPointerException whose top frame is a method named recycle must be swallowed by
        // destroy.
        recycle.setStackTrace(new StackTraceElement[]{new StackTraceElement("plugin.Preview", "recycle", null, 1)});
        shadow().destroyFailure = recycle;
        controller.pause().stop().destroy();

        // A fresh activity, since the first one was destroyed.
        launch();
        NullPointerException other = new NullPointerException("other");
        // The same exception from a method named release must reach the test; the loop walks
        // getCause in case it is wrapped, and the innermost must be this very object.
        other.setStackTrace(new StackTraceElement[]{new StackTraceElement("plugin.Preview", "release", null, 1)});
        shadow().destroyFailure = other;
        Throwable thrown = assertThrows(RuntimeException.class, () -> controller.pause().stop().destroy());
        while (thrown.getCause() != null) thrown = thrown.getCause();
        assertSame(other, thrown);
    }
}
