package com.syteren.syteren;

import java.util.Random;

public class CardUtils
{
	public static int gameVersion = 299;
	public static final Random random = new Random();
	private static int trumpSuit;
	private static int pairCount;
	private static int attackLimit;
	private static final int rankSlots[] = new int[12];
	private static final int pairCandidates[] = new int[16 * 12];

	/**
	 * Sets only the first four ranks of each suit: 'C' for a 52-card deck, else 'D'. Slot 114
	 * packs player count low and cards per player in the high 16 bits, e.g. 2 players, 6 cards
	 * gives 393218.
	 */
	public static void setupTable(int[] table, int playerCount, int playerCards, int deckSize) {
		for(int i = 0; i < 52; i++) {
			if(i % 13 < 4) table[i] = deckSize == 52 ? (int)'C' : (int)'D';
		}

		table[114] = (playerCount) | (playerCards << 16);
	}

	public static void setTableCard(int[] table, int topCard) {
		table[111] = topCard;
		table[112] = topCard;
	}

	public static int getHandSize(int[] table) {
		return table[109];
	}

	public static int getTopCard(int[] table) {
		return table[111];
	}

	public static int getBottomCard(int[] table) {
		return table[112];
	}

	public static int getPairCount(int[] table) {
		return table[104];
	}

	public static int getSecondCount(int[] table) {
		return table[106];
	}

	public static int getPairIndex(int[] table, int idx) {
		return table[idx + 52];
	}

	public static int getCard(int[] table, int idx) {
		return table[idx];
	}

	public static int getTrumpSuit(int[] table) {
		return table[110];
	}

	public static boolean isFinished(int[] table) {
		return table[113] == 1;
	}

	public static int indexOfCard(int[] table, int card) {
		for(int i = 0; i < 52; i++) {
			if(table[i] == card) return i;
		}

		return -1;
	}

	public static void shiftRows(int[][] rows) {
		for(int i = 0; i < rows.length - 1; i++) {
			rows[i] = rows[i + 1];
		}
	}

	public static void clearLog(int[][] log) {
		CardTable.nativeBridge.nat_reset_main_log();

		for(int i = 0; i < log.length; i++) {
			log[i] = null;
		}
	}

	/**
	 * Picks the lowest trump held by 'A' or 'B'. Rank starts at 13, so any rank 0..12 beats it.
	 * With no trump, 'B' becomes the top card.
	 */
	public static String makeMove(int[] stats) {
		int suit = getTrumpSuit(stats);

		int idx = -1, rank = 13;
		for(int i = 0; i < 52; i++) {
			if((stats[i] == (int)'A' || stats[i] == (int)'B') && suit == i / 13) {
				if((i % 13) < rank) {
					rank = i % 13;
					idx = i;
				}
			}
		}

		int c = 'B';
		if(idx != -1) {
			c = stats[idx];
		}

		stats[111] = c;
		stats[112] = c;
		if(idx != -1) BotPlayer.usedCards[idx] = true;

		return (idx == -1 ? "Ни у кого нет козыря!#cЯ сдавал карты!" : "У меня " + CardTable.Dealer.cardName(idx, true, 0)) + "#cМой ход!";
	}

	public static void dealCards(int[] tableCards) {
		// Numbers every non-'D' slot from 12 upward, so 36 such slots get 12..47. The shuffle
		// swaps only among those slots.
		int c = 12;
		for(int j = 0; j < 52; j++) {
			if(tableCards[j] != (int)'D') tableCards[j] = c++;
		}

		int[] cardsPerSuit = new int[8];

		while(true) {
			for(int i = 0; i < 5; i++) {
				for(int j = 0; j < 52; j++) {
					if(tableCards[j] == (int)'D') continue;

					int k = 0;

					while(true) {
						k = random.nextInt(52);
						if(tableCards[k] != (int)'D') break;
					}

					int t = tableCards[j];

					tableCards[j] = tableCards[k];
					tableCards[k] = t;
				}
			}


			{
				for(int j = 0; j < cardsPerSuit.length; j++) {
					cardsPerSuit[j] = 0;
				}

				// Reshuffles while any suit holds more than four of the last six values or of the
				// six before them (42..47 and 36..41 above). Each group has its own four suit
				// counters.
				boolean found = false;

				for(int i = 0; i < 52; i++) {
					if(tableCards[i] == (int)'D') continue;

					int t1 = -1;

					if(tableCards[i] >= c - 6 && tableCards[i] < c) {
						t1 = 0;
					}

					if(tableCards[i] >= c - 12 && tableCards[i] < c - 6) {
						t1 = 1;
					}

					if(t1 != -1) {
						int t2 = t1 * 4 + (i / 13);
						cardsPerSuit[t2]++;

						if(cardsPerSuit[t2] > 4) {
							found = true;
							break;
						}
					}
				}

				// This restarts the outer while loop, so the whole shuffle runs again.
				if(found) continue;
			}

			break;
		}

		tableCards[111] = (int)'D';
		tableCards[112] = (int)'D';
		tableCards[113] = 0;
		tableCards[115] = 0;

		updateStats(tableCards);
		CardTable.nativeBridge.take_cards(tableCards, (int)'B');
	}

