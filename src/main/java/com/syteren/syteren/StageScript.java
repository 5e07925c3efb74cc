package com.syteren.syteren;

import com.syteren.syteren.CardTable.Animations;
import com.syteren.syteren.CardTable.Dealer;
import com.syteren.syteren.CardTable.GameState;

import java.util.Arrays;

/**
 * The script of every stage. The render loop enters the stage numbered nextStage through
 * advanceStage, then calls its action while no task is active. The action returns -1 once it has
 * set nextStage to the stage that follows; any other value keeps the stage, and it waits by leaving
 * an active task behind. Each stage is a state machine over step. A waiting step checks its own
 * condition again, since an unrelated task can end the wait.
 * Stages: 10 main menu, 1 opponent grid, 3 table and stakes (or a resumed game), 4 the deal, 7 the
 * moves, 8 the end of a game, 12 the hand-out for a broke player, 14 the shop, and 9, 11, 13, 15
 * the Back exits, which rewind to the main menu through rewindStage.
 */
public class StageScript {
    public interface Action {
        int execute();
    }

    public static class Stage {
        public final Action action;

        Stage(Action action) {
            this.action = action;
        }
    }

    public static Stage currentStage;
    public static int nextStage;
    public static int step;
    public static final CardTable.Seat[] handSprites = new CardTable.Seat[3];
    private static final Stage[] stages = new Stage[16];
    private static final int[] cs = CardTable.cardState;
    // Period of the wait while the bot searches, also its thinking pause.
    private static final int POLL = 250;
    // The first attacker's phrase, said after the deal.
    private static String opening;
    // The last move was a transfer; cardState before it; the balance before the game was settled.
    private static boolean transfer;
    private static int[] before;
    private static int oldBalance;
    // The hand-out: the amount still to lay out, and the banknotes laid.
    private static int need, notes;

    static {
        stages[1] = new Stage(StageScript::chooseOpponent);
        stages[3] = new Stage(StageScript::enterTable);
        stages[4] = new Stage(StageScript::deal);
        stages[7] = new Stage(StageScript::play);
        stages[8] = new Stage(StageScript::gameOver);
        stages[9] = new Stage(StageScript::leave);
        stages[10] = new Stage(StageScript::mainMenu);
        stages[11] = stages[9];
        stages[12] = new Stage(StageScript::handOut);
        stages[13] = stages[9];
        stages[14] = new Stage(StageScript::shop);
        stages[15] = new Stage(StageScript::leaveShop);
    }

    /**
     * A number with no stage of its own (0 before init, or 2, 5, 6) falls back to the main menu.
     */
    public static void advanceStage() {
        currentStage = stages[nextStage];
        if (currentStage == null) {
            nextStage = 10;
            currentStage = stages[10];
        }
        step = 0;
    }

    public static CardTable.Seat seatOf(int side) {
        return Dealer.seatFor(side);
    }

    public static String randomPhrase(String... v) {
        return v[CardTable.random.nextInt(v.length)];
    }

    private static int mainMenu() {
        if (step == 0) {
            // A menu still registered after the surface was made again is cleared by a full reset.
            if (DurakTable.menuPanel.isRunning()) {
                MainActivity.rewindStage = 10;
                return 0;
            }
            DurakTable.resetRound();
            CardTable.CardUtils.visible = false;
            DurakTable.infoPopup.enabled = false;
            Animations.setMode(0);
            // The player's figure puts down the card fan it holds at the table.
            Dealer.seatA.setCardMode(1);
            DurakTable.initButtons();
            DurakTable.selectedId = -1;
            DurakTable.menuPanel.setActive(true);
            DurakTable.menuPanel.start();
            DurakTable.slideUp(DurakTable.menuPanel, true);
            step = 10;
            return step;
        }
        // ИГРАТЬ or МАГАЗИН was pressed and the panel has slid down.
        GameState.saveState();
        if (DurakTable.selectedId == 1)
            nextStage = 14;
        else if (GameState.state[4] == 1)
            nextStage = 3;
        else
            nextStage = GameState.state[2] < CardTable.betAmounts[0] ? 12 : 1;
        return -1;
    }

