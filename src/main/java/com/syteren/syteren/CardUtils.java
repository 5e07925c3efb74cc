/*
 * Static helpers over one shared int[] game table: slots 0..51 hold a value per card (a char code
 * such as 'A'..'D' or a number), where card index i has suit i / 13 and rank i % 13. Slots from 52
 * list deck card indices, and slots 104..115 hold counts and flags. setupTable marks cards, and
 * dealCards numbers and shuffles them, then calls updateStats, which refreshes the counts that the
 * getters, countByOwner and findCardsByOwner read. chooseBestMove is a recursive search over a
 * different array of two counters followed by card codes; rankSlots, pairCandidates and the static
 * ints are scratch shared between calls.
 */
package com.syteren.syteren;

import java.util.Random;

public class CardUtils
{
	public static int unknownCard = 299;
	public static final Random random = new Random();
	private static int trumpSuit;
	private static int pairCount;
	private static int attackLimit;
	private static final int rankSlots[] = new int[12];
	private static final int pairCandidates[] = new int[16 * 12];

	public static void setupTable(int[] table, int playerCount, int playerCards, int deckSize) {
		for(int i = 0; i < 52; i++) {
			// Ranks 0..3 of each suit become 'C' in a 52-card deck and 'D' otherwise; updateStats
			// and dealCards skip 'D' cards entirely.
			if(i % 13 < 4) table[i] = deckSize == 52 ? (int)'C' : (int)'D';
		}

		// The low 16 bits hold playerCount, the high 16 bits playerCards.
		table[114] = (playerCount) | (playerCards << 16);
	}

	public static void setAttacker(int[] table, int side) {
		table[111] = side;
		table[112] = side;
	}

	public static int getCardsInGame(int[] table) {
		return table[109];
	}

	public static int getAttacker(int[] table) {
		return table[111];
	}

	public static int getMover(int[] table) {
		return table[112];
	}

	public static int getDeckCount(int[] table) {
		return table[104];
	}

	public static int getSecondCount(int[] table) {
		return table[106];
	}

