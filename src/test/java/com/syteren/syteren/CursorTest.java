package com.syteren.syteren;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The figures with the game's data as CardTable.init loads it, without the render loop: the
 * tests play the part of the loop where one is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorTest {
    @Before
    public void setUp() {
        // Each test has its own activity and preferences; the game's static data is loaded once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        if (CardTable.Dealer.seatA == null)
            CardTable.init(activity);
        else
            CardTable.GameState.loadSave();
    }

    /** The first piece of the given kind that the shop sells. */
    private static Cursor.Piece sold(int kind) {
        for (int id : Cursor.dealPieces)
            if (Cursor.pieces[id].kind == kind)
                return Cursor.pieces[id];
        throw new AssertionError("no kind " + kind);
    }

    /** What the shop does with a bought offer: a new player's figure dressed in it. */
    private static CardTable.Seat dressed(CardTable.Seat seat, CardTable.Deal deal) {
        return new CardTable.Seat(0, deal.applyTo(seat.cursor.model, null),
                deal.applyTo(seat.cursor.outfit, null));
    }

    private static CardTable.Deal offer(Cursor.Piece p) {
        CardTable.Deal deal = new CardTable.Deal();
        deal.card = p;
        deal.refreshFlags();
        return deal;
    }

    @Test
    public void boughtItemsSurviveTheSaveString() {
        // An accessory changes the model, trousers the outfit.
        Cursor.Piece hat = sold(7), trousers = sold(0);
        CardTable.Seat seat = dressed(dressed(CardTable.Dealer.seatA, offer(hat)), offer(trousers));
        CardTable.Dealer.seatA = seat;
        CardTable.GameState.saveSeat();
        CardTable.Dealer.seatA = null;
        CardTable.GameState.loadSave();

        Cursor c = CardTable.Dealer.seatA.cursor;
        assertSame(hat, c.parts[6]);
        assertSame(trousers, c.parts[0]);
        assertNotSame(Cursor.models[1], c.model);
        assertEquals(seat.cursor.toString(), c.toString());
        // The model it was copied from still has no accessory.
        assertNull(Cursor.models[1].parts[6]);

        // A save that does not read gives the player's figure as it starts.
        MainActivity.prefs.edit().putString("SAVE_PICMAN", c.toString().replace(",", ";")).commit();
        CardTable.GameState.loadSave();
        assertSame(Cursor.models[1], CardTable.Dealer.seatA.cursor.model);
        assertNull(CardTable.Dealer.seatA.cursor.parts[6]);
    }

    @Test
    public void anAnimationShowsItsFramesRunsItsActionsAndEnds() {
        CardTable.Seat seat = CardTable.Dealer.seatA;
        Cursor c = seat.cursor;
        // The arms hang, as markLost leaves them.
        CardTable.Dealer.setMarker(seat, false, 3, 3);
        c.redraw();
        Bitmap lost = c.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        int[] frame = {0};
        int[] at = {-1};
        boolean[] shown = {false};
        int[] finished = {0};
        int used = Cursor.index;

        // The card-play gesture, as Dealer.startCard starts it.
        Cursor.AnimationTask task = (Cursor.AnimationTask) CardTable.Dealer.newAction(seat,
                CardTable.layout, 1, true, true);
        assertTrue(task.isRunning());
        assertEquals(used + 1, Cursor.index);
        // The card is played on frame 1, with the hand at the table.
        task.onFrame(1, () -> {
            at[0] = frame[0];
            c.redraw();
            shown[0] = !c.bitmap.sameAs(lost);
        });
        task.finishAction = () -> finished[0]++;
        assertFalse(CardTable.isOpen(seat, new int[]{3}));

        // The render loop runs the task's action once a period.
        for (frame[0] = 0; task.isRunning(); frame[0]++)
            task.action.run();
        // Four frames, then one more period with the last one shown.
        assertEquals(5, frame[0]);
        assertEquals(1, at[0]);
        assertTrue(shown[0]);
        assertEquals(1, finished[0]);
        assertEquals(used, Cursor.index);
        assertTrue(CardTable.isOpen(seat, new int[]{3}));
        // The arms are let go, back to the pose asked for while they were held.
        c.redraw();
        assertTrue(c.bitmap.sameAs(lost));
    }

    @Test
    public void anAnimationNotShownLeavesTheFigureAlone() {
        CardTable.Seat seat = CardTable.Dealer.seatA;
        Cursor c = seat.cursor;
        c.redraw();
        Bitmap rest = c.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Cursor.AnimationTask task = (Cursor.AnimationTask) CardTable.Dealer.newAction(seat,
                Cursor.findAnimation("JUMP+HANDS"), 1, true, false);
        task.action.run();
        task.action.run();
        c.redraw();
        assertTrue(c.bitmap.sameAs(rest));
        assertEquals(0, c.offsets[0]);
        assertEquals(1, c.activeCount(Cursor.findAnimation("JUMP+HANDS")));
        task.stop(false);
        assertEquals(0, c.activeCount(Cursor.findAnimation("JUMP+HANDS")));
    }

    @Test
    public void theShopsOffersDressTheFigureAndNothingElse() {
        CardTable.Seat seat = CardTable.Dealer.seatA;
        String before = seat.cursor.toString();
        CardTable.Deal.deal();
        for (CardTable.Deal deal : CardTable.Deal.deals) {
            Cursor c = dressed(seat, deal).cursor;
            if (deal.card != null)
                assertSame(deal.card, c.parts[deal.card.kind == 0 ? 0 : 6]);
            else
                for (int s = 0; s < 9; s++)
                    if (deal.pack.parts[s] != null)
                        assertSame(deal.pack.parts[s], c.parts[s]);
        }
        assertEquals(before, seat.cursor.toString());
    }
}