    private static int chooseOpponent() {
        int[] state = GameState.state;
        if (step == 0) {
            Animations.setMode(0);
            if (CardTable.popupLines == null)
                CardTable.popupLines = new String[]{"Со следующей игры, последние карты с колоды",
                        state[20] == 1 ? "будут делится между участниками поровну"
                                : "будут раздаваться участникам в порядке очереди"};
            for (int n = 0; n < CardTable.enabledCells.length; n++)
                CardTable.enabledCells[n] = state[2] >= CardTable.betAmounts[n];
            CardTable.gridMetrics[5] = 0;
            Dealer.showBar(10);
            step = 10;
            return step;
        }
        if (step == 10) {
            // A tapped cell sets 1, and the draw after this call shows it lit for a moment. A tap on
            // the header sets 99; the toggled rule is drawn already.
            if (CardTable.gridMetrics[5] == 1) {
                Dealer.showBar(300);
                step = 20;
                return step;
            }
            CardTable.gridMetrics[5] = 0;
            Dealer.showBar(-1);
            return step;
        }
        GameState.saveState();
        nextStage = 3;
        return -1;
    }

    private static int enterTable() {
        int[] state = GameState.state;
        switch (step) {
            case 0:
                GameState.setTable(state[3]);
                CardTable.CardUtils.visible = true;
                CardTable.CardUtils.clearCards();
                CardTable.CardUtils.setHandFlags(false);
                Dealer.seatA.cursor.attach(1, CardTable.ChipRows.stacks[0]);
                CardTable.ChipRows.setStack(65, 0);
                CardTable.ChipRows.setStack(66, 0);
                BotPlayer.setLevel(state[3]);
                startAutoPlay();
                DurakTable.infoPopup.enabled = true;
                DurakTable.handPanel.setActive(false);
                DurakTable.handPanel.start();
                // No card is taken as a move before the first turn has set the list of moves.
                DurakTable.handPanel.acceptsInput = false;
                DurakTable.slideUp(DurakTable.handPanel, true);
                Animations.setLines(CardTable.formatAmount(state[2]) + "р", null);
                Animations.setMode(4);
                // Seats away from the table walk in from the edges.
                if (Dealer.seatA.x != Dealer.leftSeatX)
                    Dealer.seatA.moveTo(-Dealer.seatA.seatWidth * CardTable.UIScale, Dealer.seatY);
                if (Dealer.seatB.x != Dealer.rightSeatX)
                    Dealer.seatB.moveTo(MainActivity.screenWidth + 1, Dealer.seatY);
                step = state[4] == 1 ? 90 : 10;
                return step;
            case 10:
                // Seats walk one after the other: the walk keeps a single moving seat.
                if (Dealer.seatA.x != Dealer.leftSeatX)
                    Dealer.moveSeat(Dealer.seatA, Dealer.leftSeatX, Dealer.seatY, false);
                step = 20;
                return step;
            case 20:
                if (Dealer.seatB.x != Dealer.rightSeatX)
                    Dealer.moveSeat(Dealer.seatB, Dealer.rightSeatX, Dealer.seatY, false);
                step = 30;
                return step;
            case 30:
                // The variant and the deck-end rule reach the native rules only through [114].
                CardUtils.setupTable(cs, 2 | (state[3] >= 3 && state[3] <= 5 ? 0x100 : 0)
                        | (state[20] == 1 ? 0x200 : 0), 6, state[3] >= 6 ? 52 : 36);
                CardUtils.clearLog(CardTable.moveLog);
                CardUtils.dealCards(cs);
                CardUtils.loadLog(CardTable.moveLog);
                BotPlayer.clearKnown();
                BotPlayer.BotMemory.resetMemory();
                opening = CardUtils.chooseFirstAttacker(cs);
                BotPlayer.markKnownCards(cs, CardUtils.findCardsByOwner(cs, 65));
                CardTable.moveResult = 0x44;
                state[5] = CardTable.betAmounts[state[3]];
                state[6] = state[5];
                GameState.nextTurn();
                Animations.startCount(state[9], -state[5]);
                step = 40;
                return step;
            case 40:
                CardTable.CardUtils.drawStack(0, state[5], true);
                Dealer.startMove(Dealer.seatA, null);
                step = 50;
                return step;
            case 50:
                CardTable.CardUtils.drawStack(1, state[6], true);
                Dealer.startMove(Dealer.seatB, null);
                step = 60;
                return step;
            case 60:
                // The stakes now lie in the table layer.
                CardTable.CardUtils.clearCards();
                CardTable.CardUtils.setHandFlags(true);
                showStakes();
                CardTable.playSound(16, 0, 1);
                nextStage = 4;
                return -1;
            default:
                // 90: the saved game is laid out again without animation.
                Dealer.seatA.moveTo(Dealer.leftSeatX, Dealer.seatY);
                Dealer.seatB.moveTo(Dealer.rightSeatX, Dealer.seatY);
                CardTable.CardUtils.arrangeHand();
                CardTable.CardUtils.setHandFlags(true);
                CardTable.CardUtils.drawStack(0, state[5], false);
                CardTable.CardUtils.drawStack(1, state[6], false);
                CardTable.ChipRows.setStack(65, CardUtils.countByOwner(cs, 65));
                CardTable.ChipRows.setStack(66, CardUtils.countByOwner(cs, 66));
                DurakTable.dealHand(false);
                CardTable.moveResult = 0x44;
                showStakes();
                nextStage = 7;
                return -1;
        }
    }

