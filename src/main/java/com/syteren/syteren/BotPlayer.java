/*
 * Picks moves for the computer player and builds its chat lines. chooseMove stores the state, the
 * allowed moves, a search depth and per-card weights in static fields, then starts botTask on a
 * new thread. botTask calls the native search, retries at smaller depths while the result is null
 * or very low, and writes the move to CardTable.chosenMove. With one allowed move or strength 0,
 * the move is set at once and no thread starts. setLevel fixes the strength and how many hand
 * cards go into knownCards, which the search, the weight average and nextMessage all read.
 * BotMemory keeps the last five plays, each with the search made before it, and recordPlay shifts
 * that history and fills the message slots.
 */
package com.syteren.syteren;

public class BotPlayer {

    /**
     * Depth passed to the native search. chooseMove derives it from strength, and botTask lowers
     * it after each attempt.
     */
    private static int searchDepth;
    /**
     * Holds the same array that chooseMove received, not a copy, and botTask reads it on its own
     * thread.
     */
    private static int[] currentState;
    /**
     * Moves allowed this turn. botTask plays the first one when its last search attempt returns
     * null.
     */
    private static int[] allowedMoves;
    /**
     * Depth taken from strengthLevels by setLevel. At 0, chooseMove picks a random move, and
     * BotMemory gates several remarks on this value.
     */
    private static int strength;
    /**
     * Value from trumpLevels, 0 to 3, which markKnownCards reads to decide which hand cards to
     * mark.
     */
    private static int trumpLevel;
    /**
     * Rounded average weight of the cards that are neither excluded nor known. While
     * useHandWeights is false, it is the value from totalValues instead.
     */
    private static int averageWeight;
    /**
     * Weights indexed by card 0 to 51 and passed to the search. When useHandWeights is set, it is
     * a copy adjusted each turn; otherwise it is a shared row of cardValues.
     */
    private static int[] cardWeights;
    /**
     * Set only by setLevel and never cleared, so after the first setLevel every chooseMove builds
     * adjusted weights.
     */
    private static boolean useHandWeights;
    /**
     * One flag per card index. Marked cards are left out of the weight average and passed to the
     * search, and card hints in nextMessage appear only for marked cards. Marks stay until
     * clearKnown.
     */
    public static boolean[] knownCards = new boolean[52];
    /**
     * Indexed [table][trump][card]. chooseMove uses table 0 when cardState[109] is 36 and table 1
     * otherwise.
     */
    public static final int[][][] cardValues = new int[2][4][52];
    public static final int[] totalValues = new int[2];
    /**
     * Flat (branching limit, depth cap) pairs that chooseMove reads two at a time.
     */
    private static final int[] thresholdPairs = {44,4, 40,5, 36,6, 32,7, 28,8, 24,9, 20,10, 16,11, 12,12, 10,13};
    /**
     * Search strength for each level slot. Slots run from 0 to 8, matching the nine entries here
     * and in trumpLevels.
     */
    private static final int[] strengthLevels = {0, 2, 4, 6, 7, 9, 10, 12, 14};
    private static final int[] trumpLevels = {0, 0, 1, 1, 2, 2, 3, 3, 3};
    /**
     * Upper bounds for moods 0 to 4 in recordPlay. The last bound catches every remaining score.
     */
    private static final int[] scoreThresholds = {-800, -400, 400, 800, Integer.MAX_VALUE};
    /**
     * Shared by every chooseMove call, which wraps it in a new Thread each time.
     */
    private static final Runnable botTask;

    static {
        totalValues[0] = 0;
        totalValues[1] = 0;
        // A card index is suit * 13 + rank. The trump index picks which suit gets the bonus: 27 in
        // the short table, 39 in the full one. The short table gives ranks 0 to 3 no weight and
        // rank - 4 above that.
        for (int card = 0; card < cardValues[0][0].length; card++) {
            for (int trump = 0; trump < 4; trump++) {
                int rank = card % 13;
                int suit = card / 13;
                int shortValue = rank > 3 ? rank - 4 + (suit == trump ? 27 : 0) : 0;
                int fullValue = rank + (suit == trump ? 39 : 0);
                cardValues[0][trump][card] = shortValue;
                cardValues[1][trump][card] = fullValue;
                // Every trump gives the same total, so only trump 0 is summed. Short: 4 * (0+...+8)
                // + 9 * 27 = 144 + 243 = 387. Full: 4 * 78 + 13 * 39 = 819.
                if (trump == 0) {
                    totalValues[0] += shortValue;
                    totalValues[1] += fullValue;
                }
            }
        }
        // Turns the sums into per-card averages. The short table divides by 36, the four suits
        // times the nine ranks 4 to 12: 387 / 36 = 10.75 rounds to 11. The full table divides by
        // 52: 819 / 52 = 15.75 rounds to 16.
        totalValues[0] = Math.round(totalValues[0] * 1.0f / 36);
        totalValues[1] = Math.round(totalValues[1] * 1.0f / 52);
        // Runs on its own thread and reads the static fields that chooseMove fills, so all of them
        // must be set before the thread starts. It writes the chosen move to CardTable.chosenMove,
        // then ends the wait for it and wakes the render loop.
        botTask = new Runnable() {
            @Override
            public void run() {
                int[] result;
                int attempt = 0;
                // Tries the search, then lowers the depth: above 4 it halves, otherwise it drops
                // by one. Starting at 9, the depths tried are 9, 4, 3, 2, 1 and 0, so there are at
                // most six attempts, and the loop ends once the depth reaches -1.
                do {
                    result = CardTable.nativeBridge.nat_get_bot_hod(
                            currentState, searchDepth, cardWeights, averageWeight, knownCards);
                    // Only the first attempt's result is stored, on this thread, together with the
                    // depth it was searched at.
                    if (attempt == 0 && result != null) {
                        BotMemory.recordSearch(result, searchDepth);
                    }
                    attempt++;
                    if (searchDepth > 4) {
                        searchDepth /= 2;
                    } else {
                        searchDepth--;
                    }
                } while ((result == null || result[0] <= -10000) && searchDepth > -1);
                // A non-null last result is used even if its score is still at or below -10000. A
                // null one falls back to the first allowed move.
                CardTable.chosenMove = result != null ? result[1] : allowedMoves[0];
                CardTable.Dealer.hideBar(false);
                MainActivity.surfaceView.interruptRender();
            }
        };
    }

