package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LastCardTest {
    /** A game against Т-800 with the deck empty: the bot has led its last cards, the human answers. */
    private static final String SAVE = "1,1,1000,6,1,2000,2000,6,66,3000,0,0,0,0,0,0,1,0,0,0,0,-67,-67,-67,"
            + "-67,-67,-65,-67,-67,-65,-67,-67,-67,-67,0,-67,-67,-67,-67,-67,-1,-67,-67,-67,-67,-67,-67,-67,-65,"
            + "-67,-67,-67,-67,-65,-65,-65,-65,-67,-67,-67,-2,-67,-67,-67,-65,-67,-67,-67,-65,-67,-67,-67,-67,"
            + "13,30,49,47,42,21,19,39,11,29,38,31,14,18,23,44,35,8,3,25,5,45,36,15,43,22,32,28,34,48,41,40,9,"
            + "16,1,50,24,27,12,0,20,4,17,46,10,6,26,37,33,2,7,51,0,9,0,3,2,52,1,66,65,0,393218,768";

    @Test
    public void humanAnswersTheBotsLastCardsAndTheGameIsSettled() throws Exception {
        Device d = Device.start(Taps.prefs(SAVE));
        int[] state = CardTable.GameState.state;
        Taps.menu(d, 0);
        assertTrue(Taps.turn(d));
        int games = CardTable.GameState.stats(6)[0];
        Taps.move(d, Taps.find(CardTable.legalMoves, x -> (x & 0xffff) == 54));
        Taps.waitGrid(d);
        // The bot went out first: the human loses the stake times the multiplier.
        assertEquals(0, state[4]);
        assertEquals(66, state[8]);
        assertEquals(Math.max(0, 1000 - (CardTable.moveResult >>> 16) * 2000), state[2]);
        assertEquals(games + 1, CardTable.GameState.stats(6)[0]);
    }
}
