/*
 * Drives MainActivity under Robolectric through the real launcher intent and checks what the
 * screen does when notification-listener access is absent or present, when NotificationListener
 * sends its status broadcasts, and when the service switch is used. Helpers launch the activity,
 * fake the listener grant by writing the secure setting, and read view text. The grant must be
 * written before launch so it is already in place when the activity is created. Timed screen
 * changes are reached by idling the main looper for set durations, while broadcasts sent from
 * timer threads first need a real sleep. The switch test shares the "ServiceStatus" preferences
 * file across two launches.
 */
package zaki.specialfocusassistant;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the phone's launcher would. */
    private ActivityController<MainActivity> launch() {
        // Resolving the package's launch intent and asserting its component proves the manifest
        // sends the launcher to MainActivity; setup() then runs the activity through create, start
        // and resume before returning the controller.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private void grantAccess() {
        // Access counts as granted when the flattened component name, package slash class, appears
        // in this secure setting; the value written lists only this one component.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListener.class.getName());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithoutAccessAsksForItFromOnCreateOnly() {
        // Without the grant, creation must open the system's notification-listener settings
        // screen; pausing and resuming afterwards starts nothing more, which shows the request
        // comes from creation and not from resume.
        ActivityController<MainActivity> c = launch();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        c.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Two seconds of looper time pass, yet the permission row stays visible because access was
        // never granted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.permissionCheck).getVisibility());
    }

    @Test
    public void launchWithAccessStartsListenerAndDropsPermissionRow() {
        // With access granted, creation starts NotificationListener as a service and opens no
        // settings screen, and the permission row is gone after one second.
        grantAccess();
        MainActivity a = launch().get();
        assertEquals(NotificationListener.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.findViewById(R.id.permissionCheck).getVisibility());
    }

    @Test
    public void listenerBroadcastsClearRowsAndShowWelcome() throws InterruptedException {
        grantAccess();
        MainActivity a = launch().get();
        // The service is created and started, with flags 0 and start id 1, before
        // onListenerConnected is called on that instance.
        Robolectric.buildService(NotificationListener.class).create().startCommand(0, 1).get()
                .onListenerConnected();
        Thread.sleep(3500); // the broadcasts leave 3 s later from timer threads
        // The real sleep lets the timer threads send; idling the looper afterwards delivers the
        // broadcasts to the activity, which hides the service row, blanks the connection row and
        // shows the welcome text and icon.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, a.findViewById(R.id.serviceCheck).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.connectionCheck).getVisibility());
        assertEquals("初始化完成，欢迎使用", text(a, R.id.infoText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iconImage).getVisibility());
        // Five more seconds of looper time must hide the info text again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, a.findViewById(R.id.infoText).getVisibility());
    }

    @Test
    public void switchSavesContactsAndReopeningRestoresThem() {
        MainActivity a = launch().get();
        assertEquals("", text(a, R.id.QQID)); // unset values leave the fields empty
        ((TextView) a.findViewById(R.id.QQID)).setText("小明");
        ((TextView) a.findViewById(R.id.QQNUM)).setText("12345");
        ((TextView) a.findViewById(R.id.WCID)).setText("老王");
        ((Switch) a.findViewById(R.id.StartService)).setChecked(true);
        // Mode 0 is MODE_PRIVATE; turning the switch on is expected to write the flag and all
        // three fields to this file and to lock the text fields.
        SharedPreferences sp = app.getSharedPreferences("ServiceStatus", 0);
        assertTrue(sp.getBoolean("isWorked", false));
        // Joining the three stored values checks them in one assertion; a missing key adds an
        // empty string and breaks the match.
        assertEquals("小明12345老王", sp.getString("QQID", "") + sp.getString("QQNUM", "") + sp.getString("WCID", ""));
        assertFalse(a.findViewById(R.id.QQNUM).isEnabled());

        // A second launch reads the same file, so the switch comes back checked, the saved text is
        // restored and the fields stay locked; unchecking it then writes false and unlocks them.
        MainActivity b = launch().get();
        Switch sw = b.findViewById(R.id.StartService);
        assertTrue(sw.isChecked());
        assertEquals("小明12345老王", text(b, R.id.QQID) + text(b, R.id.QQNUM) + text(b, R.id.WCID));
        assertFalse(b.findViewById(R.id.WCID).isEnabled());
        sw.setChecked(false);
        assertFalse(sp.getBoolean("isWorked", true));
        assertTrue(b.findViewById(R.id.QQID).isEnabled());
    }
}
