package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Test
    public void playerTransfersTheAttackBack() throws Exception {
        Device d = Device.start(Taps.prefs(200));
        int[] cs = CardTable.cardState;
        Taps.menu(d, 0);
        Taps.cell(d, 3);
        Taps.waitFor(d, () -> StageScript.nextStage == 3);
        int m = -1;
        // Leads and ends bouts, takes whatever it cannot transfer, until a transfer is offered.
        while (m == -1 && Taps.turn(d)) {
            int[] moves = CardTable.legalMoves;
            m = Taps.find(moves, x -> x >>> 16 == 54);
            if (m == -1)
                Taps.move(d, Taps.find(moves, x -> x >>> 16 == 53));
        }
        assertEquals(2 | 0x100 | 6 << 16, cs[114]);
        Taps.move(d, m);
        int card = m & 0xffff;
        // The card lies on an attack slot and the human attacks now.
        Taps.waitFor(d, () -> cs[card] < 12 && cs[111] == 65);
        assertEquals(0, cs[card] % 2);
    }
}