    /**
     * Marks each hand card according to trumpLevel: 3 marks all, 1 marks trumps, 2 marks trumps
     * and ranks above 8, and 0 marks none. Entries for cards not in handCards keep their old
     * value, so clearKnown must run first to get a fresh mask. cardState[52] is always marked.
     */
    public static void markKnownCards(int[] cardState, int[] handCards) {
        int trumpSuit = CardUtils.getTrumpSuit(cardState);
        for (int i = 0; i < handCards.length; i++) {
            int card = handCards[i];
            int rank = card % 13;
            int suit = card / 13;
            knownCards[card] = (trumpLevel == 3) || ((trumpSuit == suit) && (trumpLevel == 1 || trumpLevel == 2)) || (rank > 8 && trumpLevel == 2);
        }
        knownCards[cardState[52]] = true;
    }

    public static boolean isKnown(int card) {
        return knownCards[card];
    }

    /**
     * Clears every flag, including the marks chooseMove added for owner 66 and for states 0 to 11.
     */
    public static void clearKnown() {
        for (int i = 0; i < knownCards.length; i++) {
            knownCards[i] = false;
        }
    }

    /**
     * Maps a level slot through trumpLevels: values 1, 2 and 3 each get a label, and 0 falls
     * through to the last one.
     */
    public static String trumpName(int slot) {
        int tl = trumpLevels[slot];
        return tl == 1 ? "козыри" : tl == 2 ? "козыри+" : tl == 3 ? "все карты" : "нет";
    }

    /**
     * Maps a level slot through strengthLevels. 0 has its own word, and values 1 to 4 use a
     * different noun form than 5 and above. Example: slot 2 gives 4, which takes the first form.
     */
    public static String trickCountName(int slot) {
        int sl = strengthLevels[slot];
        return sl == 0 ? "рассеянный" : sl < 5 ? sl + " полухода" : sl + " полуходов";
    }

    /**
     * Expects a slot from 0 to 8. It also turns on hand-based weights for every later chooseMove.
     */
    public static void setLevel(int slot) {
        useHandWeights = true;
        strength = strengthLevels[slot];
        trumpLevel = trumpLevels[slot];
    }