	public static int getDeckCard(int[] table, int idx) {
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

	/**
	 * Moves each row up one; the last row is left in place, so the last two slots then share one
	 * array.
	 */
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
	 * With no trump, 'B' becomes the attacker.
	 */
	public static String chooseFirstAttacker(int[] stats) {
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

		int attacker = 'B';
		if(idx != -1) {
			attacker = stats[idx];
		}

		stats[111] = attacker;
		stats[112] = attacker;
		if(idx != -1) BotPlayer.knownCards[idx] = true;

		return (idx == -1 ? "Ни у кого нет козыря!#cЯ сдавал карты!" : "У меня " + CardTable.Dealer.cardName(idx, true, 0)) + "#cМой ход!";
	}

	public static void dealCards(int[] tableCards) {
		// Every non-'D' card, 'C' included, gets a distinct number from 12 upward; with all 52 in
		// play they are 12..63.
		int c = 12;
		for(int j = 0; j < 52; j++) {
			if(tableCards[j] != (int)'D') tableCards[j] = c++;
		}

		int[] cardsPerSuit = new int[8];

		while(true) {
			// Five passes, each swapping every in-play card with a random in-play card; 'D' slots
			// never move.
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

				boolean found = false;

				for(int i = 0; i < 52; i++) {
					if(tableCards[i] == (int)'D') continue;

					int block = -1;

					// Block 0 is the six highest numbers and block 1 the six below them; the
					// counter is block * 4 + suit. If either block holds more than four cards of
					// one suit, the whole shuffle repeats.
					if(tableCards[i] >= c - 6 && tableCards[i] < c) {
						block = 0;
					}

					if(tableCards[i] >= c - 12 && tableCards[i] < c - 6) {
						block = 1;
					}

					if(block != -1) {
						int counter = block * 4 + (i / 13);
						cardsPerSuit[counter]++;

						if(cardsPerSuit[counter] > 4) {
							found = true;
							break;
						}
					}
				}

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

	private static void updateStats(int[] a) {
		int inGame = 0, deckCount = 0;

		int countB = 0, countA = 0, tableCount = 0, attackCount = 0;
		final int[] deckValues = new int[52];
		for(int i = 0; i < 52; i++) {
			if(a[i] == (int)'D') continue;
			else inGame++;

			if(a[i] == (int)'C' || a[i] == (int)'D')
				continue;

			if(a[i] == (int)'A') countA++;
			if(a[i] == (int)'B') countB++;
			// Values 0..11 count as on the table, and even ones as attacks; 12..63 are deck
			// numbers, a range that excludes the char codes from 'A' (65) upward.
			if(a[i] < 12) {
				tableCount++;
				if(a[i] % 2 == 0) attackCount++;
			}
			if(a[i] > 11 && a[i] < 64) {
				a[52 + deckCount] = i;
				deckValues[deckCount] = a[i];
				deckCount++;
			}
		}

		while(true) {
			boolean b = true;

			for(int i = 0; i < deckCount - 1; i++) {
				if(deckValues[i] > deckValues[i + 1]) {
					int t = deckValues[i];
					deckValues[i] = deckValues[i + 1];
					deckValues[i + 1] = t;

					t = a[52 + i];
					a[52 + i] = a[52 + i + 1];
					a[52 + i + 1] = t;

					b = false;
				}
			}

			if(b) break;
		}

		a[104] = deckCount;
		a[105] = countA;
		a[106] = countB;
		a[107] = tableCount;
		a[108] = attackCount;
		a[109] = inGame; // количество карт
		// The trump suit is the suit of the deck card with the lowest number.
		a[110] = a[52] / 13;
	}

	// Возвращает -1 для неизвестного значения owner.
	public static int countByOwner(int[] a, int owner) {
		if(owner == (int)'A') return a[105];
		if(owner == (int)'B') return a[106];
		if(owner == 0) return a[107];

		return -1;
	}

	public static int[] findUnpairedCards(int[] tableCards) {
		for(int i = 0; i < 12; i++) rankSlots[i] = -1;

		for(int i = 0; i < 52; i++) {
			// rankSlots maps a table value 0..11 to its card index; values pair up as (0,1), (2,3)
			// and so on.
			if(tableCards[i] < 12 && tableCards[i] > -1) rankSlots[tableCards[i]] = i;
		}

		pairCount = 0;
		for(int i = 0; i < 12; i += 2) {
			// An even value without its odd partner is collected; e.g. values 0, 1 and 2 in play
			// give just the card holding 2. The method returns null when there is none.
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
	 * Sized from counts updateStats stored, so they must be current. Owner 0 means values 0..11,
	 * sorted by value.
	 */
	public static int[] findCardsByOwner(int[] stats, int owner) {
		int size = -1;

		if(owner == 0) size = stats[107];
		if(owner == (int)'A') size = stats[105];
		if(owner == (int)'B') size = stats[106];
		if(size < 1) return null;

		int[] records = new int[size];
		int j = 0;

		for(int i = 0; i < 52; i++) {
			if((stats[i] == owner) || (owner == 0 && stats[i] > -1 && stats[i] < 12)) {
				records[j] = i;
				j++;
			}
		}

		if(owner == 0) {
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
			// Counts unordered pairs of eligible, filtered cards of equal rank; three such cards
			// of one rank give 3.
			if(((stats[i] == (int)'A' || stats[i] == (int)'B') || stats[i] <= 11) && filter[i]) {
				int t = i % 13;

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
		// The native log is length-prefixed records: [2, 5, 6, 1, 9] becomes rows {5, 6} and {9},
		// and log must have a row for each.
		int[] a = CardTable.nativeBridge.nat_get_main_log();

		if(a == null) return;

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

		if(depth == 0) {
			trumpSuit = getTrumpSuit(CardTable.cardState);
			// Layout: [0] and [1] are counters, slots 2 up to attackLimit hold one side's cards,
			// and the rest hold the other side's.
			attackLimit = tableCards[0] + 2;
		}

		for(int m = 0; m < moves.length; m++) {
			int move = moves[m];

			// The attacking card sits in the low 16 bits and the beating card in the high 16.
			int a = 0xFFFF & move, b = move >>> 16;
			int[] newState = tableCards.clone();
			for(int i = 2; i < newState.length; i++) {
				if(newState[i] == a) newState[i] = -1;
				if(newState[i] == b) newState[i] = -1;
			}
			newState[0]--;
			newState[1]--;

			int[] next = null;

			// Replies are listed only while both counters stay positive: same suit with a higher
			// rank, or a trump against a non-trump.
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

				if(pairCount > 0) {
					next = new int[pairCount];
					// Copied out before recursing, because the deeper call overwrites
					// pairCandidates and pairCount.
					for(int i = 0; i < pairCount; i++) next[i] = pairCandidates[i];
				}
			}

			// Recursion stops once depth exceeds 4 or no reply exists, and the leaf is then
			// scored.
			if(next != null && depth <= 4) {
				tscore = chooseBestMove(newState, next, depth + 1);
			} else {
				tscore = 0;

				for(int i = 2; i < attackLimit; i++) {
					if(newState[i] > -1) {
						// The leaf score sums the first side's remaining ranks, with trumps adding
						// 39, scales it by 100 over newState[0], and adds 10000 if newState[1]
						// reached 0; e.g. ranks 5 and trump 2 with newState[0] = 2 give (5 + 41) *
						// 100 / 2 = 2300.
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