    private static int deal() {
        if (step == 0) {
            if (CardTable.moveLog[0] != null) {
                animate(CardTable.moveLog[0]);
                step = 5;
                return step;
            }
            // The first attacker says why it leads.
            Dealer.say(Dealer.seatFor(CardUtils.getAttacker(cs)), opening, 1500);
            step = 10;
            return step;
        }
        if (step == 5) {
            nextRecord();
            step = 0;
            return step;
        }
        nextStage = 7;
        return -1;
    }

    private static int play() {
        int[][] log = CardTable.moveLog;
        switch (step) {
            case 0:
                if (CardTable.moveResult != 0x44) {
                    nextStage = 8;
                    return -1;
                }
                CardTable.legalMoves = CardTable.nativeBridge.nat_get_mass_hodov(cs);
                CardTable.chosenMove = -1;
                // The bot searches on both turns: on the human's, for its hints, unless it holds
                // no cards. The wait is armed first and polled, so its end never rests on the
                // search thread alone.
                Dealer.showBar(POLL);
                if (Dealer.isHumanToMove() && CardUtils.countByOwner(cs, 66) == 0)
                    CardTable.chosenMove = 0;
                else
                    BotPlayer.chooseMove(cs, CardTable.legalMoves);
                step = 110;
                return step;
            case 110:
                // The search thread writes chosenMove last; once set, it reads cardState no more.
                if (CardTable.chosenMove == -1) {
                    Dealer.showBar(POLL);
                    return step;
                }
                if (Dealer.isHumanToMove()) {
                    CardTable.chosenMove = -1;
                    DurakTable.processPlayedCards(true, CardTable.legalMoves, 0);
                    DurakTable.handPanel.acceptsInput = true;
                    CardTable.autoPlayTask.idleSince = 0;
                    Dealer.showBar(-1);
                    step = 130;
                    return step;
                }
                step = 140;
                return step;
            case 130:
                // A card or popup tap puts the move into chosenMove.
                if (CardTable.chosenMove == -1) {
                    Dealer.showBar(-1);
                    return step;
                }
                DurakTable.handPanel.acceptsInput = false;
                DurakTable.dismissInfoPopup(false);
                step = 140;
                return step;
            case 140:
                int m = CardTable.chosenMove;
                BotPlayer.BotMemory.recordPlay(CardUtils.getAttacker(cs), CardUtils.getMover(cs), m);
                before = cs.clone();
                CardUtils.clearLog(log);
                int r = CardTable.nativeBridge.nat_do_move(cs, m);
                // A move the rules refuse (a late search result) is asked for again.
                if (r == -1) {
                    step = 0;
                    return step;
                }
                CardTable.moveResult = r;
                // The money is settled as soon as the game is decided, so an interrupted end
                // leaves no game to resume.
                if (r != 0x44) {
                    oldBalance = GameState.state[2];
                    GameState.applyCommand();
                }
                CardUtils.loadLog(log);
                transfer = m >>> 16 == 54;
                step = 150;
                return step;
            case 150:
                if (log[0] != null) {
                    animate(log[0]);
                    step = 155;
                    return step;
                }
                // Cards the human drew from the deck are marked as the bot's memory level says.
                int[] drawn = new int[52];
                int n = 0;
                for (int c = 0; c < 52; c++)
                    if (cs[c] == 65 && before[c] >= 12 && before[c] < 64)
                        drawn[n++] = c;
                if (n > 0) {
                    BotPlayer.markKnownCards(cs, Arrays.copyOf(drawn, n));
                    DurakTable.refreshCardImages();
                }
                String[] said = BotPlayer.BotMemory.messages;
                String s = said[0] == null ? said[1] : said[1] == null ? said[0] : said[0] + "#c" + said[1];
                if (s != null)
                    Dealer.say(Dealer.seatB, s);
                said[0] = null;
                said[1] = null;
                GameState.saveState();
                step = 0;
                return step;
            default:
                // 155: a transfer swapped the roles, so the older table cards change places.
                if (transfer) {
                    transfer = false;
                    CardTable.CardUtils.scatterCards();
                    return step;
                }
                nextRecord();
                step = 150;
                return step;
        }
    }

