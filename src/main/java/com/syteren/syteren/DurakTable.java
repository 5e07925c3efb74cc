/*
 * Holds the static state and widgets for the card table's lower screen area: a hand panel of card
 * toggles, a four-button menu panel, a sliding text popup, and the vertical slide of whichever
 * panel is shown. initLayout must run before any other method, since it builds the panels, widgets
 * and listeners they all use. dealHand reads the hand from CardTable.cardState, sorts it and
 * assigns target positions that cardAnimator approaches on each panel tick. A card click, or the
 * popup's hide listener, writes CardTable.chosenMove and then calls Dealer.hideBar(true).
 * slideTask moves panelY through advanceAnimation according to animMode.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Color;

@SuppressWarnings("ConstantName")
public class DurakTable {
    /**
     * animMode is 0 when idle or finished, 1 while sliding up, 2 once up and held, and 3 while
     * sliding down. panelY moves toward panelTargetY by at least animStep pixels per tick.
     */
    public static int panelY, panelTargetY, animStep, animMode;
    /**
     * Stands in for the panel extent when slideUp or slideDown is given a null panel.
     */
    public static int defaultPos;

    /**
     * Used as the draw buffer of both handPanel and menuPanel, so only one of them can be drawn
     * into it at a time.
     */
    public static Bitmap backgroundBitmap;
    public static MenuPanel handPanel;
    public static MenuPanel menuPanel;
    public static TextPanel infoPopup;
    /**
     * Holds the tag of the last menu button handled by selectHandler.
     */
    public static int selectedId;
    /**
     * Sizes, snap distance and margin are all derived from the panel sizes in initLayout and stay
     * 0 until it runs.
     */
    private static int cardWidth;
    private static int cardHeight;
    private static int cardMoveStep;
    private static int edgeMargin;
    private static int cardTop;
    /**
     * After initButtons, slots 0 and 1 are action buttons and slots 2 and 3 cycle the sound and
     * sort options. setButtonLabels can rewire all four.
     */
    public static final MenuPanel.ImageToggle[] menuButtons = new MenuPanel.ImageToggle[4];
    public static MenuPanel.TextLabel sortHeader;
    private static final String[][] popupTexts = {
        {"БЕРУ"},
        {"БИТО"},
        {"БЕРИ"}
    };
    /**
     * Turns a tap on a hand card into one legal move entry, hides and disables the hand panel, and
     * releases the dealer's wait with that entry in chosenMove.
     */
    public static final MenuPanel.ClickListener cardClickHandler = new MenuPanel.ClickListener() {
        @Override
        public void onAction(MenuPanel.Widget widget, int x, int y) {
            // Clicks are ignored unless moveResult is 0x44.
            if (CardTable.moveResult != 0x44) {
                return;
            }
            // Collects every legal entry for the tapped card. A card can have more than one entry,
            // one per marker.
            int[] suitCards = new int[CardTable.legalMoves.length];
            int cardCount = 0, transferIndex = -1, cardIdx = -1;
            for (int i=0; i<CardTable.legalMoves.length; i++) {
                // Each legalMoves entry keeps a card code in the low 16 bits and a marker in the
                // high 16 bits. Only entries for the clicked card are collected.
                if ((CardTable.legalMoves[i] & 0xFFFF) == widget.tag) {
                    suitCards[cardCount] = CardTable.legalMoves[i];
                    // Marker 54 marks the transfer entry. processPlayedCards uses the same marker
                    // to badge cards.
                    if ((CardTable.legalMoves[i] >>> 16) == 54) {
                        transferIndex = cardCount;
                    }
                    cardCount++;
                }
            }
            // A card with no legal entry only plays sound 2, and the panel stays active for
            // another tap.
            if (cardCount<1) {
                CardTable.playSound(2, 0, 1F);
                return;
            }
            if (cardCount > 1) {
                if (transferIndex>-1) {
                    // touch position decides whether the transfer entry is used
                    if (y > widget.height/3) {
                        // A tap in the lower two thirds drops the transfer entry. For example,
                        // with three entries and transferIndex 1, cardCount becomes 2, and the
                        // loop copies entry 2 into slot 1 and then stops.
                        cardCount--;
                        // remove the transfer entry by shifting items to the left
                        for (int i=transferIndex; i<cardCount;) {
                            suitCards[i] = suitCards[++i];
                        }
                        if (cardCount == 1)
                            cardIdx = 0;
                    } else {
                        // A tap in the upper third picks the transfer entry directly.
                        cardIdx = transferIndex;
                    }
                }
                if (cardIdx<0) {
                    // pack both card lists, preceded by their lengths
                    int[][] cards = {CardUtils.findCardsByOwner(CardTable.cardState, 0x41),
                            CardUtils.findUnpairedCards(CardTable.cardState)};
                    // Layout example: 3 owned cards and 1 unpaired card give [3, 1, h0, h1, h2,
                    // u0].
                    int[] handCopy = new int[cards[0].length + cards[1].length + 2];
                    for (int i=0; i<handCopy.length; i++)
                        if (i<2) {
                            handCopy[i] = cards[i].length;
                        } else if (i-2<cards[0].length) {
                            handCopy[i] = cards[0][i-2];
                        } else {
                            handCopy[i] = cards[1][i-cards[0].length-2];
                        }
                    // suitCards is sized to all of legalMoves, so only the filled prefix is
                    // passed on.
                    int[] cardList = new int[cardCount];
                    for (int i=0; i<cardCount; i++) {
                        cardList[i] = suitCards[i];
                    }
                    // suitCards is indexed with the result below, so it must lie in
                    // 0..cardCount-1.
                    cardIdx = CardUtils.chooseBestMove(handCopy, cardList, 0);
                }
            } else cardIdx = 0;
            // The panel is disabled first so a second tap cannot send another move before the
            // dealer resumes.
            widget.parent.setActive(false);
            widget.parent.acceptsInput = false;
            widget.visible = false;
            // chosenMove is set before hideBar ends the wait so the stage script sees the chosen
            // entry.
            CardTable.Dealer.stopActiveBubble();
            CardTable.autoPlayTask.idleSince = 0L;
            CardTable.chosenMove = suitCards[cardIdx];
            CardTable.Dealer.hideBar(true);
        }
    };
    /**
     * Runs as the hand panel's action. Each tick moves every visible card halfway toward its
     * target on each axis and snaps once that axis is within cardMoveStep. For example, with a
     * step of 5, a left gap of 100 closes as 50, 25, 12, 6 and 3, and the remaining 4 snaps.
     */
    private static Runnable cardAnimator = new Runnable() {
        @Override
        public void run() {
            boolean settled = true;
            for (int i = 0; i < visibleCount; i++) {
                int j = visibleIdx[i];
                int top = cards[j].top;
                int left = cards[j].left;
                int dTop = targetTop[j] - top, dLeft = targetLeft[j] - left;
                if (dLeft!=0 || dTop!=0) {
                    if (Math.abs(dLeft)<cardMoveStep) {
                        cards[j].left = targetLeft[j];
                    } else cards[j].left+=dLeft/2;
                    if (Math.abs(dTop)<cardMoveStep) {
                        cards[j].top = targetTop[j];
                    } else cards[j].top+=dTop/2;
                    // right and bottom are recomputed from the new left and top so the hit area
                    // follows the drawn card.
                    cards[j].right = cards[j].left + cards[j].width;
                    cards[j].bottom = cards[j].top + cards[j].height;
                    settled = false;
                }
            }
            handPanel.draw();
            // Once a tick moves no card, updatePeriod(-1) is called and the panel is deactivated.
            if (settled) {
                handPanel.updatePeriod(-1);
                handPanel.setActive(false);
            }
        }
    };
    /**
     * Slot 0 is never created or used, because every loop starts at 1. Slots 1 to 52 hold one
     * widget each.
     */
    public static final MenuPanel.ImageToggle[] cards = new MenuPanel.ImageToggle[53];
    private static int[] targetLeft = new int[cards.length];
    private static int[] targetTop = new int[cards.length];
    /**
     * visibleIdx[0..visibleCount-1] lists the indices into cards of the widgets attached to
     * handPanel.
     */
    private static int[] visibleIdx = new int[52];
    private static int visibleCount = 0;

    /**
     * Slot 1 of each label pair is filled in by cycleOption from the matching values array.
     */
    private static final String[] optionLabel = {"звук", null};
    private static final String[] optionValues = {"выкл", "вкл"};
    private static final String[] sortLabel = {"сорт по", null};
    /**
     * Index 0 is shown only while GameState.state[1] is still 0, because cycling wraps to 1.
     */
    private static final String[] sortValues = {null, "масти", "росту", "росту+коз"};
    private static final int[] optionColors = {Color.LTGRAY, Color.BLACK};
    private static final int[] sortColors = {Color.TRANSPARENT, Color.BLACK, Color.rgb(0,150,0), Color.BLUE};

    /**
     * Does nothing if the popup is hidden or already off the left edge, so it is safe to call
     * repeatedly.
     */
    public static void dismissInfoPopup(boolean forceUpdate) {
        if (infoPopup.currentX < 0 || (!infoPopup.visible)) {
            return;
        }
        // The target is 1.5 popup widths left of the screen, so the popup leaves completely.
        // onDoneListener then hides it because currentX is negative.
        infoPopup.targetX = (int)(infoPopup.bitmap.getWidth()*-1.5F);
        infoPopup.startAnimation(1, 10, 0, forceUpdate);
    }

    /**
     * Parks the sliding panel just below the screen in idle mode and detaches every card widget.
     */
    public static void resetRound() {
        infoPopup.collapse();
        panelY = MainActivity.screenHeight + 1;
        animMode = 0;
        infoPopup.visible = false;
        relayoutHand();
    }

    /**
     * Detaches the cards but keeps visibleCount, so dealHand is expected to rebuild the visible
     * list afterwards.
     */
    public static void relayoutHand() {
        // clear cards from the hand panel
        for (int i=1; i<DurakTable.cards.length; i++) {
            if (DurakTable.cards[i].parent!=null) {
                DurakTable.handPanel.removeChild(DurakTable.cards[i]);
            }
        }
    }

    /**
     * Changes only the overlay flags. updatePeriod(10) restarts the panel ticks so cardAnimator
     * redraws.
     */
    public static void refreshCardImages() {
        // Redraw cards with/without overlays
        for (int i=0; i<visibleCount; i++) {
            DurakTable.cards[visibleIdx[i]].showOverlay = BotPlayer.isKnown(
                    DurakTable.cards[visibleIdx[i]].tag);
        }
        handPanel.updatePeriod(10);
    }

    /**
     * Same detaching as relayoutHand, followed by an immediate redraw of the emptied panel.
     */
    public static void refreshHand() {
        for (int i=1; i<DurakTable.cards.length; i++) {
            if (DurakTable.cards[i].parent!=null) {
                DurakTable.handPanel.removeChild(DurakTable.cards[i]);
            }
        }
        DurakTable.handPanel.draw();
    }

    /**
     * Returns handPanel once the hand is laid out, or null when the hand is empty.
     */
    public static MainActivity.ScheduledTask dealHand(boolean animate) {
        // Show hand cards panel
        // Drop hidden cards from the panel
        for (int i=1; i<cards.length; i++) {
            if (!cards[i].visible && (cards[i].parent!=null))
                handPanel.removeChild(cards[i]);
        }
        // Queries the same owner code that the click handler uses for its own cards.
        int[] hand = CardUtils.findCardsByOwner(CardTable.cardState, 0x41);

        // sortMode first holds the sort option, and later serves as the swap flag and then as the
        // gap between cards.
        int sortMode = CardTable.GameState.state[1];
        if (hand!=null && sortMode>0) {
            // sort cards by the chosen order, trumps first
            int trumpSuit = CardUtils.getTrumpSuit(CardTable.cardState);
            int[] keys = new int[hand.length];
            for (int i=0; i < keys.length; i++) {
                // Card codes are suit*13+rank, so code 28 is suit 2, rank 2.
                boolean isTrump = trumpSuit == hand[i] / 13;
                int key = 0, rank = hand[i] % 13;
                // Mode 1 puts trumps first (keys -13..-1), then the rest by code, which groups
                // them by suit. With trump suit 2, card 28 keys -11 and card 5 keys 5.
                if (sortMode==1) key = isTrump? rank - 13 : hand[i];
                // Mode 2 orders by rank, with a trump placed before a non-trump of the same rank.
                // For example, rank 4 gives 8 for a trump and 9 otherwise.
                if (sortMode==2) key = 2*rank + (isTrump? 0:1);
                // Mode 3 puts trumps first, then the rest by rank alone.
                if (sortMode==3) key = isTrump? rank - 13 : rank;
                keys[i] = key;
            }
            // Bubble sort that moves keys and hand together. Each pass sets the flag to 1, and any
            // swap leaves it at 0, so passes repeat until one makes no swap.
            do {
                sortMode = 1;
                for (int i=1; i < keys.length; i++) {
                    if (keys[i-1]>keys[i]) {
                        sortMode = keys[i-1];
                        keys[i-1] = keys[i];
                        keys[i] = sortMode;
                        sortMode = hand[i-1];
                        hand[i-1] = hand[i];
                        hand[i] = sortMode;
                        sortMode = 0;
                    }
                }
            } while (sortMode == 0);
        }
        int xBase, handSize = hand==null? 0 : hand.length;
        visibleCount = 0;
        for (int i=1; i<cards.length; i++) {
            if (cards[i].parent!=null) {
                // With an empty hand, attached cards are hidden rather than detached.
                if (handSize==0) {
                    cards[i].visible = false;
                } else {
                    visibleIdx[visibleCount] = i;
                    visibleCount++;
                }
            }
        }
        if (handSize < 1)
            return null;
        // xBase becomes the free width left after the margins. When negative, the cards must
        // overlap.
        xBase = handSize*(cardWidth);
        xBase = (handPanel.width-edgeMargin*2-xBase);
        // Positive space is split into handSize+1 gaps, and overflow is spread over the handSize-1
        // joins. For a width of 1000, margin 10 and card width 100, 6 cards give 380/7=54, which
        // is capped to 10. Twelve cards give -220/11=-20, so the last card ends at 990.
        sortMode = xBase/((xBase>0? 1:-1) + handSize);
        if (sortMode > edgeMargin)
            sortMode = edgeMargin;
        for (int j = 0; j<handSize; j++) {
            int N = hand[j] & 0xFFFF;
            // Looks for a visible widget that already shows this card, so it keeps its current
            // position and animates from there.
            for (xBase = 0; xBase<visibleCount; xBase++) {
                if (cards[visibleIdx[xBase]].visible && (cards[visibleIdx[xBase]].tag==N)) {
                    break;
                }
            }
            boolean addedCard = false;
            // No widget shows this card, so the first detached widget is taken, given the card
            // image, and appended to the visible list.
            if (xBase==visibleCount) {
                // Add card to panel
                xBase=-1;
                for (int i=1; i<cards.length; i++) {
                    if (cards[i].parent==null) {
                        cards[i].tag=N;
                        cards[i].setImage(CardTable.cardBitmaps[N], false, true);
                        handPanel.addChild(cards[i]);
                        cards[i].visible = true;
                        addedCard = true;
                        visibleIdx[visibleCount] = i;
                        visibleCount++;
                        xBase=i;
                        break;
                    }
                }
            } else {
                xBase = visibleIdx[xBase];
            }
            // A card's target x depends only on its sorted slot j, so reordering the hand slides
            // cards sideways.
            targetLeft[xBase] = edgeMargin + j*(cardWidth+sortMode);
            if (addedCard) {
                cards[xBase].left = targetLeft[xBase];
                // A new card starts at screenHeight and slides up to cardTop. Cards already shown
                // keep their targetTop.
                cards[xBase].top = MainActivity.screenHeight;
                targetTop[xBase] = cardTop;
            }
            // The z-order follows the sorted order, so later cards are drawn over earlier ones
            // where they overlap.
            cards[xBase].zOrder = j + 1;
            cards[xBase].setSelected(false);
            cards[xBase].showBadge = false;
            cards[xBase].showOverlay = BotPlayer.isKnown(N);
            // Without animation, cards jump straight to their targets. A new card's targetTop is
            // already cardTop at this point.
            if (!animate) {
                cards[xBase].setPosition(targetLeft[xBase], targetTop[xBase]);
            }
        }
        // With animation, updatePeriod(10) starts the ticks that run cardAnimator. Otherwise a
        // single draw shows the final layout.
        handPanel.sortChildren();
        if (animate) {
            handPanel.updatePeriod(10);
        } else {
            handPanel.draw();
        }
        return handPanel;
    }

    /**
     * Scans the entries for the table: marker 54 entries put badges on matching hand cards, and an
     * entry with code above 53 selects the popup text. Returns handPanel when no such action entry
     * exists, otherwise null.
     */
    public static MainActivity.ScheduledTask processPlayedCards(boolean firstCall, int[] cards, int scaleFactor) {
        // high-level logic for played cards on board
        int[] redrawCards = new int[cards.length];
        int actionCode = -1;
        int badgeCount = 0;
        boolean showPopup = false;
        for (int i=0; i<cards.length; i++) {
            int code = cards[i]&0xFFFF;
            int marker = (cards[i]>>>16);
            // If several action entries are present, the last one wins.
            if (code > 53) {
                actionCode = cards[i];
            }
            if (marker == 54) {
                redrawCards[badgeCount] = code;
                badgeCount++;
            }
        }
        // Cards not in the visible hand are skipped without error.
        for (int i=0; i<badgeCount; i++) {
            for (int j=0; j<DurakTable.visibleCount; j++) {
                if (DurakTable.cards[DurakTable.visibleIdx[j]].tag==redrawCards[i]) {
                    DurakTable.cards[DurakTable.visibleIdx[j]].showBadge = true;
                    handPanel.updatePeriod(10);
                    break;
                }
            }
        }
        boolean noAction = actionCode==-1;
        if (!noAction) {
            String[] str = null;
            int action = actionCode&0xFFFF;
            // Action 54 and action 55 pick popup texts. Action 55 uses a different row once
            // CardUtils.isFinished reports the game over. Any other action code leaves str null,
            // so no text is set.
            if (action==54) {
                str = popupTexts[0];
            }
            if (action==55) {
                if (CardUtils.isFinished(CardTable.cardState)) {
                    str = popupTexts[2];
                } else {
                    str = popupTexts[1];
                }
            }
            // animSpeed carries the whole action entry. onHideListener later copies it to
            // chosenMove.
            infoPopup.animSpeed = actionCode;
            // The comparison is by array reference against the popupTexts rows.
            if ((infoPopup.getLines() != str) || (!infoPopup.visible)
                    || infoPopup.currentX <= -1) {
                // A hidden popup starts one width left of the screen, just above the hand panel,
                // and slides in to edgeMargin at the same height.
                if (!infoPopup.visible) {
                    infoPopup.currentX = -infoPopup.bitmap.getWidth();
                    infoPopup.currentY = MainActivity.screenHeight -
                            handPanel.height - infoPopup.bitmap.getHeight();
                    infoPopup.targetX = edgeMargin;
                    infoPopup.targetY = infoPopup.currentY;
                    infoPopup.visible = true;
                    // Without new text, the slide-in starts only on the first call.
                    showPopup = firstCall;
                }
                if (str!=null) {
                    infoPopup.setLines(str);
                    infoPopup.draw();
                    showPopup = true;
                }
            }
        }
        if (showPopup) {
            infoPopup.startAnimation(1, 10, scaleFactor, true);
        }
        return noAction? handPanel:null;
    }

    /**
     * Places the popup above the current top of the sliding panel, so it follows panelY rather
     * than the hand panel's height.
     */
    public static void showMessage(String msg, int animOffset) {
        infoPopup.currentX = -infoPopup.bitmap.getWidth();
        infoPopup.currentY = panelY - infoPopup.bitmap.getHeight();
        infoPopup.targetX = edgeMargin;
        infoPopup.targetY = infoPopup.currentY;
        infoPopup.visible = true;
        infoPopup.setLines(new String[]{msg});
        // animOffset rides in animSpeed and reaches chosenMove when the popup hides.
        infoPopup.animSpeed = animOffset;
        infoPopup.draw();
        infoPopup.startAnimation(1, 10, 0, true);
    }

    /**
     * idx steps the sound option and idx2 steps the sort option. Each is normally 0 or 1, and the
     * labels and colours are repainted either way.
     */
    public static void cycleOption(int idx, int idx2) {
        int[] stateVars = CardTable.GameState.state;
        stateVars[0]+=idx;
        if (stateVars[0]>=optionValues.length)
            stateVars[0]=0;
        optionLabel[1] = optionValues[stateVars[0]];
        menuButtons[2].setLabels(optionLabel);
        menuButtons[2].textColor = optionColors[stateVars[0]];

        stateVars[1]+=idx2;
        // The sort option wraps to 1, not 0. For example, 3 plus 1 gives 4, which becomes 1.
        if (stateVars[1]>=sortValues.length)
            stateVars[1]=1;
        sortLabel[1] = sortValues[stateVars[1]];
        menuButtons[3].setLabels(sortLabel);
        menuButtons[3].textColor = sortColors[stateVars[1]];

        // The sound plays only when a step actually happened, so initButtons can repaint silently
        // with (0, 0).
        if (idx+idx2!=0)
            CardTable.playSound(1, 0, 1F);
    }

    /**
     * Must run before initButtons, dealHand or any popup call, because they use the widgets
     * created here.
     */
    public static void initLayout() {
        // Example: a screen height of 1000 gives a minimum slide step of 12 pixels.
        animStep = MainActivity.screenHeight/80;
        if (animStep < 1)
            animStep = 1;
        backgroundBitmap = Bitmap.createBitmap(MainActivity.screenWidth,
                (int)(MainActivity.screenHeight*0.33F), MainActivity.bitmapConfig);
        handPanel = new MenuPanel(0, 0, 0, MainActivity.screenWidth,
                (int)(MainActivity.screenHeight*0.25F));
        handPanel.setBuffer(backgroundBitmap);
        handPanel.backgroundColor = Color.rgb(0,125,0);
        // cardAnimator runs as this panel's action, so card movement advances only while the panel
        // is ticking.
        handPanel.action = cardAnimator;
        cardMoveStep = (int)(handPanel.width * 0.01F);
        if (cardMoveStep<1)
            cardMoveStep = 1;
        edgeMargin = (int)(handPanel.height * 0.05F);
        cardTop = edgeMargin;
        // Cards are 1.5 times the panel height, so they extend past its bottom edge. A panel
        // height of 200 gives a 300x200 card and a 10-pixel margin.
        cardHeight = (int)(handPanel.height * 1.5F);
        cardWidth = cardHeight*2/3;
        // The eye marker is a third of the card width and centred at its top. The splitter is
        // inset by 3% on each side.
        CardTable.eyeSprite.setWidth(cardWidth/3);
        CardTable.eyeSprite.offsetX  = (cardWidth - CardTable.eyeSprite.scaledWidth) / 2;
        CardTable.eyeSprite.offsetY  = 0;
        int margin = (int)(cardWidth*0.03F);
        CardTable.splitterSprite.setWidth(cardWidth - 2*margin);
        CardTable.splitterSprite.offsetX = margin;
        CardTable.splitterSprite.offsetY = margin;
        // Every card widget sends its release to cardClickHandler.
        for (int i=1; i<cards.length; i++) {
            cards[i] = new MenuPanel.ImageToggle();
            cards[i].setBounds(0, cardTop, cardWidth, cardHeight);
            cards[i].pressDuration = 100;
            cards[i].onDeselect = cardClickHandler;
        }
        menuPanel = new MenuPanel(0, 0, 0,
                MainActivity.screenWidth, (int)(MainActivity.screenHeight*0.35F));
        menuPanel.setBuffer(backgroundBitmap);
        int headerHeight = (int)(menuPanel.height * 0.2F);
        sortHeader = new MenuPanel.TextLabel(0,0, menuPanel.width, headerHeight);
        sortHeader.shadow = true;
        sortHeader.inactiveColor = Color.rgb(0, 150, 250);
        sortHeader.setTextSize(headerHeight);
        menuPanel.addChild(sortHeader);
        int buttonWidth = (int)(menuPanel.width*0.22F);
        // Four buttons at 22% leave room for five equal gaps. A width of 1000 gives buttons of 220
        // with a gap of 24, at x = 24, 268, 512 and 756.
        int gap = (menuPanel.width - buttonWidth*4)/5; // space between menu items
        int buttonHeight = menuPanel.height - headerHeight - gap*2;
        for (int i=0; i<4; i++) {
            menuButtons[i] = new MenuPanel.ImageToggle(i*(gap+buttonWidth) + gap,
                    headerHeight+gap, buttonWidth, buttonHeight);
            menuButtons[i].tag = i;
            menuPanel.addChild(menuButtons[i]);
        }
        // Popup messages
        int popupWidth = (int)(MainActivity.screenWidth*0.20F);
        int popupHeight = (int)(MainActivity.screenHeight*0.17F);
        infoPopup = new TextPanel(popupWidth, popupHeight);
        infoPopup.animDuration = 100;
        infoPopup.setTextSize(popupHeight*0.5F);
        infoPopup.visible = false;
        // After any slide, a popup left of the screen edge is hidden, which completes
        // dismissInfoPopup.
        infoPopup.onDoneListener = new Runnable() {
            @Override
            public void run() {
                if (infoPopup.currentX<0) {
                    infoPopup.visible = false;
                }
            }
        };
        // While the popup is on screen, hand taps are blocked, and the dealer's bubble and the
        // autoplay idle timer are reset.
        infoPopup.onShowListener = new Runnable() {
            @Override
            public void run() {
                CardTable.playSound(1, 0, 1F);
                CardTable.autoPlayTask.idleSince=0L;
                CardTable.Dealer.stopActiveBubble();
                handPanel.acceptsInput = false;
            }
        };
        // animSpeed holds whatever processPlayedCards or showMessage stored, so hiding the popup
        // answers the dealer with that value.
        infoPopup.onHideListener = new Runnable() {
            @Override
            public void run() {
                // Sends the popup away, then hands the stored entry on and ends the wait.
                DurakTable.dismissInfoPopup(false);
                CardTable.chosenMove = infoPopup.animSpeed;
                CardTable.Dealer.hideBar(true);
            }
        };
    }

    /**
     * Requires initLayout. Buttons 0 and 1 become captioned selections, and buttons 2 and 3 become
     * option cyclers.
     */
    public static void initButtons() {
        String[][] captions = {{"ИГРАТЬ"},{"МАГАЗИН"}};
        MenuPanel.ClickListener hBtn = new MenuPanel.ClickListener() {
            @Override
            public void onAction(MenuPanel.Widget widget, int x, int y) {
                // Tag 2 steps only the sound option and tag 3 steps only the sort option.
                cycleOption(widget.tag == 2? 1 : 0,
                        widget.tag == 3? 1 : 0);
            }
        };
        sortHeader.visible = true;
        for (int i=0; i<4; i++) {
            menuButtons[i].visible = true;
            float textSize;
            if (i<2) {
                menuButtons[i].setLabels(captions[i]);
                menuButtons[i].onDeselect = selectHandler;
                textSize = menuButtons[i].width * 0.23F;
                menuButtons[i].pressDuration = 200;
                if (i==0) {
                    menuButtons[i].fillColor = Color.YELLOW;
                }
            } else {
                menuButtons[i].onDeselect = hBtn;
                menuButtons[i].pressDuration = 50;
                textSize = menuButtons[i].width * 0.2F;
                menuButtons[i].fillColor = Color.WHITE;
            }
            menuButtons[i].setTextSize(textSize);
        }
        cycleOption(0, 0);
    }

    /**
     * Shows one button per label row and hides the rest. More than four rows are ignored.
     */
    public static void setButtonLabels(String[][] labels) {
        sortHeader.visible = false;
        for (int i=0; i<4; i++) {
            menuButtons[i].visible = i < labels.length;
            if (menuButtons[i].visible) {
                menuButtons[i].fillColor = Color.WHITE;
                menuButtons[i].pressDuration = 200;
                menuButtons[i].setLabels(labels[i]);
                menuButtons[i].onDeselect = selectHandler;
                float textSize = menuButtons[i].width * 0.22F;
                menuButtons[i].setTextSize(textSize);
            }
        }
    }

    /**
     * Records which button was released, then hides the menu panel that contains it.
     */
    private static final MenuPanel.ClickListener selectHandler = new MenuPanel.ClickListener() {
        @Override
        public void onAction(MenuPanel.Widget widget, int x, int y) {
            CardTable.Dealer.stopActiveBubble();
            DurakTable.selectedId = widget.tag;
            CardTable.playSound(0, 0, 1F);
            widget.parent.hide(false);
        }
    };

    /**
     * Drives the panel slide every tick. In mode 1 it snaps to the target and switches to mode 2.
     * In mode 3, advanceAnimation switches to mode 0, and the next tick snaps and stops.
     */
    protected static MainActivity.ScheduledTask slideTask = new MainActivity.ScheduledTask(new Runnable() {
        @Override
        public void run() {
            if (animMode == 2) {
                // panel is fully shown, nothing left to animate
                slideTask.stop(false);
                return;
            }
            if (advanceAnimation()) {
                panelY = panelTargetY;
                if (animMode==1) {
                    animMode=2; // slide up finished, hold the position
                }
                if (animMode==0) {
                    slideTask.stop(false);
                }
            }
        }
    });

    /**
     * The panel always starts just below the screen. Its target top leaves room for the panel's y
     * offset plus its height. For example, a screen of 1000 and a 250-high panel at y 0 give a
     * target of 750.
     */
    public static void slideUp(MenuPanel targetPanel, boolean playSound) {
        panelY = MainActivity.screenHeight+1;
        int y = (targetPanel!=null)? targetPanel.y+targetPanel.height : defaultPos;
        panelTargetY = MainActivity.screenHeight - y;
        animMode = 1;
        // A null panel uses flag 2. slideDown sets bit 1 on top of the same value.
        slideTask.flag = (targetPanel!=null)? targetPanel.flag : 2;
        slideTask.active = true;
        // A task that is already running only has its period updated, so a slide can be retargeted
        // mid-move.
        if (slideTask.isRunning()) {
            slideTask.updatePeriod(10);
        } else {
            slideTask.setPeriod(10);
        }
        if (playSound) {
            CardTable.playSound(6, 0, 1F);
        }
    }

    /**
     * Unlike slideUp, this keeps the current panelY, so the panel moves down from wherever it is.
     */
    public static void slideDown(MenuPanel targetPanel, boolean playSound) {
        int y = (targetPanel!=null)? targetPanel.height : defaultPos;
        // The target lies half the panel height past the screen bottom. Mode 0 is set once
        // panelY passes screenHeight.
        panelTargetY = MainActivity.screenHeight + y/2;
        animMode = 3;
        slideTask.flag = ((targetPanel!=null)? targetPanel.flag : 2) | 1;
        slideTask.active = true;
        if (!(slideTask.isRunning())) {
            slideTask.setPeriod(10);
        } else {
            slideTask.updatePeriod(10);
        }
        // For the hand panel, the popup is sent away and the panel is redrawn with its elapsed
        // count reset.
        if (targetPanel==handPanel) {
            dismissInfoPopup(false);
            targetPanel.elapsed = 0;
            targetPanel.draw();
        }
    }

    /**
     * Moves panelY one step and returns true when the slide has reached its end. The step is a
     * tenth of the remaining distance, but never smaller than animStep in the mode's direction.
     */
    public static boolean advanceAnimation() {
        int step = panelTargetY - panelY;
        if (step==0 || animMode==0) {
            return true;
        }
        // Example: a gap of -251 steps -25. A gap of -50 gives -5, which is below an animStep of
        // 12, so the step becomes -12.
        step/=10;
        if (Math.abs(step)<animStep) {
            // Adjust step value to specify direction
            if (animMode==1) {
                step = -animStep;
            }
            if (animMode==3) {
                step = animStep;
            }
        }
        panelY+=step;
        // An upward slide ends once it passes the target. The caller then snaps panelY back onto
        // panelTargetY.
        if (animMode==1) {
            if (panelY < panelTargetY){
                return true;
            }
        }
        // A downward slide ends as soon as the panel leaves the screen, before it reaches its
        // deeper target.
        if (animMode==3) {
            if (panelY > MainActivity.screenHeight) {
                animMode=0;
            }
        }
        return false;
    }
}