    /**
     * Needs at least one allowed move. It either sets CardTable.chosenMove before returning or
     * leaves that to botTask on a new thread, so in the threaded case the caller must wait for
     * botTask.
     */
    public static void chooseMove(int[] cardState, int[] allowed) {
        if (allowed.length < 2) {
            // A single option needs no search, so the move is set at once and no thread starts.
            CardTable.chosenMove = allowed[0];
            return;
        }
        currentState = cardState;
        allowedMoves = allowed;
        searchDepth = strength;
        if (searchDepth == 0) {
            // Strength 0 picks uniformly among the allowed moves, also without a thread.
            CardTable.chosenMove = allowed[CardTable.random.nextInt(allowed.length)];
            return;
        }
        // These counts read CardTable.cardState rather than the cardState argument. branching adds
        // the allowed moves to the pairs found by countMatchingPairs and drives the depth caps
        // below.
        int matchCount = CardUtils.countMatchingPairs(CardTable.cardState, knownCards);
        int branching = allowed.length + matchCount;
        int deckCount = CardUtils.getDeckCount(CardTable.cardState);
        // The search gets shallower as the deck count grows. Strength 14 becomes 9 for 1 to 6
        // deck cards, and 6 (14 / 2.5 = 5.6) above 6.
        if (deckCount > 0 && deckCount <= 6) {
            searchDepth = Math.round(searchDepth * 1.0f / 1.5f);
        }
        if (deckCount > 6) {
            searchDepth = Math.round(searchDepth * 1.0f / 2.5f);
        }
        if (searchDepth < 0) searchDepth = 0;
        // Pairs of (limit, depth cap), with limits falling and caps rising. The first limit that
        // branching exceeds caps the depth if depth is above that cap. Later caps are larger, so stopping
        // there loses nothing. Example: branching 30 and depth 14 pass 44 to 32 and stop at 28, giving
        // depth 8.
        for (int k = 0; k < thresholdPairs.length; k += 2) {
            if (branching > thresholdPairs[k] && searchDepth > thresholdPairs[k + 1]) {
                searchDepth = thresholdPairs[k + 1];
                break;
            }
        }
        // Table 0 is used only for a 36-card game. cardState[110] must be a trump index from 0 to
        // 3.
        int deckSizeIndex = cardState[109] == 36 ? 0 : 1;
        int trumpIndex = cardState[110];
        int[] baseWeights = cardValues[deckSizeIndex][trumpIndex];
        if (useHandWeights) {
            // Cloned so that the decrements below leave the shared cardValues row unchanged.
            cardWeights = baseWeights.clone();
            int trumpSuit = CardUtils.getTrumpSuit(cardState);
            // For each card in state 67, every higher card of its suit loses 1, and if that card
            // is not a trump, every trump loses 1 as well. The losses add up over all such cards.
            // Example with trump suit 0: card 15 (suit 1, rank 2) lowers cards 16 to 25 and cards
            // 0 to 12 by one each.
            for (int k = 0; k < 52; k++) {
                if (cardState[k] == 67) {
                    int s = k / 13;
                    int end = (s * 13) + 12;
                    for (int a = k + 1; a < end + 1; a++) {
                        cardWeights[a]--;
                    }
                    if (s != trumpSuit) {
                        end = (trumpSuit * 13) + 12;
                        int a = trumpSuit * 13;
                        for (; a < end + 1; a++) {
                            cardWeights[a]--;
                        }
                    }
                }
            }
            averageWeight = 0;
            int count = 0;
            // Cards in state 67 or 68 get weight -1 and stay out of the average, as do cards
            // already marked in knownCards.
            for (int i = 0; i < 52; i++) {
                if (cardState[i] == 67 || cardState[i] == 68) {
                    cardWeights[i] = -1;
                } else if (!knownCards[i]) {
                    averageWeight += cardWeights[i];
                    count++;
                }
            }
            // If no card is counted, 0 / 0 in float is NaN, Math.round returns 0, and
            // averageWeight becomes 0.
            averageWeight = Math.round(averageWeight * 1.0f / count);
        } else {
            // Used without copying, so the weights and the average stay at the static values for
            // this table.
            cardWeights = baseWeights;
            averageWeight = totalValues[deckSizeIndex];
        }
        // These marks are added after the average is taken. They don't change averageWeight this
        // turn, but they stay in knownCards for the search and for later turns until clearKnown.
        int[] base = CardUtils.findCardsByOwner(cardState, 66);
        for (int i = 0; i < base.length; i++) {
            knownCards[base[i]] = true;
        }
        for (int i = 0; i < 52; i++) {
            // A state from 0 to 11 marks the card as known.
            if ((cardState[i] < 12) && cardState[i] > -1) {
                knownCards[i] = true;
            }
        }
        // botTask reads the static fields set above, so they must not change until it has written
        // chosenMove.
        new Thread(botTask).start();
    }

    public static int getStrength() {
        return strength;
    }

    /**
     * Remembers recent plays and builds the bot's chat messages.
     */
    static class BotMemory {

        /**
         * recordPlay clears these slots and then fills them. A slot stays null when no remark
         * applies.
         */
        public static final String[] messages = new String[3];
        /**
         * Roles by index: 0 is the nextMessage read cursor, 1 the nextMessage hint count, 2
         * whether the high-half-54 hint was given, 3 the trickMessage stage, 4 the last rank
         * bucket plus one, 5 the cooldown in plays after a score remark, 6 the count of isFinished
         * plays in the last branch of recordPlay, and 7 whether the same-suit remark was made.
         */
        private static final int[] counters = new int[8];
        /**
         * After recordPlay, slot k holds the play made k plays ago as {attacker, defender, play}.
         * Slot 0 is cleared at once.
         */
        private static final int[][] recentPlays = new int[6][];
        /**
         * The search result recorded before each play, shifted alongside recentPlays. Entry 0 is
         * the score, and the later entries are signed moves.
         */
        private static final int[][] searchResults = new int[6][];
        private static final int[] searchDepths = new int[6];

        /**
         * counters[3] returns to 0 only here, so trickMessage can speak again only after a reset.
         */
        public static void resetMemory() {
            for (int i = 0; i < 6; i++) {
                recentPlays[i] = null;
                searchResults[i] = null;
            }
            for (int i = 0; i < counters.length; i++) {
                counters[i] = 0;
            }
        }

        /**
         * Writes slot 0, which recordPlay then moves to slot 1 together with the play. A second
         * call before that overwrites the first.
         */
        public static void recordSearch(int[] result, int depth) {
            searchResults[0] = result;
            searchDepths[0] = depth;
        }

