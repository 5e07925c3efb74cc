/*
 * Plays one whole game from a fresh install against opponent cell 0, choosing each human move from
 * CardTable.legalMoves by a fixed order of kinds, then checks that the result went into the
 * balance, the game flag and the statistics.
 */
package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Indices into did, one for each kind of move the loop makes.
     */
    private static final int LEAD = 0, THROW_IN = 1, DEFEND = 2, TAKE = 3, DONE = 4;

    @Test
    public void wholeGameAgainstTheWeakestBotIsSettled() throws Exception {
        Device d = Device.start(null);
        int[] state = CardTable.GameState.state;
        int[] cs = CardTable.cardState;
        Taps.menu(d, 0);
        Taps.cell(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 3);
        boolean[] did = new boolean[5];
        while (Taps.turn(d)) {
            int[] moves = CardTable.legalMoves;
            int kind = LEAD;
            // A card played onto the table (53 in the high half, a real card below 52 in the low)
            // counts as a lead while cs[107] is 0, and as a throw-in otherwise.
            int m = Taps.find(moves, x -> x >>> 16 == 53 && (x & 0xffff) < 52 && cs[107] == 0);
            if (m == -1) {
                kind = THROW_IN;
                m = Taps.find(moves, x -> x >>> 16 == 53 && (x & 0xffff) < 52);
            }
            // Once each kind of move has been made, taking everything ends the game sooner.
            boolean all = did[LEAD] && did[THROW_IN] && did[DEFEND] && did[TAKE] && did[DONE];
            // Defend the first time, then not again until a take has been made, so that TAKE is
            // tried too.
            if (m == -1 && (!did[DEFEND] || did[TAKE]) && !all) {
                kind = DEFEND;
                m = Taps.find(moves, x -> x >>> 16 < 52);
            }
            if (m == -1) {
                kind = TAKE;
                m = Taps.find(moves, x -> (x & 0xffff) == 54);
            }
            if (m == -1) {
                kind = DONE;
                m = Taps.find(moves, x -> (x & 0xffff) == 55);
            }
            Taps.move(d, m);
            did[kind] = true;
        }
        Taps.waitGrid(d);
        int out = state[8];
        int mult = CardTable.moveResult >>> 16;
        assertEquals(out, CardTable.moveResult & 0xffff);
        assertEquals(0, state[4]);
        // The start balance of 20, once staked, leaves 0: outcome 65 pays 40 + 20 × mult (60 for
        // mult 1), 69 gives back the 20, any other leaves 0.
        assertEquals(out == 65 ? 40 + 20 * mult : out == 69 ? 20 : 0, state[2]);
        assertEquals(1, CardTable.GameState.stats(0)[0]);
        assertEquals(out == 65 ? 1 : 0, CardTable.GameState.stats(0)[1]);
        for (boolean b : did)
            assertTrue(b);
    }
}
