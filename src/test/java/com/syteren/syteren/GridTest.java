/*
 * Checks the opponent grid on a fresh install: which cells the start balance opens, the rule
 * toggle, a tap on a locked cell doing nothing, and cell 0 starting a game with the rule in its
 * setup word.
 */
package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GridTest {
    @Test
    public void ruleToggleAndAffordableOpponentStartTheGame() throws Exception {
        Device d = Device.start(null);
        int[] state = CardTable.GameState.state;
        Taps.menu(d, 0);
        Taps.waitGrid(d);
        // The start balance of 20 covers only the first stake.
        assertTrue(CardTable.enabledCells[0]);
        assertFalse(CardTable.enabledCells[1]);
        // Cell -1 is the rule toggle: it sets state[20] and puts the rule's text in the popup.
        Taps.cell(d, -1);
        Taps.waitFor(d, () -> state[20] == 1);
        assertTrue(CardTable.popupLines[1].contains("поровну"));
        Taps.cell(d, 1);
        // Cell 1 is locked, so half a second later the stage and the unchosen opponent (-1) are as
        // they were.
        d.waitMs(500);
        assertEquals(1, StageScript.nextStage);
        assertEquals(-1, state[3]);
        Taps.cell(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 4);
        assertEquals(0, state[3]);
        // The rule reaches the native rules through the setup word: 2 players, 6 cards, split rule.
        assertEquals(2 | 0x200 | 6 << 16, CardTable.cardState[114]);
        assertEquals(1, state[4]);
        assertEquals(0, state[2]);
    }
}