        public static void recordPlay(int attacker, int defender, int play) {
            // The shift copies this into slot 1 and slot 0 is then cleared, so the play and the
            // search made before it share index 1.
            recentPlays[0] = new int[]{attacker, defender, play};
            for (int i = 5; i > 0; i--) {
                recentPlays[i] = recentPlays[i - 1];
                searchResults[i] = searchResults[i - 1];
                searchDepths[i] = searchDepths[i - 1];
            }
            for (int i = 0; i < messages.length; i++) {
                messages[i] = null;
            }
            recentPlays[0] = null;
            searchResults[0] = null;
            searchDepths[0] = 0;
            // The nextMessage cursor, its hint count and its once-per-play flag restart with each
            // play.
            counters[0] = 0;
            counters[1] = 0;
            counters[2] = 0;
            // The low 16 bits and the high 16 bits are read separately. A value under 52 in either
            // half is treated as a card index.
            int suit = play & 65535;
            int rank = play >>> 16;
            // A low half of 55 restarts the rank-bucket, finished-play and same-suit counters.
            if (suit == 55) {
                counters[4] = 0;
                counters[6] = 0;
                counters[7] = 0;
            }
            // The cooldown drops by one each play, so a value of 15 blocks score remarks for the
            // next 15 plays.
            if (counters[5] > 0) {
                counters[5]--;
            }
            int tableCount = CardUtils.countByOwner(CardTable.cardState, 0);
            int deckCount = CardUtils.getDeckCount(CardTable.cardState);
            int botCards = CardUtils.countByOwner(CardTable.cardState, 66);
            int trumpSuit = CardUtils.getTrumpSuit(CardTable.cardState);
            boolean noMoves = CardUtils.isFinished(CardTable.cardState);
            boolean attackerHuman = attacker == 65;
            // Fires one time in five when the defender is 66 and a search exists for this play.
            if (defender == 66 && searchResults[1] != null && CardTable.random.nextInt(5) == 1) {
                int weight = searchResults[1][0];
                int mood = 0;
                // Maps the score to a mood from 0 to 4: up to -800 gives 0, up to -400 gives 1, up
                // to 400 gives 2, up to 800 gives 3, and above that 4. The last threshold always
                // matches, so mood = 2 is always overwritten. Example: -500 gives 1.
                for (int k = 0; k < scoreThresholds.length; k++) {
                    if (scoreThresholds[k] >= weight) {
                        mood = k;
                        break;
                    }
                    mood = 2;
                }
                // seatB gets the mood. Half the time seatA gets the mirrored mood, so mood 1 gives
                // seatA 3.
                CardTable.Dealer.setMood(CardTable.Dealer.seatB, mood, false);
                if (CardTable.random.nextInt(2) == 1) {
                    CardTable.Dealer.setMood(CardTable.Dealer.seatA, 4 - mood, false);
                }
            }
            if (defender == 66 && searchResults[1] != null) {
                // Needs the search three plays back to have depth 4 or more, defender 65 two plays
                // back and 66 three plays back, and stored results for both.
                if (searchDepths[3] >= 4 && recentPlays[2] != null && recentPlays[3] != null
                        && recentPlays[2][1] == 65 && recentPlays[3][1] == 66
                        && searchResults[2] != null && searchResults[3] != null) {
                    // The score one play back minus the score three plays back. Example: 1200 -
                    // 500 = 700, which passes the range test.
                    int scoreDelta = searchResults[1][0] - searchResults[3][0];
                    int absDelta = Math.abs(scoreDelta);
                    // Accepts a change strictly between 400 and 8000, or above 9700. Example: 9000
                    // gives no remark.
                    if (absDelta > 400 && absDelta < 8000 || absDelta > 9700) {
                        int humanAttack = recentPlays[2][2];
                        int humanAttackSuit = humanAttack & 65535;
                        int humanAttackRank = humanAttack >>> 16;
                        // Scans the whole result only when the attack is a card play (low half
                        // under 52, high half 53). Otherwise it checks only entry 2.
                        int scanEnd = (humanAttackSuit < 52 && humanAttackRank == 53)
                                ? searchResults[3].length : 3;
                        boolean hasMatch = false;
                        // hasMatch is reassigned on each pass, so it ends true only if the entry
                        // that stopped the loop equals the negated attack. An entry with low half
                        // 54 or 55 stops the scan with no match.
                        for (int k = 2; k < scanEnd; k++) {
                            int hCard = searchResults[3][k];
                            int hSuit = Math.abs(hCard) & 65535;
                            hasMatch = hCard == -humanAttack;
                            if (hasMatch || hSuit == 54 || hSuit == 55) {
                                break;
                            }
                        }
                        if (!hasMatch) {
                            // The expected move is entry 2, negated.
                            int botChoice = -searchResults[3][2];
                            int choiceSuit = botChoice & 65535;
                            int choiceRank = botChoice >>> 16;
                            String msg = null;
                            if (choiceSuit == CardUtils.unknownCard) {
                                // Needs a change above 480 and more than one entry in the result
                                // from two plays back.
                                if (absDelta > 480 && searchResults[2].length > 1) {
                                    // The first wording that fits wins. A drop gives one line, a
                                    // high half of 54 another, and any high half other than 53 a
                                    // third. A high half of 53 is split by a low half of 54, 55 or
                                    // a card.
                                    msg = scoreDelta < 0
                                            ? "Неожиданно!"
                                            : humanAttackRank == 54
                                                    ? "Зря ты перевел"
                                                    : null;
                                    if (msg == null && humanAttackRank != 53) {
                                        msg = "Зря! Надо было брать";
                                    }
                                    if (msg == null && humanAttackRank == 53) {
                                        if (msg == null && humanAttackSuit == 54) {
                                            msg = "Зря взял";
                                        }
                                        if (msg == null && humanAttackSuit == 55) {
                                            msg = "Зря! Надо было валить меня до конца";
                                        }
                                        if (msg == null && humanAttackSuit < 52) {
                                            msg = "Зря бросил " + CardTable.Dealer.cardName(humanAttackSuit, false, 1);
                                        }
                                    }
                                }
                            } else if (choiceRank == 54) {
                                msg = scoreDelta < 0
                                        ? "А я думал ты переведешь на меня"
                                        : "Зря! Надо было переводить!";
                            } else if (choiceSuit == 54) {
                                msg = scoreDelta < 0
                                        ? "А я надеялся ты возьмешь"
                                        : "Зря! Надо было брать!";
                            } else if (choiceSuit == 55) {
                                msg = scoreDelta < 0
                                        ? StageScript.randomPhrase("Вот это подстава!",
                                        "Неожидал!",
                                        "Ого!",
                                        "Откуда?!")
                                        : "Зря! Надо было в отбой отправлять!";
                            } else if (choiceSuit < 52) {
                                // The wording depends on how the card was to be played: a high
                                // half other than 53, 53 with one table card, or 53 otherwise. The
                                // last case uses name form 1 instead of 2.
                                String cardName;
                                String prefix;
                                if (choiceRank != 53) {
                                    cardName = CardTable.Dealer.cardName(choiceSuit, true, 2);
                                    prefix = scoreDelta < 0
                                            ? "А я думал ты "
                                            : "Зря! Надо было ";
                                    prefix += scoreDelta < 0
                                            ? "побьешься"
                                            : "бится";
                                } else if (tableCount == 1) {
                                    cardName = CardTable.Dealer.cardName(choiceSuit, true, 2);
                                    prefix = scoreDelta < 0
                                            ? "А я думал ты "
                                            : "Зря! Надо было ";
                                    prefix += scoreDelta < 0
                                            ? "походишь"
                                            : "ходить";
                                } else {
                                    cardName = CardTable.Dealer.cardName(choiceSuit, true, 1);
                                    prefix = scoreDelta < 0
                                            ? "А я думал ты "
                                            : "Зря! Надо было ";
                                    prefix += scoreDelta < 0
                                            ? "подбрасишь"
                                            : "подбрасывать";
                                }
                                msg = prefix + " " + cardName;
                            }
                            // seatB's mood moves by 2 toward the sign of the score. A score of 0
                            // counts as negative.
                            int score = searchResults[1][0];
                            CardTable.Dealer.changeMood(CardTable.Dealer.seatB, score > 0 ? 2 : -2, false);
                            // A score of magnitude 10000 or more adds a second sentence after the
                            // #c marker, at most once per cooldown.
                            if (msg != null && Math.abs(score) >= 10000 && counters[5] == 0) {
                                msg += "#c" + "Теперь " + (score > 0 ? "ты" : "я") + " обречен...";
                                counters[5] = 15;
                            }
                            // messages[0] is written even when msg stays null.
                            messages[0] = msg;
                        }
                    }
                }
                // Runs only if no message is set yet, the cooldown is over, the deck has fewer
                // than 15 cards and this play's search went deeper than 4.
                if (searchDepths[1] > 4 && messages[0] == null && messages[1] == null
                        && messages[2] == null && counters[5] == 0 && deckCount < 15) {
                    // A score of zero with an empty deck gives a draw remark.
                    if (searchResults[1][0] == 0 && deckCount < 1) {
                        messages[1] = StageScript.randomPhrase("Похоже ничьей попахивает!",
                                "Ну что, паритет?",
                                "Силы равны!",
                                "На ничью согласен?");
                        counters[5] = 15;
                    } else {
                        int[] earlierResult = null;
                        // Walks from slot 5 down to slot 2 and stops at the first hit, so it takes
                        // the oldest stored search where the defender was 66.
                        for (int k = searchResults.length - 1; k > 1; k--) {
                            if (recentPlays[k] != null && recentPlays[k][1] == 66
                                    && searchResults[k] != null) {
                                earlierResult = searchResults[k];
                                break;
                            }
                        }
                        if (earlierResult != null) {
                            int currentScore = searchResults[1][0];
                            int earlierScore = earlierResult[0];
                            int scoreDelta = currentScore - earlierScore;
                            // Only a change above 600 gets a remark. Example: 300 now against -400
                            // earlier gives 700, so a positive line is chosen.
                            if (Math.abs(scoreDelta) > 600) {
                                String msg;
                                msg = scoreDelta < 0
                                        ? StageScript.randomPhrase("Все хуже и хуже...",
                                        "Как так то?!",
                                        "Да блин!",
                                        "Пипец!",
                                        "Вот непруха!")
                                        : StageScript.randomPhrase("Отлично!",
                                        "Yes!",
                                        "Другое дело!",
                                        "Так то лучше!");
                                int q = Math.abs(searchResults[1][0]);
                                // A magnitude of 10000 or more adds a second sentence, and above
                                // 10000 a third one.
                                if (q >= 10000) {
                                    msg += "#c" + "Походу "
                                            + (scoreDelta < 0 ? "мне " : "тебе ")
                                            + StageScript.randomPhrase("сдавать карты",
                                            "не везет в карты",
                                            "ставка не вернется",
                                            "оставаться",
                                            "быть дураком");
                                    if (q > 10000) {
                                        msg += ""
                                                + (scoreDelta < 0 ? "#c" + "Не хочу погоны..." : "#c" + "Ты любишь погоны?");
                                    }
                                }
                                // The mood moves by 2 with the sign of the change, which cannot be
                                // 0 here.
                                CardTable.Dealer.changeMood(CardTable.Dealer.seatB, scoreDelta > 0 ? 2 : -2, false);
                                messages[0] = msg;
                                counters[5] = 15;
                            }
                        }
                    }
                }
                // Fires for a card play with high half 53 when both table and deck are nonempty
                // and the deck count equals 7 minus the cards of owner 66. Example: owner 66 holds
                // 4 cards and the deck has 3.
                if (strength > 4 && messages[0] == null && messages[1] == null && suit < 52
                        && rank == 53 && tableCount > 0 && deckCount > 0
                        && 7 - botCards == deckCount) {
                    messages[0] = "Козырь со дна колоды будет моим!";
                }
                // A low half of 54 with a score of 10000 or more picks one of four lines.
                if (strength > 4 && messages[0] == null && messages[1] == null && suit == 54 && searchResults[1][0] >= 10000) {
                    messages[0] = StageScript.randomPhrase(
                            "Я все равно выиграю :)",
                            "Решил тебя потроллить :)",
                            "Шутки ради :)",
                            "Возьму для прикола :)");
                }
                if (searchDepths[1] >= 4 && messages[0] == null && messages[1] == null
                        && messages[2] == null && suit != 55) {
                    // Buckets 0 to 12 count negative entries by rank and buckets 13 to 25 count
                    // nonnegative ones. Buckets 26 and 27 count trump entries of each sign.
                    // Example with trump suit 0: entry -5 adds to buckets 5 and 26.
                    int[] rankBuckets = new int[28];
                    // Starts at index 1 to skip the score and stops at the first entry whose low
                    // half is 55. Entries with a low half of 52 or more are not counted.
                    for (int k = 1; k < searchResults[1].length; k++) {
                        int c = searchResults[1][k];
                        int cRank = Math.abs(c) & 65535;
                        if (cRank == 55) break;
                        if (cRank < 52) {
                            rankBuckets[(c < 0 ? 0 : 13) + (cRank % 13)]++;
                            if (cRank / 13 == trumpSuit) {
                                rankBuckets[c >= 0 ? 27 : 26]++;
                            }
                        }
                    }
                    int maxCount = 0;
                    int maxBucket = -1;
                    // The strict > keeps the lowest bucket among ties. If every count is 0,
                    // maxBucket stays -1.
                    for (int k = 0; k < rankBuckets.length; k++) {
                        if (rankBuckets[k] > maxCount) {
                            maxBucket = k;
                            maxCount = rankBuckets[k];
                        }
                    }
                    // Needs a count of three or more and a bucket different from the last one
                    // used. Any negative bucket and bucket 26 always pass. A nonnegative rank
                    // bucket passes only if the play's low half has that rank, and bucket 27 only
                    // if the play's card is a trump.
                    if (maxCount > 2 && counters[4] != maxBucket + 1
                            && (maxBucket < 13
                            || maxBucket == 26
                            || maxBucket < 26 && suit % 13 == maxBucket - 13
                            || maxBucket == 27 && suit / 13 == trumpSuit)) {
                        counters[4] = maxBucket + 1;
                        String msg;
                        if (maxBucket < 26) {
                            // pos is the rank 0 to 12. Ranks above 8 add an extra letter before
                            // the name, and the opening word depends on whether the bucket is
                            // negative.
                            int pos = maxBucket > 12 ? maxBucket - 13 : maxBucket;
                            String cn = CardTable.Dealer.cardName(pos, false, 3);
                            msg = maxBucket < 13
                                    ? StageScript.randomPhrase("Вытащю твои", "Давай свои")
                                    + (pos > 8 ? "х " : " ") + cn
                                    : StageScript.randomPhrase("На ", "Держи ", "Лови ", "Получи ") + cn;
                        } else {
                            msg = maxBucket == 26
                                    ? StageScript.randomPhrase("Вытащю твоих козырей!",
                                    "Давай своих козырей!")
                                    : StageScript.randomPhrase("Пошли козыри",
                                    "Буду козырять",
                                    "Жалко козырей...");
                        }
                        messages[1] = msg;
                    }
                }
            }
            if (strength >= 4
                    && messages[0] == null && messages[1] == null && messages[2] == null
                    && suit == 55 && tableCount > 9 && !noMoves) {
                // Since tableCount is above 9, oc is at least 5. Draws 8 and 9 leave msg null, so
                // two draws in ten add no message.
                int oc = tableCount / 2;
                String quantity = String.valueOf(oc);
                boolean humanTrump = attacker == 66;
                String msg = null;
                switch (CardTable.random.nextInt(10)) {
                    case 0:
                        msg = "Шутка ли - " + "отбить " + quantity + " карт?";
                        break;
                    case 1:
                        msg = (humanTrump ? "Молодец! " : "Уфф. ") + quantity + " карт это не шутки!";
                        break;
                    case 2:
                        msg = quantity + " карт - как два пальца!";
                        break;
                    case 3:
                        msg = "Не может быть! Отбился!";
                        break;
                    case 4:
                        msg = "Нифига себе отбой!";
                        break;
                    case 5:
                        msg = (humanTrump ? "Ты" : "Я") + " бы наверно и " + (oc + 1) + " карт отбил!";
                        break;
                    case 6:
                        msg = "Я думал это не кончится!!";
                        break;
                    case 7:
                        msg = (humanTrump ? "Красавчик," : "Ура! Я") + " отбился!";
                        break;
                }
                messages[0] = msg;
            }
            // Fires at most once per streak, since counters[7] is cleared only by a low half of
            // 55. Both halves must be cards.
            if (strength >= 4 && messages[0] == null && messages[1] == null && messages[2] == null && counters[7] == 0 && suit < 52 && rank < 52) {
                int seatSuit = suit / 13;
                int seatRank = rank / 13;
                // Both cards must share a suit that is not trump.
                if (seatSuit != trumpSuit && seatSuit == seatRank) {
                    // n counts the cards of owner 66 when the attacker is 65, and of owner 65
                    // otherwise. Fewer than 2 triggers the remark at once; otherwise, half the
                    // time, the rank test below decides.
                    int n = attackerHuman ? botCards : CardUtils.countByOwner(CardTable.cardState, 65);
                    boolean unknownTrumps = n < 2;
                    if (!unknownTrumps && CardTable.random.nextBoolean()) {
                        int q = (suit % 13) - (rank % 13);
                        // n is reused here: 4 when getCardsInGame gives 36, else 0. crit needs the
                        // first card exactly one rank above the second and its rank below 4 + n.
                        // Example with 36: rank 7 over rank 6 qualifies, rank 8 over rank 7 does
                        // not.
                        n = CardUtils.getCardsInGame(CardTable.cardState) == 36 ? 4 : 0;
                        boolean crit = (suit % 13) < 4 + n && q == 1;
                        unknownTrumps = crit;
                    }
                    // The slot depends on the attacker: 65 writes messages[1] and any other
                    // attacker writes messages[2].
                    if (unknownTrumps) {
                        counters[7] = 1;
                        if (attackerHuman) {
                            messages[1] = "Вмастил";
                        } else {
                            messages[2] = "Вмастил";
                        }
                    }
                }
            }
            // Handles a card play with high half 53 where the attacker and the defender are both
            // 65.
            if (defender == 65 && attacker == defender && suit < 52 && rank == 53) {
                String msg;
                if (messages[1] == null && messages[2] == null && deckCount > 2
                        && suit / 13 == trumpSuit) {
                    // tableCount 0 always triggers the message. Otherwise nextInt(deckCount) can
                    // exceed 8 only when deckCount is at least 10.
                    int chance = tableCount == 0 ? 10 : CardTable.random.nextInt(deckCount);
                    if (chance > 8) {
                        // Ranks above 9 name the card, and lower ranks use a generic question.
                        msg = suit % 13 > 9
                                ? CardTable.Dealer.cardName(suit, true, 0) + "?"
                                : "Козырь?";
                        messages[2] = msg;
                    }
                }
                // While every slot is still empty, each such play with isFinished is counted, and
                // every second one (the 2nd, 4th and so on) adds a remark.
                if (messages[0] == null && messages[1] == null && messages[2] == null) {
                    if (noMoves) {
                        counters[6]++;
                        if (counters[6] % 2 == 0) {
                            msg = StageScript.randomPhrase("Харе",
                                    "Хватит",
                                    "Ну накидал",
                                    "Прекращай!",
                                    "Завязывай");
                            messages[1] = msg;
                        }
                    }
                }
            }
        }