	/**
	 * Fills 104..110: count of values 12..63, of 'A', of 'B', of values below 12, of even ones
	 * among those, of non-'D' slots, then the trump suit. ASCII letters exceed 63, so markers
	 * never enter the sorted list.
	 */
	private static void updateStats(int[] a) {
		int c = 0, j = 0;

		int s = 0, h = 0, lc = 0, lcc = 0;
		final int[] ca = new int[52];
		for(int i = 0; i < 52; i++) {
			if(a[i] == (int)'D') continue;
			else c++;

			if(a[i] == (int)'C' || a[i] == (int)'D')
				continue;

			if(a[i] == (int)'A') h++;
			if(a[i] == (int)'B') s++;
			if(a[i] < 12) {
				lc++;
				if(a[i] % 2 == 0) lcc++;
			}
			if(a[i] > 11 && a[i] < 64) {
				a[52 + j] = i;
				ca[j] = a[i];
				j++;
			}
		}

		// Slots from 52 list those cards' indices by ascending value. The trump is the suit of the
		// lowest one's slot.
		while(true) {
			boolean b = true;

			for(int i = 0; i < j - 1; i++) {
				if(ca[i] > ca[i + 1]) {
					int t = ca[i];
					ca[i] = ca[i + 1];
					ca[i + 1] = t;

					t = a[52 + i];
					a[52 + i] = a[52 + i + 1];
					a[52 + i + 1] = t;

					b = false;
				}
			}

			if(b) break;
		}

		a[104] = j;
		a[105] = h;
		a[106] = s;
		a[107] = lc;
		a[108] = lcc;
		a[109] = c; // количество карт
		a[110] = a[52] / 13;
	}

	// Возвращает -1 для неизвестного значения suit.
	public static int countBySuit(int[] a, int suit) {
		if(suit == (int)'A') return a[105];
		if(suit == (int)'B') return a[106];
		if(suit == 0) return a[107];

		return -1;
	}

	/**
	 * Returns slots of even values 0..10 whose odd partner is absent. A later slot wins for a
	 * repeated value. Returns null rather than an empty array.
	 */
	public static int[] findUnpairedCards(int[] tableCards) {
		for(int i = 0; i < 12; i++) rankSlots[i] = -1;

		for(int i = 0; i < 52; i++) {
			if(tableCards[i] < 12 && tableCards[i] > -1) rankSlots[tableCards[i]] = i;
		}

		pairCount = 0;
		for(int i = 0; i < 12; i += 2) {
			if(rankSlots[i] > -1 && rankSlots[i + 1] == -1) pairCandidates[pairCount++] = rankSlots[i];
		}

		int[] a = null;
		if(pairCount > 0) {
			a = new int[pairCount];
			for(int i = 0; i < pairCount; i++) {
				a[i] = pairCandidates[i];
			}
		}
		return a;
	}

	/**
	 * Sized from counts updateStats stored, so they must be current. Suit 0 means values 0..11,
	 * sorted by value.
	 */
	public static int[] findCardsOfSuit(int[] stats, int suit) {
		int size = -1;

		if(suit == 0) size = stats[107];
		if(suit == (int)'A') size = stats[105];
		if(suit == (int)'B') size = stats[106];
		if(size < 1) return null;

		int[] records = new int[size];
		int j = 0;

		for(int i = 0; i < 52; i++) {
			if((stats[i] == suit) || (suit == 0 && stats[i] > -1 && stats[i] < 12)) {
				records[j] = i;
				j++;
			}
		}

		if(suit == 0) {
			// Bubble sort
			while(true) {
				boolean f = true;
				for(int i = 0; i < records.length - 1; i++) {
					if(stats[records[i]] > stats[records[i + 1]]) {
						int t = records[i];
						records[i] = records[i + 1];
						records[i + 1] = t;

						f = false;
					}
				}

				if(f) break;
			}
		}

		return records;
	}

