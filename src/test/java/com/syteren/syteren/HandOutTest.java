/*
 * With the balance of 0 that Taps.prefs(0) gives, ИГРАТЬ passes through stage 12 to the grid,
 * which raises the balance to 20, opens cell 0 and saves the new balance at once.
 */
package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HandOutTest {
    @Test
    public void brokePlayerGetsTheCheapestStake() throws Exception {
        Device d = Device.start(Taps.prefs(0));
        Taps.menu(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 12);
        Taps.waitGrid(d);
        assertEquals(20, CardTable.GameState.state[2]);
        assertTrue(CardTable.enabledCells[0]);
        assertTrue(MainActivity.prefs.getString("SAVE_STATE", "").startsWith("1,1,20,"));
    }
}
