/*
 * Each test builds a 116-int state, through CardUtils or by hand in table(), and drives the native
 * calls through a MainActivity set as CardTable.nativeBridge. nat_do_move returns 68 while play
 * goes on and -1 for a rejected move, which leaves the array untouched. Indices read: 52 trump
 * card, 104 cards left in the deck, 105 and 106 the hand sizes of 'A' and 'B', 109 deck size, 110
 * trump suit, 111 attacker, 112 side to move.
 */
package com.syteren.syteren;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules, the move log and the bot search of the native library, driven on cardState. */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
    // card = suit * 13 + rank, suits буби, черви, крести, пики, rank 4 = six .. 12 = ace
    private static final int D6 = 4, D7 = 5, H6 = 17, H9 = 20, H10 = 21, HJ = 22, HQ = 23, HA = 25;
    private static final int C6 = 30, C7 = 31, C9 = 33, S8 = 45, SK = 50;
    /**
     * A move holds the card in the low 16 bits and its target in the high 16: 53 for a card played
     * onto the table, 54 for a transfer, or the attacked card it covers.
     */
    private static final int TAKE = 54 | 53 << 16, DONE = 55 | 53 << 16;
    /**
     * Pairs of rule flags and deck size: 36 cards, 36 with transfers (0x100), and 52 cards.
     */
    private static final int[][] VARIANTS = {{0, 36}, {0x100, 36}, {0, 52}};

    private MainActivity nat;
    /**
     * Fixed seed, so the random games and positions repeat from run to run.
     */
    private final Random random = new Random(7);

    @Before
    public void setUp() {
        // Only built, so onCreate does not run; the object serves as the native bridge.
        nat = Robolectric.buildActivity(MainActivity.class).get();
        CardTable.nativeBridge = nat;
        assertNotNull(nat.native_init());
    }

    private static int play(int card) {
        return card | 53 << 16;
    }

    private static int cover(int card, int attack) {
        return card | attack << 16;
    }

    private static int transfer(int card) {
        return card | 54 << 16;
    }

    /** A 36-card table where the cards of neither hand nor the deck are gone; the deck is listed bottom first. */
    private static int[] table(int flags, int attacker, int[] a, int[] b, int... deck) {
        int[] s = new int[116];
        CardUtils.setupTable(s, 2 | flags, 6, 36);
        // Every card setupTable left other than 'D' becomes 'C' before the hands and the deck are
        // placed.
        for (int i = 0; i < 52; i++) {
            if (s[i] != 'D') s[i] = 'C';
        }
        for (int c : a) s[c] = 'A';
        for (int c : b) s[c] = 'B';
        // Deck positions count up from 12 at the bottom, so deck[0] gets 12 and is the trump card
        // stored at 52.
        for (int i = 0; i < deck.length; i++) s[deck[i]] = 12 + i;
        s[52] = deck[0];
        s[111] = attacker;
        s[112] = attacker;
        return s;
    }

    private int[] dealt(int flags, int deckSize) {
        int[] s = new int[116];
        CardUtils.setupTable(s, 2 | flags, 6, deckSize);
        CardUtils.dealCards(s);
        s[111] = s[112] = random.nextBoolean() ? 'A' : 'B';
        return s;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) return true;
        }
        return false;
    }

    @Test
    public void dealGivesBothSidesTheTopCardsAndLogsBothDraws() {
        int[] s = CardTable.cardState;
        CardUtils.setupTable(s, 2, 6, 36);
        CardUtils.dealCards(s);

        // 36 cards less the twelve dealt leave 24 in the deck and six in each hand.
        assertEquals(24, s[104]);
        assertEquals(6, s[105]);
        assertEquals(6, s[106]);
        assertEquals(36, s[109]);
        assertEquals(s[52] / 13, s[110]);
        // the twelve top values 36..47 left the deck; the bottom one is the trump card
        for (int i = 0; i < 52; i++) assertTrue(s[i] < 36 || s[i] >= 65);
        assertEquals(12, s[s[52]]);
        CardUtils.loadLog(CardTable.moveLog);
        // Each draw record ends with the cards left in the deck: 36 - 6 = 30, then 30 - 6 = 24.
        assertArrayEquals(new int[]{66, 1, 6, 30}, CardTable.moveLog[0]);
        assertArrayEquals(new int[]{65, 1, 6, 24}, CardTable.moveLog[1]);
        assertNull(CardTable.moveLog[2]);
        CardUtils.clearLog(CardTable.moveLog);
        assertNull(nat.nat_get_main_log());
    }

    @Test
    public void throwInTakeAndRefillInBothDeckEndRules() {
        // 0x200 turns on the rule for sharing out the last deck cards; the round before the draw
        // runs the same under both.
        for (int split : new int[]{0, 0x200}) {
            int[] s = table(split, 'A', new int[]{D6, H6, C7, C9}, new int[]{D7, SK}, S8, H9, H10, HJ, HQ);
            assertArrayEquals(new int[]{play(D6), play(H6), play(C7), play(C9)}, nat.nat_get_mass_hodov(s));
            nat.nat_reset_main_log();
            int[] before = s.clone();
            // DONE before any lead, and a card A does not hold, are both rejected with the state
            // and the empty log unchanged.
            assertEquals(-1, nat.nat_do_move(s, DONE));
            assertEquals(-1, nat.nat_do_move(s, play(D7)));
            assertArrayEquals(before, s);
            assertNull(nat.nat_get_main_log());

            assertEquals(68, nat.nat_do_move(s, play(D6)));
            // A play record: length 6, then 68, the side, the card, a slot, the cards left in hand
            // (4 - 1 = 3) and -1 for no covered card.
            assertArrayEquals(new int[]{6, 68, 65, D6, 0, 3, -1}, nat.nat_get_main_log());
            assertEquals(66, s[112]);
            assertEquals(3, s[105]);
            assertArrayEquals(new int[]{cover(D7, D6), cover(SK, D6), TAKE}, nat.nat_get_mass_hodov(s));
            assertEquals(68, nat.nat_do_move(s, cover(D7, D6)));
            // A cover record names the beaten card, D6, in its last field; B has one card left.
            assertArrayEquals(new int[]{6, 68, 66, D7, 1, 1, D6}, nat.nat_get_main_log());
            // any rank on the table may be thrown in, the nine may not
            assertArrayEquals(new int[]{play(H6), play(C7), DONE}, nat.nat_get_mass_hodov(s));
            assertEquals(68, nat.nat_do_move(s, play(H6)));
            assertArrayEquals(new int[]{cover(SK, H6), TAKE}, nat.nat_get_mass_hodov(s));
            // TAKE writes no record; it sets s[113] and gives the move back to A, who may still
            // throw in.
            assertEquals(68, nat.nat_do_move(s, TAKE));
            assertNull(nat.nat_get_main_log());
            assertEquals(1, s[113]);
            assertEquals(65, s[112]);
            // one card left to the taker and one uncovered: nothing more may come
            assertArrayEquals(new int[]{DONE}, nat.nat_get_mass_hodov(s));
            assertEquals(-1, nat.nat_do_move(s, play(C7)));

            // the taker gets the table, then the attacker draws first
            assertEquals(68, nat.nat_do_move(s, DONE));
            // Each draw record is 4, the side, 1, cards drawn, cards left: of the five deck cards
            // A draws 4 and B 1 without the split, A 3 and B 2 with it.
            int[] draws = split == 0 ? new int[]{4, 65, 1, 4, 1, 4, 66, 1, 1, 0} : new int[]{4, 65, 1, 3, 2, 4, 66, 1, 2, 0};
            int[] log = nat.nat_get_main_log();
            assertArrayEquals(new int[]{4, 66, 0, 3, 5}, Arrays.copyOf(log, 5));
            assertArrayEquals(draws, Arrays.copyOfRange(log, 5, log.length));
            assertEquals(split == 0 ? 'B' : 'A', s[S8]);
            assertEquals(66, s[D6]);
            // The taker loses the lead, so A attacks and moves, the take flag and deck count are
            // 0, and the trump stays S8 with suit 3 (45 / 13).
            assertEquals(65, s[111]);
            assertEquals(65, s[112]);
            assertEquals(0, s[113]);
            assertEquals(0, s[104]);
            assertEquals(S8, s[52]);
            assertEquals(3, s[110]);
        }
    }

    @Test
    public void transferOnlyWhenTheRulesAllowIt() {
        for (int flags : new int[]{0, 0x100}) {
            // A leads D6; B holds C6 of the same rank, which only 0x100 lets B pass on.
            int[] s = table(flags, 'A', new int[]{D6, C9, HA}, new int[]{D7, C6}, S8, H9, H10);
            assertEquals(68, nat.nat_do_move(s, play(D6)));
            if (flags == 0) {
                assertArrayEquals(new int[]{cover(D7, D6), TAKE}, nat.nat_get_mass_hodov(s));
                assertEquals(-1, nat.nat_do_move(s, transfer(C6)));
                // beaten: the cards are discarded, the attacker refills and the defender attacks
                assertEquals(68, nat.nat_do_move(s, cover(D7, D6)));
                assertArrayEquals(new int[]{DONE}, nat.nat_get_mass_hodov(s));
                assertEquals(68, nat.nat_do_move(s, DONE));
                // A discard record (2, 67, 2), then A's draw of all three deck cards leaving 0; D6
                // and D7 end as 67 and B attacks.
                assertArrayEquals(new int[]{2, 67, 2, 4, 65, 1, 3, 0}, nat.nat_get_main_log());
                assertEquals(67, s[D6]);
                assertEquals(67, s[D7]);
                assertEquals(66, s[111]);
                assertEquals(66, s[112]);
            } else {
                assertArrayEquals(new int[]{cover(D7, D6), transfer(C6), TAKE}, nat.nat_get_mass_hodov(s));
                // After the transfer B is the attacker and A must answer C6, which only C9 beats.
                assertEquals(68, nat.nat_do_move(s, transfer(C6)));
                assertArrayEquals(new int[]{6, 68, 66, C6, 2, 1, -1}, nat.nat_get_main_log());
                assertEquals(66, s[111]);
                assertEquals(65, s[112]);
                assertArrayEquals(new int[]{cover(C9, C6), TAKE}, nat.nat_get_mass_hodov(s));
            }
        }
    }

    @Test
    public void randomGamesEndInEveryVariantAndRule() {
        int[] outcomes = new int[3];
        for (int[] v : VARIANTS) {
            for (int split : new int[]{0, 0x200}) {
                // Twenty games for each of the six pairs of variant and rule.
                for (int g = 0; g < 20; g++) {
                    int[] s = dealt(v[0] | split, v[1]);
                    int trump = s[52], r = 68, n = 0;
                    while (r == 68) {
                        int[] moves = nat.nat_get_mass_hodov(s);
                        assertNotNull(moves);
                        for (int m : moves) {
                            // A move aimed at 54 with a real card is a transfer, allowed only
                            // under 0x100; TAKE has 54 in its low half and passes.
                            assertTrue((m >>> 16) != 54 || (m & 0xFFFF) > 51 || v[0] == 0x100);
                        }
                        r = nat.nat_do_move(s, moves[random.nextInt(moves.length)]);
                        assertTrue(++n < 400);
                        int a = 0, b = 0;
                        // After each move the hand sizes at 105 and 106 must match the counts of
                        // 'A' and 'B' marks.
                        for (int i = 0; i < 52; i++) {
                            assertTrue(s[i] >= 0);
                            if (s[i] == 'A') a++;
                            if (s[i] == 'B') b++;
                        }
                        assertEquals(a, s[105]);
                        assertEquals(b, s[106]);
                        assertEquals(trump, s[52]);
                        // play records have 6 ints, the others at most 4, and there are at most 3
                        int[] log = nat.nat_get_main_log();
                        // Records are length-prefixed, so i steps by log[i] + 1.
                        for (int i = 0, k = 0; log != null && i < log.length; i += log[i] + 1, k++) {
                            assertTrue(k < 3);
                            assertEquals(log[i + 1] == 68, log[i] == 6);
                            assertTrue(log[i] <= 6);
                        }
                    }
                    // The low half holds the outcome and the high half a multiplier of at most 2;
                    // afterwards no moves remain and 112 holds 68.
                    int w = r & 0xFFFF;
                    assertTrue(w == 65 || w == 66 || w == 69);
                    assertTrue(r >>> 16 <= 2);
                    assertNull(nat.nat_get_mass_hodov(s));
                    assertEquals(68, s[112]);
                    outcomes[w == 69 ? 2 : w - 65]++;
                }
            }
        }
        assertTrue(outcomes[0] > 0 && outcomes[1] > 0);
    }

    @Test
    public void botPlaysALegalMoveThatHiddenCardsDoNotChange() {
        for (int[] v : VARIANTS) {
            int[] s = dealt(v[0], v[1]);
            for (int n = 5 + random.nextInt(30); n > 0; n--) {
                int[] moves = nat.nat_get_mass_hodov(s);
                if (nat.nat_do_move(s, moves[random.nextInt(moves.length)]) != 68) s = dealt(v[0], v[1]);
            }
            // 'A' + 'B' is 131, so o is the other side: 65 gives 66, 66 gives 65.
            int p = s[112], o = 131 - p;
            boolean[] known = new boolean[52];
            // The bot sees its own hand, entries below 12, every third card of the other hand, and
            // the trump card.
            for (int i = 0; i < 52; i++) known[i] = s[i] == p || s[i] < 12 || (s[i] == o && i % 3 == 0);
            known[s[52]] = true;
            int[] weights = BotPlayer.cardValues[s[109] == 36 ? 0 : 1][s[110]];
            int[] before = s.clone();
            int[] hod = nat.nat_get_bot_hod(s, 14, weights, 11, known);
            // The search must leave the state as it was and return at least three ints, the second
            // a legal move.
            assertArrayEquals(before, s);
            assertTrue(hod.length >= 3);
            assertTrue(contains(nat.nat_get_mass_hodov(s), hod[1]));

            // deal the deck (but the trump card) and the other side's unflagged cards anew
            int[] hidden = new int[52];
            int h = 0;
            for (int i = 0; i < 52; i++) {
                if ((s[i] >= 12 && s[i] < 64 && i != s[52]) || (s[i] == o && !known[i])) hidden[h++] = i;
            }
            int[] values = new int[h];
            for (int i = 0; i < h; i++) values[i] = s[hidden[i]];
            // Fisher–Yates shuffle of the hidden values among the hidden cards, then the bot must
            // answer the same.
            for (int i = h - 1; i > 0; i--) {
                int j = random.nextInt(i + 1), t = values[i];
                values[i] = values[j];
                values[j] = t;
            }
            for (int i = 0; i < h; i++) s[hidden[i]] = values[i];
            assertArrayEquals(hod, nat.nat_get_bot_hod(s, 14, weights, 11, known));
        }
    }
}