	public static int countMatchingPairs(int[] stats, boolean[] filter) {
		int c = 0;

		for(int i = 0; i < 52; i++) {
			if(((stats[i] == (int)'A' || stats[i] == (int)'B') || stats[i] <= 11) && filter[i]) {
				int t = i % 13;

				// Counts unordered pairs of one rank: three such slots give 3.
				for(int j = i + 1; j < 52; j++) {
					if(((stats[j] == (int)'A' || stats[j] == (int)'B') || stats[j] <= 11) && filter[j]) {
						if(j % 13 == t) c++;
					}
				}
			}
		}

		return c;
	}

	public static void loadLog(int[][] log) {
		int[] a = CardTable.nativeBridge.nat_get_main_log();

		if(a == null) return;

		// The native log is length-prefixed records: {2, 7, 8, 1, 5} yields {7, 8} and {5}.
		int idx = 0, i = 0;
		do {
			int len = a[idx];
			int[] tmp = new int[len];

			for(int j = 0; j < len; j++) {
				tmp[j] = a[idx + j + 1];
			}

			log[i++] = tmp;

			idx += len + 1;
		} while(idx < a.length);
	}

	// Предсказатель хода: перебор вариантов с оценкой позиции.
	// При depth == 0 козырь берётся из CardTable.cardState и возвращается индекс лучшего хода, иначе — его оценка.
	public static int chooseBestMove(int[] tableCards, int[] moves, int depth) {
		int idx = -1, score = Integer.MIN_VALUE, tscore;

		// trumpSuit and attackLimit are static, set only at the root and read by deeper calls.
		if(depth == 0) {
			trumpSuit = getTrumpSuit(CardTable.cardState);
			attackLimit = tableCards[0] + 2;
		}

		for(int m = 0; m < moves.length; m++) {
			int move = moves[m];

			// Both cards are removed by value, and each side's count in slots 0 and 1 drops by
			// one.
			int a = 0xFFFF & move, b = move >>> 16;
			int[] newState = tableCards.clone();
			for(int i = 2; i < newState.length; i++) {
				if(newState[i] == a) newState[i] = -1;
				if(newState[i] == b) newState[i] = -1;
			}
			newState[0]--;
			newState[1]--;

			int[] next = null;

			if(newState[0] > 0 && newState[1] > 0) {
				pairCount = 0;

				for(int i = 2; i < attackLimit; i++) {
					if(newState[i] <= -1) continue;

					int atk = newState[i], atkPower = atk % 13, atkSuit = atk / 13;

					for(int j = attackLimit; j < newState.length; j++) {
						if(newState[j] <= -1) continue;

						int def = newState[j], defPower = def % 13, defSuit = def / 13;

						if((atkSuit == defSuit && atkPower > defPower) || (atkSuit == trumpSuit && defSuit != trumpSuit)) {
							pairCandidates[pairCount] = atk | (def << 16);
							pairCount++;
						}
					}
				}

				// Copied out before recursing, since the nested call overwrites pairCandidates and
				// pairCount.
				if(pairCount > 0) {
					next = new int[pairCount];
					for(int i = 0; i < pairCount; i++) next[i] = pairCandidates[i];
				}
			}

			// Search stops after depth 5, and every level maximises.
			if(next != null && depth <= 4) {
				tscore = chooseBestMove(newState, next, depth + 1);
			} else {
				// Leaf: ranks left on the first side, plus 39 per trump, times 100 over its count,
				// plus 10000 if the other side is empty. Ranks 3 and trump 5, count 2: (3 + 5 +
				// 39) * 100 / 2 = 2350.
				tscore = 0;

				for(int i = 2; i < attackLimit; i++) {
					if(newState[i] > -1) {
						tscore += newState[i] % 13 + (newState[i] / 13 == trumpSuit ? 52 - 13 : 0);
					}
				}

				if(tscore != 0) {
					tscore = tscore * 100 / newState[0];
				}

				tscore += newState[1] < 1 ? 10000 : 0;
			}

			if(tscore > score) {
				score = tscore;
				idx = m;
			}
		}

		return depth == 0 ? idx : score;
	}
}