        /**
         * Returns one hint per call from the search in slot 0 and null once none is left. The
         * cursor advances on every entry read, including skipped ones and ones that give null.
         */
        public static String nextMessage() {
            int[] result = searchResults[0];
            if (result == null) {
                return null;
            }
            int amountRank;
            int i;
            int suit;
            // skip the bot's planned cards that the player is not allowed to see
            do {
                amountRank = 2;
                // counters[0] is a read cursor into searchResults[0]. recordPlay resets it, so at most
                // entries 0 to 2 are read per play.
                if (counters[0] > 2 || counters[0] >= result.length) {
                    return null;
                }
                i = result[counters[0]++];
                suit = 65535 & i;
            } while (suit < knownCards.length && !knownCards[suit]);
            String msg;
            // Low halves of 52 and above are not cards. 55 asks one of two questions depending on
            // isFinished, 54 builds a remark, and any other value gives null.
            if (suit >= knownCards.length) {
                if (suit == 55) {
                    if (CardUtils.isFinished(CardTable.cardState)) {
                        msg = "Забираю?";
                    } else {
                        msg = "Бито?";
                    }
                } else {
                    msg = null;
                }
                if (suit == 54) {
                    // With exactly one owner-0 card, that card's name is used. An index below 0
                    // returns null.
                    if (CardUtils.countByOwner(CardTable.cardState, 0) == 1) {
                        int index = CardUtils.indexOfCard(CardTable.cardState, 0);
                        if (index < 0) {
                            return null;
                        }
                        String cn = CardTable.Dealer.cardName(index, false, 0);
                        msg = "Бери!"
                                + "#c"
                                + StageScript.randomPhrase(cn + " пригодится!", cn + " хорошая карта :)", "Это же " + cn + "!");
                    } else {
                        msg = "Бери!"
                                + "#c"
                                + StageScript.randomPhrase("Хорошие карты!", "Пригодятся!", "Тут немного :)", "Не выпендривайся!", "Все равно закидаю!");
                    }
                }
            } else {
                // The first hint of a play opens with one word and later hints with another, as
                // counted by counters[1].
                msg = counters[1] > 0 ? "Или " : "Ну ";
                int rank = i >>> 16;
                if (rank == 54) {
                    // The high-half-54 hint is given at most once per play.
                    if (counters[2] > 0) {
                        return null;
                    }
                    msg += "переводи на меня";
                    counters[2]++;
                } else if (rank == 53) {
                    String cardName;
                    // The wording depends on whether owner 0 holds any card. If it does, the name
                    // uses form 1 instead of 2.
                    if (CardUtils.countByOwner(CardTable.cardState, 0) == 0) {
                        cardName = "ходи";
                    } else {
                        cardName = StageScript.randomPhrase("кидай", "давай", "бросай", "не жми");
                        amountRank = 1;
                    }
                    cardName += " " + CardTable.Dealer.cardName(
                            suit, CardTable.random.nextInt(3) > 0, amountRank);
                    msg += cardName;
                } else {
                    String source = StageScript.randomPhrase("бейся ", "отбивайся ", "защищайся ");
                    msg += source
                            + CardTable.Dealer.cardName(suit, CardTable.random.nextInt(3) > 0, 2);
                }
            }
            // Only a returned message raises the hint count.
            if (msg != null) {
                counters[1]++;
            }
            return msg;
        }

