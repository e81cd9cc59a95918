/*
 * Feeds NotificationListener fake posted notifications and lifecycle calls under Robolectric and
 * checks which activity or service it starts. Before each test the switch is on and three contacts
 * are saved in the "ServiceStatus" file, and the controller builds and creates one service
 * instance per test. post() wraps a title in a StatusBarNotification for a given package, calls
 * onNotificationPosted and returns the next started activity, or null when nothing started. Tests
 * edit the preferences between posts to show that matching follows the saved values. The lifecycle
 * tests check that the listener stays enabled, starts itself again on destroy and reports a lost
 * connection by toast and broadcast.
 */
package zaki.specialfocusassistant;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests edit this shared file to change what the listener compares notification titles
     * against.
     */
    private final SharedPreferences sp = app.getSharedPreferences("ServiceStatus", 0);
    private final ServiceController<NotificationListener> controller =
            Robolectric.buildService(NotificationListener.class).create();

    @Before
    public void saveContactsAndSwitchOn() {
        // apply() updates the in-memory preferences at once, so the first post already sees these
        // values even though the disk write is asynchronous.
        sp.edit().putBoolean("isWorked", true)
                .putString("QQID", "小明").putString("QQNUM", "12345").putString("WCID", "老王").apply();
    }

    /** Posts a notification as the system would and returns the activity it started, if any. */
    private Intent post(String pkg, String title) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        // Arguments are package, op package, id 1, no tag, uid 0, initial pid 0, the notification,
        // the current user, no override group key and post time 0.
        controller.get().onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0));
        // Taking the next started activity also removes it from the queue, so each post sees only
        // what its own notification started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void qqTitleOpensChatWithSavedNumber() {
        // The title holds the saved name plus extra text, so containing the name is enough for a
        // match; the chat URI carries the saved number as uin, and the new-task flag is needed
        // because the start comes from a service.
        Intent chat = post("com.tencent.mobileqq", "小明 (2条新消息)");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=12345", chat.getDataString());
        assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void nothingWhenTitleLacksNameOrIsMissingOrNameIsEmptyOrSwitchIsOff() {
        // Each case must start nothing: a title without the saved name, a missing title, empty
        // saved names (an empty string is contained in every title), and a matching title with the
        // switch off.
        assertNull(post("com.tencent.mobileqq", "小红"));
        assertNull(post("com.tencent.mobileqq", null));
        sp.edit().putString("QQID", "").putString("WCID", "").apply();
        assertNull(post("com.tencent.mobileqq", "小红"));
        assertNull(post("com.tencent.mm", "小红"));
        sp.edit().putBoolean("isWorked", false).apply();
        assertNull(post("com.tencent.mobileqq", "小明"));
    }

    @Test
    public void weChatTitleLaunchesWeChat() throws Exception {
        // By default the package manager has no such activity, so the test registers it with a
        // MAIN/LAUNCHER filter; a title matching the saved name must then start exactly that
        // component as a new task.
        ComponentName launcherUi = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcherUi);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcherUi, main);
        Intent weChat = post("com.tencent.mm", "老王");
        assertEquals(launcherUi, weChat.getComponent());
        assertTrue((weChat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void startCommandLeavesListenerEnabledAndDestroyStartsItAgain() {
        ComponentName listener = new ComponentName(app, NotificationListener.class);
        // startCommand must leave the component enabled; destroying the service shows the failure
        // toast and starts the listener service again.
        controller.startCommand(0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(listener));
        controller.destroy();
        assertEquals("监听器失效", ShadowToast.getTextOfLatestToast());
        assertEquals(listener, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void disconnectShowsToastAndScreenKeepsConnectionRow() throws InterruptedException {
        // The activity is created first so that it can receive the disconnect broadcast when it
        // arrives.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller.get().onListenerDisconnected();
        assertEquals("监听器失效", ShadowToast.getTextOfLatestToast());
        Thread.sleep(3500); // the broadcast leaves 3 s later from a timer thread
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The broadcast carries the extra KEY set to "disconnected", and the connection row stays
        // visible after it is delivered.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "disconnected".equals(i.getStringExtra("KEY"))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.connectionCheck).getVisibility());
    }
}