    private static int gameOver() {
        int[] state = GameState.state;
        int out = CardTable.moveResult & 0xffff;
        int mult = CardTable.moveResult >>> 16;
        switch (step) {
            case 0:
                if (out == 65)
                    CardTable.playSound(22, 0, 1);
                if (out == 66)
                    CardTable.playSound(15, 0, 1);
                // A draw returns each stake to its side, one after the other.
                CardTable.CardUtils.flyCardsToHands(out == 69 ? 0 : -1, out == 69 ? 65 : out);
                step = out == 69 ? 10 : 20;
                return step;
            case 10:
                CardTable.CardUtils.flyCardsToHands(1, 66);
                step = 20;
                return step;
            case 20:
                if (mult > 0 && out == 65) {
                    CardTable.CardUtils.drawStack(1, state[5] * mult, true);
                    Dealer.startMove(Dealer.seatB, Dealer.seatA);
                }
                if (mult > 0 && out == 66) {
                    CardTable.CardUtils.drawStack(0, mult * state[6], true);
                    Dealer.startMove(Dealer.seatA, Dealer.seatB);
                }
                step = 30;
                return step;
            case 30:
                if (state[2] != oldBalance)
                    Animations.startCount(oldBalance, state[2] - oldBalance);
                step = 40;
                return step;
            case 40:
                DurakTable.refreshHand();
                DurakTable.handPanel.hide(false);
                CardTable.playSound(7, 0, 1);
                step = 50;
                return step;
            default:
                CardTable.autoPlayTask.stop(false);
                Dealer.stopActiveBubble();
                nextStage = 1;
                return -1;
        }
    }

    private static int handOut() {
        int[] state = GameState.state;
        if (step == 0) {
            GameState.setupTransition();
            CardTable.CardUtils.visible = false;
            Dealer.seatB = GameState.createSeat(9, Dealer.seatB);
            Dealer.seatA.moveTo(Dealer.leftSeatX, Dealer.seatY);
            Dealer.seatB.moveTo(MainActivity.screenWidth + 1, Dealer.seatY);
            Animations.setLines(CardTable.formatAmount(state[2]) + "р", null);
            Animations.setMode(2);
            startAutoPlay();
            // A passer-by walks up to the player.
            Dealer.moveSeat(Dealer.seatB, Dealer.rightSeatX, Dealer.seatY, false);
            need = CardTable.betAmounts[0] - state[2];
            notes = 0;
            step = 10;
            return step;
        }
        if (step == 10) {
            // The missing amount is laid out one banknote at a time, the largest first.
            int[] values = CardTable.rubleDenominations;
            if (need >= values[0]) {
                int i = values.length - 1;
                while (values[i] > need)
                    i--;
                Dealer.drawChipRow(notes++, i);
                need -= values[i];
                CardTable.playSound(18, 0, 1);
                Dealer.showBar(300);
                return step;
            }
            int old = state[2];
            state[2] = CardTable.betAmounts[0];
            GameState.saveState();
            Animations.startCount(old, state[2] - old);
            step = 20;
            return step;
        }
        nextStage = 1;
        return -1;
    }

