/*
 * Turns sound off and steps sort through two values from the main menu, checks that the menu stays
 * up, then leaves with ИГРАТЬ, whose save must start with sound 0, sort 3 and balance 20.
 */
package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void soundAndSortCycleAndAreSavedOnLeaving() throws Exception {
        Device d = Device.start(null);
        int[] state = CardTable.GameState.state;
        Taps.menu(d, 2);
        Taps.waitFor(d, () -> state[0] == 0);
        Taps.menu(d, 3);
        Taps.waitFor(d, () -> state[1] == 2);
        Taps.menu(d, 3);
        Taps.waitFor(d, () -> state[1] == 3);
        assertEquals(10, StageScript.nextStage);
        assertTrue(DurakTable.menuPanel.isRunning());
        // ИГРАТЬ leaves the menu, which saves the options.
        Taps.menu(d, 0);
        Taps.waitGrid(d);
        assertTrue(MainActivity.prefs.getString("SAVE_STATE", "").startsWith("0,3,20,"));
    }
}
