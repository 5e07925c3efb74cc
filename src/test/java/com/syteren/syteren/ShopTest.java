/*
 * Checks the shop with a starting balance of 990. Buying the cheapest of the three offers lowers
 * the balance, swaps the dealer's seat and figure, and saves the new balance; a second offer the
 * rest cannot cover changes nothing. The helper returns only once the shop leaves its resting
 * step, so the assertions after it see the tap's result.
 */
package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Taps offer i at the middle of its sprite, just above it, once the shop is at rest.
     */
    private static void tapOffer(Device d, int i) {
        Taps.waitFor(d, () -> StageScript.nextStage == 14 && StageScript.step == 30);
        CardTable.Seat p = StageScript.handSprites[i];
        d.tap((int) (p.x + p.seatWidth * CardTable.UIScale / 2), (int) (p.y - 20));
        Taps.waitFor(d, () -> StageScript.step != 30);
    }

    @Test
    public void buysWhatTheBalanceCoversAndRefusesTheRest() throws Exception {
        Device d = Device.start(Taps.prefs(990));
        int[] state = CardTable.GameState.state;
        Taps.menu(d, 1);
        Taps.waitFor(d, () -> StageScript.nextStage == 14 && StageScript.step == 30);
        CardTable.Deal[] deals = CardTable.Deal.deals;
        int cheapest = 0;
        // The strict comparison keeps the lowest index on a tie.
        for (int i = 1; i < 3; i++)
            if (deals[i].value < deals[cheapest].value)
                cheapest = i;
        int price = deals[cheapest].value;
        assertTrue(price <= 990);
        String figure = MainActivity.prefs.getString("SAVE_PICMAN", null);
        CardTable.Seat seat = CardTable.Dealer.seatA;
        tapOffer(d, cheapest);
        assertEquals(990 - price, state[2]);
        assertNotEquals(seat, CardTable.Dealer.seatA);
        assertNotEquals(figure, MainActivity.prefs.getString("SAVE_PICMAN", null));
        // The save keeps the layout Taps.prefs writes, so a price of 500 must leave it starting
        // "1,1,490,".
        assertTrue(MainActivity.prefs.getString("SAVE_STATE", "").startsWith("1,1," + (990 - price) + ","));
        // Every price is at least 500, more than what is left.
        seat = CardTable.Dealer.seatA;
        // Any offer but the cheapest; for a cheapest of 2 this wraps to offer 0.
        tapOffer(d, (cheapest + 1) % 3);
        assertEquals(990 - price, state[2]);
        assertSame(seat, CardTable.Dealer.seatA);
    }
}