    private static int shop() {
        int[] state = GameState.state;
        if (step == 0) {
            float y = MainActivity.screenHeight * 0.75f;
            GameState.setBackground(98);
            CardTable.CardUtils.visible = false;
            // The draw needs a second seat; this one stays off the screen.
            Dealer.seatB = GameState.createSeat(9, Dealer.seatB);
            Dealer.seatB.moveTo(MainActivity.screenWidth + 1, y);
            Dealer.seatA.moveTo(MainActivity.screenWidth * 0.1f, y);
            Animations.setLines(CardTable.formatAmount(state[2]) + "р", null);
            Animations.setMode(2);
            // Three offers, each shown on a copy of the player's figure.
            CardTable.Deal.deal();
            for (int i = 0; i < 3; i++) {
                handSprites[i] = dressed(i);
                handSprites[i].moveTo(MainActivity.screenWidth * (0.35f + 0.2f * i), y);
            }
            startAutoPlay();
            DurakTable.selectedId = -1;
            Dealer.showBar(10);
            step = 30;
            return step;
        }
        if (step == 30) {
            // handleTouch puts the tapped offer into selectedId.
            int i = DurakTable.selectedId;
            if (i < 0) {
                Dealer.showBar(-1);
                return step;
            }
            int price = CardTable.Deal.deals[i].value;
            if (state[2] >= price) {
                CardTable.Seat old = Dealer.seatA;
                Dealer.seatA = dressed(i);
                Dealer.seatA.moveTo(old.x, old.y);
                old.release();
                state[2] -= price;
                GameState.saveSeat();
                GameState.saveState();
                CardTable.playSound(4, 0, 1);
                Animations.startCount(state[2] + price, -price);
            } else {
                CardTable.playSound(2, 0, 1);
                Dealer.showBar(300);
            }
            step = 40;
            return step;
        }
        // The tapped offer takes back its press offset.
        CardTable.Seat p = handSprites[DurakTable.selectedId];
        float d = MainActivity.screenHeight * 0.005f;
        p.moveTo(p.x - d, p.y + d);
        DurakTable.selectedId = -1;
        Dealer.showBar(10);
        step = 30;
        return step;
    }

    private static int leaveShop() {
        for (int i = 0; i < 3; i++) {
            handSprites[i].release();
            handSprites[i] = null;
        }
        return leave();
    }

    /**
     * Back from the game (9), the grid (11) or the hand-out (13). A game that is on keeps state[4],
     * so ИГРАТЬ resumes it.
     */
    private static int leave() {
        CardTable.stopSounds();
        GameState.saveState();
        MainActivity.rewindStage = 10;
        return 0;
    }

    private static void startAutoPlay() {
        if (!CardTable.autoPlayTask.isRunning()) {
            CardTable.autoPlayTask.setActive(false);
            CardTable.autoPlayTask.start();
        }
    }

    private static void showStakes() {
        Animations.setTarget(CardTable.formatAmount(GameState.state[5] + GameState.state[6]) + "р");
        Animations.setMode(3);
    }

    private static CardTable.Seat dressed(int i) {
        CardTable.Deal deal = CardTable.Deal.deals[i];
        return new CardTable.Seat(0, deal.applyTo(Dealer.seatA.cursor.model, null),
                deal.applyTo(Dealer.seatA.cursor.outfit, null));
    }

    /**
     * Plays one record of the native log: a card played to the table, the table taken or discarded,
     * or cards drawn from the deck.
     */
    private static void animate(int[] r) {
        if (r[0] == 68)
            Dealer.startDeal(Dealer.seatFor(r[1]));
        else if (r[0] == 67 || r[1] == 0)
            CardTable.CardUtils.layoutForAction(r[0]);
        else
            CardTable.CardUtils.dealFrom(r[0], r[2], r[3]);
    }

    private static void nextRecord() {
        CardUtils.shiftRows(CardTable.moveLog);
        CardTable.moveLog[4] = null;
    }
}
