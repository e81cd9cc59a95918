/*
 * Checks that the quick-settings tile follows the isWorked flag in the "ServiceStatus" file, and
 * that each click flips both the tile state and the stored flag.
 */
package zaki.specialfocusassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QSServiceTest {
    @Test
    public void tileFollowsIsWorkedAndClickFlipsBoth() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ServiceStatus", 0);
        sp.edit().putBoolean("isWorked", true).putString("QQID", "小明").apply();
        QSService tile = Robolectric.buildService(QSService.class).create().get();
        // onStartListening reads the flag saved as true, so the tile starts out active.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(sp.getBoolean("isWorked", true));
        // Listening again after the click shows the tile reads back the false the click wrote.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(sp.getBoolean("isWorked", false));
        // Clicks change only the flag: after two flips the saved name is still there.
        assertEquals("小明", sp.getString("QQID", null));
    }
}