        /**
         * Remarks on the score of the latest search where the defender was 66. counters[3] at 0
         * allows any remark, at 1 (after the mild remark) only the final ones, and at 2 none until
         * resetMemory.
         */
        public static String trickMessage() {
            // Remarks only when strength is at least 1 and the deck count is at most strength / 3.
            // Example: strength 9 allows up to 3 deck cards.
            if (strength < 1 || CardUtils.getDeckCount(CardTable.cardState) > strength / 3) {
                return null;
            }
            if (counters[3] > 1) {
                return null;
            }
            int[] trick = null;
            // Starts at slot 1, so the most recent matching search wins.
            for (int i = 1; i < 6; i++) {
                if (recentPlays[i] != null && recentPlays[i][1] == 66 && searchResults[i] != null) {
                    trick = searchResults[i];
                    break;
                }
            }
            if (trick == null) {
                return null;
            }
            int delta = Math.abs(trick[0]);
            String msg = null;
            // A score of exactly 0 gives the draw line and ends all further remarks.
            if (delta == 0) {
                msg = "Все идет к ничьей...";
                counters[3] = 2;
            }
            // A magnitude of 10000 or more names the winner by the sign of the score, with a
            // second sentence above 10000.
            if (msg == null && delta >= 10000) {
                msg = CardTable.random.nextInt(2) == 0
                        ? ("Похоже " + (trick[0] > 0 ? "я" : "ты") + " победил")
                        : ((trick[0] > 0 ? "Твоя" : "Моя") + " песенка спета!");
                if (delta > 10000) {
                    msg += trick[0] > 0
                            ? "#c" + "Попробую повесить погон!"
                            : "#c" + "Будешь вешать погон?";
                }
                counters[3] = 2;
            }
            // A magnitude above 600 but below 10000 gives a remark only once, after which only the
            // final remarks may follow.
            if (msg == null && delta > 600 && counters[3] == 0) {
                msg = CardTable.random.nextInt(2) == 0
                        ? ("Да уж!#p " + "Плохи " + (trick[0] > 0 ? "твои" : "мои") + " дела...")
                        : ("Не везет " + (trick[0] > 0 ? "тебе" : "мне") + " в карты...");
                counters[3] = 1;
            }
            return msg;
        }
    }

}
