/*
 * Holds the shared static state, asset loading, input routing and drawing for a two-seat card
 * table screen on Android. init loads the packed bitmaps and sounds, restores saved progress and
 * builds the nested helpers. drawTable and handleTouch then branch on StageScript.nextStage, so
 * the same fields serve the level-select grid, the menu backdrop and the table itself. On the
 * table, CardUtils eases up to twelve card or chip entries into place through the cardStack task;
 * when they settle it calls Dealer, whose seat animations fire tickTask and waitTask to update
 * ChipRows. GameState writes state and cardState to SharedPreferences, and Deal with BitStream
 * derives three priced offers from the current date and time. Everything is public static and
 * shared, so init must finish before any draw or touch call.
 */
package com.syteren.syteren;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class CardTable {
    public static int[] legalMoves;
    public static int chosenMove;
    /**
     * Packed result consumed by GameState.applyCommand: the low 16 bits are the outcome code (65,
     * 66 or 69 are acted on) and the high 16 bits are a multiplier for the stake or side bet.
     */
    public static int moveResult;
    /**
     * Two text lines for the info panel header; drawInfoPanel draws entries 0 and 1, and
     * handleTouch replaces the whole array whenever the header is tapped.
     */
    public static String[] popupLines;
    public static MainActivity nativeBridge;
    public static BitmapAtlas assets;
    public static Typeface tableFont;
    /**
     * Scale from design units to pixels, set in init as screenHeight / 280 and snapped to exactly
     * 1 when within ten percent of it; seat sizes, label sizes and hit boxes multiply by it.
     */
    public static float UIScale;
    /**
     * Pixel size of card bitmap 4, taken in init as the reference card size for Animations and
     * CardUtils scaling.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static Bitmap[] cardBitmaps;
    public static Bitmap[] backBitmaps;
    public static Bitmap[] suitIcons;
    /**
     * Hand animation found by name in init; Dealer.startCard plays it for every card gesture a
     * seat makes.
     */
    public static Cursor.Animation layout;
    public static Bitmap background;
    public static ScaledSprite backdrop;
    static SoundPool soundPool;
    /**
     * Stream id of the latest play call; stopSounds stops it and the six ids just below it.
     */
    public static int lastSoundStream;
    public static final Random random = new Random();
    public static final ScaledSprite eyeSprite = new ScaledSprite();
    public static final ScaledSprite splitterSprite = new ScaledSprite();
    /**
     * One face per opponent cell of the 3x3 grid, filled from the loaded list after the card, back
     * and suit images.
     */
    public static final Bitmap[] faceBitmaps = new Bitmap[9];
    /**
     * Chip values in ascending order; the index is shared by chipBitmaps and CardUtils.handCounts,
     * and drawStack walks it from the top down to split an amount greedily.
     */
    public static final int[] rubleDenominations = new int[]{
            10, 50, 100, 200, 500, 1000, 2000, 5000
    };
    private static final Bitmap[] chipBitmaps = new Bitmap[rubleDenominations.length];
    public static Paint paint = new Paint();
    /**
     * The single task that runs settleTask; every CardUtils method that moves cards activates it
     * and most return it so callers can wait on it.
     */
    public static final CardUtils cardStack = new CardUtils(
            CardUtils.settleTask);
    public static final AutoPlayTask autoPlayTask = new AutoPlayTask();
    /**
     * Pool sample ids indexed by sound number, the same number passed to playSound; loadSounds
     * fills only the indices whose packed entry was found.
     */
    public static final int[] soundIds = new int[100];
    /**
     * Base volume per sound number; after a successful load the first 22 are multiplied by 4 and
     * playSound clamps the product to 1, so 0.1 plays at 0.4 while 0.5 becomes 2.0 and plays at
     * 1.0.
     */
    public static final float[] soundVolumes = new float[]{
            0.04f, 0.5f, 0.1f, 0.1f, 0.1f, 0.05f, 0.1f, 0.1f, 0.1f, 0.1f, 0.03f,
            0.1f, 0.1f, 0.1f, 0.1f, 0.06f, 0.015f, 0.1f, 0.03f, 0.01f, 0.2f,
            0.03f, 0.1f, 0.2f
    };
    /**
     * File name per sound number inside the packed sound file; the array position is the sound
     * number, and loadSounds loads only those entries whose lookup gave a non-negative offset.
     */
    private static final String[] soundFiles = new String[]{"click0.mp3",
            "click1.mp3", "click2.ogg", "tic.mp3", "buy.mp3", null,
            "show_wind.mp3", "hide_wind.mp3", null, null, "stuk.mp3",
            null, null, null, null, "loss.mp3", "gong.mp3",
            null, "wave.mp3", "jump.mp3", "say.mp3", "take.mp3", "aplod.mp3",
            null,};
    /**
     * Stays 0 until loadSounds finishes, which keeps scaleVolumes from touching the volumes before
     * the samples exist.
     */
    private static int soundCount = 0;
    /**
     * The first 52 entries are per-card. saveState writes the value negated for cards flagged in
     * BotPlayer.knownCards.
     */
    public static final int cardState[] = new int[116];
    /**
     * Row 0 is read by Dealer.dealTask and attackTask as side key, card index, slot index, stack
     * count for ChipRows and the card being covered, at positions 1 to 5.
     */
    public static final int moveLog[][] = new int[5][];

    // finishes a round once the table has settled: 65 and 66 are the two sides
    private static Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Clears the attachment layer 0 that waitTask put on the seat matching the settled
            // action.
            Dealer.seatFor(CardUtils.actionType).cursor.reset(0);
            // handEmpty is set by settleTask, so the hand and counter refresh runs only when at
            // least one real card or card back was among the settled entries.
            if (!CardUtils.handEmpty) {
                if (CardUtils.actionType == 65)
                    DurakTable.dealHand(true);
                else if (CardUtils.actionType == 66)
                    Animations.draw(1);
                // Counts the cardState entries owned by the acting side and redraws that side's
                // card-back row with at most 13 backs.
                int n_d = com.syteren.syteren.CardUtils.countByOwner(cardState,
                        CardUtils.actionType);
                ChipRows.setStack(CardUtils.actionType, n_d);
            }
        }
    };
    /**
     * Scratch objects shared by nearly every drawing method here; each user sets the scale,
     * colour, style and typeface it needs, because whatever the previous caller left is still set.
     */
    private static Matrix scratchMatrix = new Matrix();
    private static Paint scratchPaint = new Paint();
    /**
     * Opponent names indexed like the grid cells: row-major, three per row, matching faceBitmaps,
     * betAmounts, opponentModels and GameState.levelLimits.
     */
    public static final java.lang.String[] opponentNames = new java.lang.String[]{
            "БУРАТИНО",
            "ГАВРЮША",
            "СЕЛЕЗЕНЬ",
            "МЕНТ",
            "АЙБОЛИТ",
            "ЗЕК",
            "Т-800",
            "СМЕРТЬ",
            "ХХХ"
    };
    /**
     * Minimum stake printed on each grid cell, in the same cell order as opponentNames.
     */
    public static final int[] betAmounts = new int[]{20, 50, 100, 200, 500,
            1000, 2000, 5000, 10000};
    /**
     * Index into Cursor.models for each opponent cell, used by GameState.createSeat; cells past
     * the end fall back to model 4.
     */
    public static final int[] opponentModels = {33, 3, 17, 12, 67, 9, 19, 32, 35};
    /**
     * Grid geometry recorded by drawInfoPanel for handleTouch: [0] left x of the first column (0
     * means not drawn yet), [1] top y of the first row, [2] column width, [3] row pitch, [4] outer
     * margin, [5] highlight flag (1 shows one pressed cell, 99 marks a header tap).
     */
    public static final float[] gridMetrics = new float[6];
    /**
     * Which of the nine grid cells can be picked; disabled cells are drawn faded and ignored by
     * handleTouch.
     */
    public static final boolean enabledCells[] = new boolean[9];

    /**
     * Runs once at start-up; native_init must come before Cursor.init, and the atlases must exist
     * before any helper that reads the loaded bitmaps.
     */
    public static void init(MainActivity activity) {
        nativeBridge = activity;
        // Example: a 560 px tall screen gives 2.0, while 300 px gives about 1.07 and is snapped to
        // 1.0.
        float h = MainActivity.screenHeight;
        UIScale = h * 1.0f / 280;
        if (UIScale >= 0.9f && UIScale <= 1.1f)
            UIScale = 1.0f;
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // Native setup has to precede Cursor.init and the animation lookup that follows.
        nativeBridge.native_init();
        Cursor.init(nativeBridge);
        layout = Cursor.findAnimation("LEFT_HAND_TO_BOTTOM");
        Cursor.imageAtlas = new BitmapAtlas(MainActivity.assets, "IMG.bin", true);
        assets = new BitmapAtlas(MainActivity.assets, "PICS.bin", false);
        // Resulting list layout: 0..51 card faces, 52..69 nine pairs of backs, 70..73 suit icons,
        // 74 eye, 75 splitter, 76 table image, 77 menu image, 78..86 faces and 87..94 chips;
        // loadBitmaps returns results in the same positions.
        int nBitmaps = 79 + faceBitmaps.length + chipBitmaps.length;
        java.lang.String[] list = new java.lang.String[nBitmaps];
        for (int i = 0; i < 52; i++)
            list[i] = String.valueOf(i) + ".png";
        for (int i = 0; i < 9; i++) {
            String s2 = String.valueOf(i);
            // Each back set takes two slots; setTable later uses the even one as the table card
            // back and the odd one as the ChipRows back for that table index.
            list[52 + i * 2] = "r" + s2 + ".png";
            list[52 + i * 2 + 1] = "r" + s2 + "_.png";
        }
        for (int i = 0; i < 4; i++)
            list[70 + i] = "m" + String.valueOf(i) + ".png";
        list[74] = "eye.png";
        list[75] = "splitter.png";
        list[76] = "fon_tbl.jpg";
        list[77] = "mainmenu.jpg";
        for (int i = 0; i < faceBitmaps.length; i++)
            list[77 + 1 + i] = "face" + String.valueOf(i) + ".png";
        for (int i = 0; i < rubleDenominations.length; i++)
            list[77 + faceBitmaps.length + 1 + i] = "rub" + String.valueOf(rubleDenominations[i]) + ".jpg";
        // Loading all images in one call keeps the positions in result aligned with the names in
        // list, which every copy loop below depends on.
        Bitmap[] result = assets.loadBitmaps(list, false);
        cardBitmaps = new Bitmap[52];
        for (int i = 0; i < 52; i++)
            cardBitmaps[i] = result[i];
        backBitmaps = new Bitmap[18];
        for (int i = 0; i < backBitmaps.length; i++)
            backBitmaps[i] = result[52 + i];
        suitIcons = new Bitmap[4];
        for (int i = 0; i < 4; i++)
            suitIcons[i] = result[70 + i];
        eyeSprite.bitmap = result[74];
        splitterSprite.bitmap = result[75];
        // A card face that failed to load gets state 68 in cardState.
        for (int i = 0; i < cardBitmaps.length; i++) {
            if (cardBitmaps[i] == null)
                cardState[i] = 68;
        }

        // Card 4 is only the size reference; all faces are expected to share its dimensions.
        cellWidth = cardBitmaps[4].getWidth();
        cellHeight = cardBitmaps[4].getHeight();

        // Order matters: sounds set Cursor.config after Cursor.init; loadState must precede
        // DurakTable.init; CardUtils.init needs suitIcons and the cell size.
        loadSounds(nativeBridge, "SNDS.mid");
        // loadState fills GameState.state and cardState before any helper reads them.
        GameState.loadState();
        DurakTable.initLayout();
        // CardUtils.init receives the table image at position 76 and needs suitIcons and
        // cellWidth, both set above.
        CardUtils.init(result[76]);
        Animations.init();
        MenuPanel.register();
        ChipRows.init();
        BubbleManager.initScale();
        // Flag set on the idle task before any stage uses it.
        Dealer.idleTask.flag = 1;
        DurakTable.infoPopup.enabled = false;
        backdrop = new ScaledSprite();
        backdrop.bitmap = result[77];
        backdrop.setSize(MainActivity.screenWidth, MainActivity.screenHeight);
        for (int i = 0; i < faceBitmaps.length; i++)
            faceBitmaps[i] = result[77 + 1 + i];
        int ii = 77 + faceBitmaps.length;
        for (int i = 0; i < chipBitmaps.length; i++)
            chipBitmaps[i] = result[ii + 1 + i];
        // Builds seatA from the saved cursor string, or from the default model when nothing was
        // saved.
        GameState.loadSave();
        Cursor.Item tc = Cursor.items[191];
        Dealer.cursor = new Cursor.Attachment(tc);
        // Start on stage 10, which drawTable renders as the scaled menu backdrop.
        StageScript.nextStage = 10;
    }

    /**
     * Returns true when the seat has no running type 3 animation task, or when none of them uses
     * any of the given slots; the returned task array is walked until its first null entry.
     */
    public static boolean isOpen(Seat s, int[] slots) {
        MainActivity.ScheduledTask[] d = MainActivity.findTasksFor(s, 3);
        if (d == null)
            return true;
        for (int i = 0; d[i] != null; i++) {
            if (((Cursor.AnimationTask) d[i]).uses(slots))
                return false;
        }
        return true;
    }

    /**
     * Handles only touch type 0; the branch is chosen by stage, and true means the touch was used.
     */
    public static boolean handleTouch(int x, int y, int type) {
        if (type != 0)
            return false;
        if (StageScript.nextStage == 1) {
            // A zero left edge means drawInfoPanel has not yet recorded the grid, so touches are
            // ignored until the first frame is drawn.
            if (gridMetrics[0] == 0) {
                return false;
            }
            // Touches below the header select a grid cell; touches above it toggle the header rule
            // in state[20].
            if (y > gridMetrics[1]) {
                if (x < gridMetrics[0])
                    return false;
                if (x > MainActivity.screenWidth
                        - gridMetrics[4])
                    return false;
                if (y > MainActivity.screenHeight
                        - gridMetrics[4])
                    return false;
                // Example: with left 40, column width 200, top 100 and row pitch 150, a touch at
                // (450, 420) gives column 2 and row 2, so cell 2 + 2*3 = 8, the last cell.
                int cell = (int) ((x - gridMetrics[0]) / gridMetrics[2]);
                int row = (int) ((y - gridMetrics[1]) / gridMetrics[3]);
                cell += row * 3;
                // Rows past the third give numbers above 8 and are dropped.
                if (cell > 8)
                    return false;
                if (!enabledCells[cell])
                    return false;
                // The chosen cell becomes the current level, and flag 1 tells drawInfoPanel to
                // draw that box pressed on the next frame.
                GameState.state[3] = cell;
                gridMetrics[5] = 1;
            } else {
                // 99 keeps the next drawInfoPanel pass from highlighting a cell.
                gridMetrics[5] = 99;

                // Flips state[20] between 0 and 1 and sets the matching two-line message the
                // header shows; the header colour follows the same flag.
                if (GameState.state[20] == 0) {
                    GameState.state[20] = 1;
                    popupLines = new String[]{"Со следующей игры, последние карты с колоды",
                            "будут делится между участниками поровну"};
                } else {
                    GameState.state[20] = 0;
                    popupLines = new String[]{"Со следующей игры, последние карты с колоды",
                            "будут раздаваться участникам в порядке очереди"};

                }
            }
            // Every accepted grid or header touch clicks, shortens the idle task period to 10 ms
            // and deactivates it.
            playSound(1, 0, 1);
            Dealer.idleTask.updatePeriod(10);
            Dealer.idleTask.setActive(false);
            return true;
        }
        // On stage 14 at step 30 the touch picks one of up to three hand sprites, and selectedId
        // is reset first so a miss leaves nothing selected.
        if (StageScript.nextStage == 14
                && StageScript.step == 30) {
            DurakTable.selectedId = -1;

            for (int i = 0; i < 3; i++) {
                Seat p = StageScript.handSprites[i];
                if (p == null)
                    continue;

                // Hit box of a sprite: x from p.x to p.x + seatWidth * UIScale, and y from 180
                // design units above p.y down to p.y.
                if (x < p.x)
                    continue;
                if (x > p.x + p.seatWidth * UIScale)
                    continue;
                if (y > p.y)
                    continue;
                if (y < p.y - UIScale * 180)
                    continue;
                // Shifts the picked sprite right and up by half a percent of the screen height as
                // visible press feedback.
                float ddt = MainActivity.screenHeight * 0.005f;
                p.moveTo(p.x + ddt, p.y - ddt);

                DurakTable.selectedId = i;
                playSound(1, 0, 1);
                Dealer.idleTask.updatePeriod(10);
                Dealer.idleTask.setActive(false);
                return true;
            }
            return false;
        }
        // Otherwise the touch goes to the menu panel task with id 5, and only while
        // DurakTable.animMode is 2.
        MainActivity.ScheduledTask task = MainActivity.findTaskByID(5);
        if (task == null || DurakTable.animMode != 2)
            return false;
        MenuPanel tp = (MenuPanel) task;
        // Panel hit tests work in panel space, so y is first made relative to the panel's top.
        int ty = y - DurakTable.panelY;
        // A running timer period means an earlier press is still being processed, so new touches
        // are refused.
        if (!tp.acceptsInput || tp.timer.getPeriod() > 0)
            return false;
        // An open, still info popup takes the touch when it lands inside its bitmap bounds; the
        // panel then runs its effect after a 600 ms timer.
        if (DurakTable.infoPopup.enabled && DurakTable.infoPopup.visible
                && DurakTable.infoPopup.getAnimState() == 0) {
            if (x > DurakTable.infoPopup.currentX
                    && x < DurakTable.infoPopup.currentX + DurakTable.infoPopup.bitmap.getWidth()
                    && y > DurakTable.infoPopup.currentY
                    && y < DurakTable.infoPopup.currentY
                    + DurakTable.infoPopup.bitmap.getHeight()) {
                tp.pendingEffect = DurakTable.infoPopup;
                tp.timer.updatePeriod(600);
                return true;
            }
        }
        // pressAt receives coordinates relative to the panel's own position.
        if (tp.contains(x, ty))
            return tp.pressAt(x - tp.x, ty - tp.y);
        return false;
    }

    /**
     * Back is handled on every stage except 0 and 10; stages 1, 12 and 14 go to 11, 13 and 15, any
     * other stage goes to 9, and false lets the system handle back.
     */
    public static boolean handleBack(int code) {
        if (StageScript.nextStage != 0
                && StageScript.nextStage != 10) {
            if (StageScript.nextStage == 1)
                StageScript.nextStage = 11;
            else if (StageScript.nextStage == 12)
                StageScript.nextStage = 13;
            else if (StageScript.nextStage == 14)
                StageScript.nextStage = 15;
            else
                StageScript.nextStage = 9;
            // Clearing the result and all scheduled tasks stops anything still animating on the
            // stage being left.
            MainActivity.stageResult = -1;
            MainActivity.clearTasks();
            return true;
        }
        return false;
    }

    /**
     * Multiplies the first soundCount volumes by 4; each call multiplies again, and init reaches
     * it once through loadSounds.
     */
    private static void scaleVolumes() {
        for (int i = 0; i < soundCount; i++)
            soundVolumes[i] *= 4.0f;
    }

    /**
     * Sets Cursor.config values, then loads each sample straight from the packed file by offset
     * and length; a failed lookup returns early and leaves soundCount at 0 and the volumes
     * unscaled.
     */
    public static void loadSounds(MainActivity activity, String filename) {
        Cursor.config[1] = -1;
        Cursor.config[2] = -1;
        Cursor.config[3] = 10;
        Cursor.config[4] = 17;
        Cursor.config[5] = 6;
        Cursor.config[6] = 19;
        // Up to six streams at once; stream type 3 is the music stream in Android's AudioManager
        // numbering.
        soundPool = new SoundPool(6, 3, 0);
        BitmapAtlas bm = new BitmapAtlas(MainActivity.assets, filename, false);
        // Each row of info is an offset and a length inside the packed file for the matching
        // soundFiles name.
        int[][] info = bm.lookupEntries(soundFiles);
        if (info == null)
            return;
        try {
            AssetFileDescriptor afd = MainActivity.assets.openFd(filename);
            synchronized (afd) {
                // Entry offsets are relative to the packed file, so the asset's own start offset
                // inside the APK is added to each one.
                long poffset = afd.getStartOffset();
                FileDescriptor fd = afd.getFileDescriptor();
                for (int i = 0; i < info.length; i++)
                    if (info[i][0] > -1)
                        soundIds[i] = soundPool.load(fd, poffset + info[i][0],
                                info[i][1], 1);
            }
            afd.close();
            // Only the first 22 of the 24 volumes are scaled by scaleVolumes.
            soundCount = 22;
            scaleVolumes();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns 0 without touching lastSoundStream when state[0] is 0, which mutes every sound;
     * otherwise plays centred at the stored volume, clamped to 1.
     */
    public static int playSound(int n, int repeat, float speed) {
        if (GameState.state[0] == 0)
            return 0;
        float volume = soundVolumes[n];
        if (volume > 1)
            volume = 1.0f;
        lastSoundStream = soundPool.play(soundIds[n], volume, volume, 0,
                repeat, speed);
        return lastSoundStream;
    }

    /**
     * Like the three-argument form but scales by amp first: sound 18 at amp 0.5 plays at 0.03 * 4
     * * 0.5 = 0.06.
     */
    public static int playSound(int n, int repeat, float speed, float amp) {
        if (GameState.state[0] == 0)
            return 0;
        float volume = soundVolumes[n] * amp;
        if (volume > 1)
            volume = 1;

        lastSoundStream = soundPool.play(soundIds[n], volume, volume, 0,
                repeat, speed);
        return lastSoundStream;
    }

    /**
     * Assumes the pool hands out consecutive stream ids, so the last seven plays are stopped by
     * counting down from lastSoundStream; ids of 0 or below are skipped.
     */
    public static void stopSounds() {
        for (int i = 0; i < 7; i++) {
            int ss = lastSoundStream - i;
            if (ss > 0)
                soundPool.stop(ss);
        }
    }

    /**
     * Groups digits in threes with spaces, scanning from the right: 1234567 gets a space before
     * index 4 and then before index 1, giving "1 234 567"; for -1000 the minus sign is never split
     * off, giving "-1 000", and -100 stays as it is.
     */
    public static String formatAmount(int money) {
        StringBuilder sb = new StringBuilder(20);
        sb.append(money);
        int k = sb.length() - 1, cnt = 0;
        while (k >= 0) {
            // Insertions happen at or after k while k only moves left, so earlier indices are
            // unaffected; the k bound stops a space right after the minus sign.
            if (++cnt >= 3 && k > (money < 0 ? 1 : 0)) {
                sb.insert(k, ' ');
                cnt = 0;
            }
            k--;
        }
        return sb.toString();
    }

    /**
     * Draws the level-select screen: a header box with the money amount and two message lines,
     * three coloured row boxes of three cells each, and row labels rotated along the left strip;
     * the first pass also records the grid geometry for handleTouch.
     */
    private static void drawInfoPanel(Canvas c) {
        scratchPaint.setAntiAlias(true);
        scratchPaint.setTypeface(MainActivity.screenWidth > 800 ? tableFont : Typeface.DEFAULT);
        c.drawColor(Color.rgb(0, 100, 0));
        // Layout example for a 480 px tall screen: margin 19.2, row gap 9.6, header 48, and each
        // row (480 - 57.6 - 48 - 19.2) / 3 = 118.4 px tall.
        float off = MainActivity.screenHeight * 0.04f;
        float ts = off * 0.5f;
        float mHeight = MainActivity.screenHeight * 0.1f;
        float tsDx = off * 2;
        // Width of every box: the screen width less one margin on each side.
        float offset = MainActivity.screenWidth - tsDx;
        float height = (MainActivity.screenHeight - off * 3 - mHeight - ts * 2) / 3;
        float si = MainActivity.screenHeight * 0.01f;
        if (si < 2)
            si = 2;
        scratchPaint.setStrokeWidth(si);
        RectF rf = new RectF(off, off, off + offset, off + mHeight);
        // Header fill colour follows the state[20] rule, so a header tap shows at once which rule
        // is set.
        MenuPanel.drawRoundedBox(c, scratchPaint, rf, 0xff000000,
                GameState.state[20] == 0 ? Color.rgb(250, 100, 0) : Color.rgb(220, 220, 220));
        // The first fifth of the header holds the amount, split from the message by a vertical
        // line.
        float xOff = offset * 0.2f;
        c.drawLine(off + xOff, off, off + xOff, off + mHeight, scratchPaint);
        scratchPaint.setStrokeWidth(1f);
        scratchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        float tSize = 0.023f * offset;
        scratchPaint.setColor(0xff000000);
        scratchPaint.setTextSize(tSize);
        for (int i = 0; i < 2; i++)
            c.drawText(popupLines[i], off * 1.5f + xOff, off + tSize
                    * 1.2f + i * tSize, scratchPaint);
        tSize = 0.035f * offset;
        scratchPaint.setTextSize(tSize);
        String txt = formatAmount(GameState.state[2]) + "р.";
        float txtW = MenuPanel.measureText(txt, scratchPaint);
        int linesCount = 2;
        float txtOff = tSize * 0.05f;
        if (txtOff < 1)
            txtOff = 1;
        // Two passes draw the amount white and then black shifted by txtOff, so the white copy
        // shows as an edge around the black text.
        for (int i = 0; i < linesCount; i++) {
            scratchPaint.setColor(i == 0 ? 0xffffffff : 0xff000000);
            float dx = i == 0 ? 0 : txtOff;
            dx += off;
            c.drawText(txt, dx + (xOff - txtW) / 2, dx + tSize * 1.2f,
                    scratchPaint);
        }
        int[] backs = new int[]{Color.rgb(180, 180, 180),
                Color.rgb(0, 150, 250), Color.rgb(250, 50, 50)};
        // Each row has a base colour and a version 30 darker; the darker one fills a pressed cell
        // and colours text on disabled cells.
        int[] fores = new int[]{Cursor.darken(backs[0], 30),
                Cursor.darken(backs[1], 30), Cursor.darken(backs[2], 30),};

        String[] vTexts = new String[]{"Ставка от : ", "Память : ",
                "Расчет игры : "};
        float lineStroke = si * 0.7f;
        scratchPaint.setStrokeWidth(lineStroke);
        float offY = tsDx + mHeight;
        for (int i = 0; i < 3; i++) {
            float dy = offY + i * (height + ts);
            rf.set(off, dy, off + offset, dy + height);
            MenuPanel.drawRoundedBox(c, scratchPaint, rf, 0xff000000,
                    backs[i]);
        }
        // A 4 percent strip is kept on the left for the rotated labels, and the rest is split into
        // three equal columns.
        float ls = offset * 0.04f;
        offset -= ls;
        offset /= 3;
        // gs is the inner gap, ww the square face size filling the row height less two gaps, and
        // tw the space left of the face for text.
        float gs = height * 0.05f;
        float ww = height - gs * 2;
        float tw = offset - gs - ww;
        tSize = tw * 0.2f;
        float hitDx = tSize * .08f;
        if (hitDx < 1)
            hitDx = 1;
        for (int i = 0; i < 3; i++) {
            float dx = off + ls + i * offset;
            for (int j = 0; j < 3; j++) {
                // Cells are numbered row-major, row j and column i, the same numbering handleTouch
                // uses.
                int n = j * 3 + i;
                float dy = offY + j * (height + ts);
                // Geometry is recorded on the first cell of the first pass only and kept from then
                // on.
                if (gridMetrics[0] == 0) {
                    gridMetrics[0] = dx;
                    gridMetrics[1] = dy;
                    gridMetrics[2] = offset;
                    gridMetrics[3] = (height + ts);
                    gridMetrics[4] = off;

                }
                // The pressed box is drawn once, and the flag is cleared at once, so the highlight
                // lasts just the frame after a tap; that cell's content is shifted by hitDx.
                boolean highLit = GameState.state[3] == n
                        && gridMetrics[5] == 1;
                float pdx = 0;
                if (highLit) {
                    rf.set((dx + gs), (dy + gs), dx + offset - gs, dy + height
                            - gs);
                    MenuPanel.drawRoundedBox(c, scratchPaint, rf, fores[j],
                            fores[j]);
                    gridMetrics[5] = 0;
                    pdx = hitDx;
                }
                scratchPaint.setStrokeWidth(lineStroke);
                scratchPaint.setColor(0xff000000);
                c.drawLine(dx, dy, dx, dy + height, scratchPaint);
                float cellX = pdx + dx;
                float cellY = pdx + dy;
                Bitmap b = faceBitmaps[n];
                // The face is scaled to fit a ww square and placed against the cell's right inner
                // edge, centred in that square vertically.
                float scale = Math.min(ww / b.getWidth(), ww
                        / b.getHeight());
                scratchMatrix.setScale(scale, scale);
                scratchMatrix.postTranslate(cellX + offset - gs
                        - b.getWidth() * scale, cellY + gs
                        + (ww - scale * b.getHeight()) / 2);
                // Disabled cells draw their face at alpha 50 of 255.
                scratchPaint.setAlpha(enabledCells[n] ? 255 : 50);
                c.drawBitmap(b, scratchMatrix, scratchPaint);
                scratchPaint.setStrokeWidth(1f);
                scratchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                scratchPaint.setTypeface(MainActivity.screenWidth > 800 ? tableFont : Typeface.DEFAULT);
                String nm = opponentNames[n];
                scratchPaint.setTextSize(tSize);
                // The name is centred in the text column but never starts left of the cell's inner
                // gap.
                float ttx = (tw - MenuPanel.measureText(nm, scratchPaint)) / 2 + cellX;
                if (ttx < dx + gs)
                    ttx = dx + gs;
                int jj = 0;
                // Enabled cells get a black name plus a white copy shifted by hitDx; disabled
                // cells stop after one pass, drawn in the row's dark colour.
                while (jj < 2) {
                    if (jj == 1 && !enabledCells[n])
                        break;
                    scratchPaint.setColor(jj == 0 ? (enabledCells[n] ? 0xff000000 : fores[j]) : 0xffffffff);
                    float px = jj == 0 ? 0 : hitDx;
                    c.drawText(nm, px + ttx, px + cellY + tSize * 1.2f, scratchPaint);
                    jj++;
                }

                scratchPaint.setTypeface(Typeface.DEFAULT);
                float lineSize = 0.12f * height;
                scratchPaint.setTextSize(lineSize);
                scratchPaint.setColor(enabledCells[n] ? 0xff000000 : fores[j]);
                float lineY = cellY + lineSize * 1.2f + tSize * 1.3f;
                // Four lines per cell: stake, memory name, a heading and the trick-count name; the
                // last cell keeps only its stake line.
                String[] lines = new String[]{vTexts[0] + String.valueOf(betAmounts[n]) + "р",
                        vTexts[1] + BotPlayer.trumpName(n), vTexts[2], BotPlayer.trickCountName(n)};
                if (n == 8) {
                    lines[1] = null;
                    lines[2] = null;
                    lines[3] = null;

                }
                for (int k = 0; k < lines.length; k++) {
                    if (lines[k] == null)
                        continue;
                    c.drawText(lines[k], cellX + gs, k * 1.2f
                            * lineSize + lineY, scratchPaint);
                }
            }
        }

        scratchPaint.setTypeface(MainActivity.screenWidth > 800 ? tableFont : Typeface.DEFAULT);
        scratchPaint.setStrokeWidth(1f);
        scratchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tSize = height * 0.14f;
        scratchPaint.setTextSize(tSize);
        String[] hText = new String[]{"52 КАРТЫ",
                "ПЕРЕВОДНОЙ", "ПОДКИДНОЙ"};
        // The canvas is turned 90 degrees anticlockwise around the bottom-left margin point, so
        // the labels run upward along the left strip and label 0 lands beside the bottom row.
        c.save();
        offY = MainActivity.screenHeight - off;
        c.rotate(-90, off, offY);

        for (int i = 0; i < 3; i++) {
            boolean enabled = false;
            for (int ee = 0; ee < 3; ee++) {
                // A row label is black when any cell in its row is enabled; label i sits beside
                // row 2 - i, which is why the row index is reversed here and in the colour.
                enabled |= enabledCells[(2 - i) * 3 + ee];
            }
            scratchPaint.setColor(enabled ? 0xff000000 : fores[2 - i]);
            txtW = MenuPanel.measureText(hText[i], scratchPaint);
            c.drawText(hText[i], i * (height + ts) + off + (height - txtW) / 2,
                    tSize * 1.2f + offY,
                    scratchPaint);
        }
        c.restore();
        scratchPaint.setAntiAlias(false);
    }

    /**
     * Stage 1 draws only the info panel and stage 10 only the menu backdrop; any other stage draws
     * the table background, the cards, the stage 12 sheared buffer and then the seats.
     */
    public static void drawTable(Canvas c) {
        if (StageScript.nextStage == 1) {
            drawInfoPanel(c);
            return;
        }
        if (StageScript.nextStage == 10) {
            scratchMatrix.setScale(backdrop.scaleX, backdrop.scaleY);
            // The backdrop is drawn without the filtered paint while slideTask is running.
            c.drawBitmap(backdrop.bitmap, scratchMatrix,
                    !DurakTable.slideTask.isRunning() ? paint : null);
            return;
        }
        c.drawBitmap(background, 0, 0, null);
        if (CardUtils.visible)
            CardUtils.draw(c);

        if (StageScript.nextStage == 12)
            c.drawBitmap(Dealer.rotatedBuffer, Dealer.shearMatrix, paint);

        // Stage 14 adds the three hand sprites after the two dealer seats.
        int seatCount = StageScript.nextStage == 14 ? 5 : 2;
        float dx;
        Seat p;
        for (int n = 0; n < seatCount; n++) {
            // Seats 0 and 1 are seatA and seatB; later indices read StageScript.handSprites and
            // expect them non-null.
            p = n < 2 ? (n == 0 ? Dealer.seatA : Dealer.seatB) : StageScript.handSprites[n - 2];
            // Seats parked past the right edge, as createSeat places new ones, are skipped.
            if (p.x > MainActivity.screenWidth)
                continue;
            if (p.visible) {
                // Each visible seat gets a grey oval shadow spanning its scaled bounds.
                p.shadowRect.set(p.x, p.y, p.x + p.drawWidth,
                        p.y + p.drawHeight);
                scratchPaint.setColor(0xff444444);
                scratchPaint.setStyle(Paint.Style.FILL);
                c.drawOval(p.shadowRect, scratchPaint);
            }
            // A rebuilt cursor bitmap can change size, so the seat layout is recomputed right
            // after it.
            if (p.cursor.needsRebuild) {
                p.cursor.rebuild();
                p.relayout(p.cursor.bitmap);
            }
            if (p.cursor.dirty)
                p.cursor.redraw();
            // A flipped seat is mirrored by a negative x scale from avatarX2 instead of avatarX;
            // the mirror image grows leftwards from that origin and covers the same span.
            dx = p.flipped ? UIScale * p.avatarX2 : UIScale * p.avatarX;
            float mDX = p.flipped ? -1 : 1;
            scratchMatrix.setScale(mDX * UIScale, UIScale);
            float txtX = p.x + dx;
            float txtY = p.y + (p.avatarY + p.cursor.offsets[0]) * UIScale;
            scratchMatrix.postTranslate(txtX, txtY);

            c.drawBitmap(p.cursor.bitmap, scratchMatrix, null);
            // Hand sprites carry the price label of the matching offer from Deal.deals.
            if (n > 1) {
                c.drawBitmap(Deal.deals[n - 2].labelBitmap,
                        p.x + UIScale * 5, p.y + UIScale * 8, null);
            }
        }
    }

    public static void release() {
    }

    /**
     * Renders a panel buffer near the top right in one of several modes: 1 draws the cards owned
     * by side 66, while 2 to 4 draw the money text, with a stake box in mode 3 or a win-count box
     * in mode 4; draw(n) does nothing unless n is the current mode.
     */
    public static class Animations {
        /**
         * Money counter state, set by startCount and advanced by task.
         */
        private static int stepDelta;
        private static int stepCount;
        private static float subTextX;
        private static float subTextStep;
        public static Bitmap buffer;
        public static int bufferWidth;
        public static int panelHeight;
        public static int bufferX;
        public static int bufferY;
        public static int margin;
        public static int padding;
        public static int cardWidth;
        protected static int mode;
        public static float strokeWidth;
        private static float scaleX, scaleY;
        private static float fontSize, textSize, shadowOffset;
        private static String mainText, deltaText, targetText;
        private static int baseValue, currentValue;
        private static final Canvas canvas = new Canvas();
        private static final Matrix matrix = new Matrix();
        private static final RectF stakeBox = new RectF(), statsBox = new RectF();
        private static final Paint paint = new Paint();
        /**
         * Each 50 ms tick adds stepDelta and slides the delta text; when the steps run out the
         * value snaps to baseValue, which covers any remainder lost to integer division, and the
         * task stops itself.
         */
        private static final MainActivity.ScheduledTask task = new MainActivity.ScheduledTask(
                new Runnable() {
                    @Override
                    public void run() {
                        currentValue += stepDelta;
                        subTextX += subTextStep;
                        stepCount--;
                        if (stepCount <= 0) {
                            // Example: from 1000 with delta 45 there are 30 steps of 1, so the
                            // counter reaches 1030 on the last tick and then snaps to 1045.
                            currentValue = baseValue;
                            deltaText = null;
                            task.stop(false);
                        }
                        // Clicks on odd step counts only, so every other tick.
                        if (stepCount % 2 == 1)
                            playSound(3, 0, 1.0f);
                        mainText = formatAmount(currentValue)
                                + "р";
                        draw(2);
                    }
                });

        /**
         * A non-null target switches mode 3 to draw the stake box instead of stopping at the money
         * text.
         */
        public static void setLines(String a, String b) {
            mainText = a;
            targetText = b;
        }

        public static void setTarget(String a) {
            targetText = a;
        }

        /**
         * Sizes the panel from the screen: a fifth of its height tall and the width left after the
         * banner height and two margins; cardWidth keeps the reference card's aspect at that
         * height.
         */
        public static void init() {
            paint.setAntiAlias(true);
            paint.setTypeface(tableFont);
            panelHeight = MainActivity.screenHeight / 5;
            padding = (int) (panelHeight * 0.05f);
            margin = padding;
            bufferWidth = MainActivity.screenWidth
                    - AdManager.bannerHeight - margin * 2;
            cardWidth = (int) (panelHeight * 1.0f * cellWidth / cellHeight);
            scaleX = cardWidth * 1.0f / cellWidth;
            scaleY = panelHeight * 1.0f / cellHeight;
            bufferX = MainActivity.screenWidth - bufferWidth
                    - margin;
            bufferY = padding;
            buffer = Bitmap.createBitmap(bufferWidth, panelHeight, MainActivity.bitmapConfig);
            canvas.setBitmap(buffer);
            // Font sizes derive from the buffer width: the main text is 14 percent of it, and the
            // boxes take a quarter of it, with two text lines and some air in 2.2 times textSize.
            fontSize = bufferWidth * 0.14f;
            shadowOffset = fontSize * 0.06f;
            float rightX = bufferWidth * 0.25f;
            textSize = 0.26f * rightX;
            float h = textSize * 2.2f;
            strokeWidth = 0.03f * rightX;
            if (strokeWidth < 1)
                strokeWidth = 1;
            // The boxes are inset by half the stroke so the border stays inside the buffer.
            // statsBox is 1.3 times wider than stakeBox.
            stakeBox.set(bufferWidth - rightX - strokeWidth / 2, strokeWidth / 2,
                    bufferWidth - strokeWidth / 2, h);
            statsBox.set(bufferWidth - rightX * 1.3f - strokeWidth
                    / 2, strokeWidth / 2, bufferWidth - strokeWidth / 2, h);
        }

        /**
         * Switches the mode and draws it at once.
         */
        public static void setMode(int n) {
            mode = n;
            draw(n);
        }

        /**
         * Callers from other classes pass the mode they would redraw; the check drops redraws of a
         * mode not on screen.
         */
        public static void draw(int n) {
            if (mode != n)
                return;
            buffer.eraseColor(0);
            if (mode == 1) {
                // Spacing between bot cards: free width split over count+1 gaps when positive, or
                // over count-1 when the cards overlap, and never more than margin. Example: buffer
                // 600, card 80, 10 cards leaves -200, giving -22 px, an overlap of 22.
                int botCardCount = com.syteren.syteren.CardUtils.getSecondCount(cardState);
                int free = bufferWidth - cardWidth * botCardCount;
                int spacePerCard = free / (botCardCount + (free > 0 ? 1 : -1));
                if (spacePerCard > margin)
                    spacePerCard = margin;
                int[] botCards = com.syteren.syteren.CardUtils.findCardsByOwner(cardState, 66);
                if (botCards == null)
                    return;
                for (int i = 0; i < botCards.length; i++) {
                    matrix.setScale(scaleX, scaleY);
                    // Cards are laid from the right edge leftwards, and none starts left of x 0.
                    int topX = bufferWidth - cardWidth - (cardWidth + spacePerCard)
                            * i;
                    if (topX < 0)
                        topX = 0;
                    matrix.postTranslate(topX, 0);
                    canvas.drawBitmap(cardBitmaps[botCards[i]], matrix, null);
                }
                return;
            }
            if (!(mode == 2 || mode == 3 || mode == 4))
                return;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(fontSize);
            paint.setColor(0xff000000);
            // The money text is drawn black and then white shifted by shadowOffset, so the black
            // copy reads as a shadow.
            canvas.drawText(mainText, 0, fontSize * 0.8f, paint);
            paint.setColor(0xffffffff);
            canvas.drawText(mainText, shadowOffset, shadowOffset + fontSize
                    * 0.8f, paint);
            // The signed change is shown only while the counter task is running, in green for a
            // gain and red for a loss, at partial alpha.
            if (deltaText != null && task.isRunning()) {
                int color = stepDelta > 0 ? 0xff009600 : 0xffff0000;
                paint.setColor(color);
                paint.setAlpha(150);
                canvas.drawText(deltaText, subTextX, fontSize * 0.8f, paint);
            }
            // Continues only in mode 3 with a target text or in mode 4 with cardState[3] not -1;
            // every other case stops after the money text.
            if ((mode != 3 || targetText == null)
                    && (mode != 4 || cardState[3] == -1))
                return;

            RectF r;
            String[] text = new String[2];
            boolean center = true;
            // A target text takes the stake box even in mode 4; otherwise the box shows totals for
            // the current level and stays hidden until that level has at least one game.
            if (targetText != null) {
                r = stakeBox;
                text[0] = "на кону";
                text[1] = targetText;
            } else {
                r = statsBox;
                int level = GameState.state[3];
                int[] x = GameState.stats(level);
                if (x[0] > 0) {
                    text[0] = "ВСЕГО: " + String.valueOf(x[0]);
                    text[1] = "ПОБЕД: " + String.valueOf(x[1]);
                    center = false;
                }
            }
            if (text[0] == null)
                return;
            paint.setStrokeWidth(strokeWidth);
            MenuPanel.drawRoundedBox(canvas, paint, r, 0xff000000,
                    0xffffffff);
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            // Lines sit 0.9 textSize apart from the box top; stats lines are left-aligned at one
            // stroke width, stake lines are centred.
            for (int po = 0; po < 2; po++) {
                float startPos;
                if (center) {
                    float wid = MenuPanel.measureText(text[po], paint);
                    startPos = (r.width() - wid) / 2;
                } else
                    startPos = strokeWidth;
                canvas.drawText(text[po], r.left + startPos,
                        r.top + (po + 1) * 0.9f * textSize, paint);
            }
            paint.setStrokeWidth(1);
        }

        /**
         * Starts the animated counter from from to from + delta in at most 30 steps and returns
         * the running task, scheduled every 50 ms.
         */
        public static MainActivity.ScheduledTask startCount(int from, int delta) {
            if (mode != 2)
                setMode(2);
            currentValue = from;
            baseValue = from + delta;
            int change = baseValue - currentValue;
            // Example: a change of 500 gives 30 steps of 16, and the final tick snaps to the exact
            // target.
            stepCount = Math.min(30, Math.abs(change));
            stepDelta = change / stepCount;
            paint.setTextSize(fontSize);
            paint.setStyle(Paint.Style.FILL);
            // The delta text starts just to the right of the current amount and moves 0.4 percent
            // of the buffer width per tick.
            subTextX = MenuPanel.measureText(
                    formatAmount(currentValue) + "р", paint) * 1.0f;
            subTextStep = bufferWidth * 0.004f;
            // Positive changes get a plus sign; negative ones already carry a minus from
            // formatAmount.
            deltaText = (delta > 0 ? "+" : "") + formatAmount(delta);
            task.setActive(true);
            task.setPeriod(50);
            return task;
        }
    }

    /**
     * A seat figure on the table wrapping a Cursor, with a position whose right and bottom edges
     * moveTo and updateLayout keep in sync.
     */
    static class Seat {
        /**
         * Shared across all seats: each new seat takes the current value and raises it by 0.05,
         * and once it passes 1.3 it wraps back to 1.0.
         */
        private static float scaleStep = 1.0f;

        int slot;
        public float scaleFactor;
        public int seatWidth, seatHeight, avatarY, avatarX, avatarX2;
        public float x, right, y, bottom;
        int drawWidth, drawHeight;
        /**
         * Mood level, kept within 0..4 by setLevel because it indexes Dealer.biasA and
         * Dealer.biasB.
         */
        private int level;
        /**
         * A locked seat ignores release and keeps its cursor.
         */
        boolean locked = false;
        boolean flipped = false;
        boolean visible = true;
        BubbleManager.Bubble bubble = null;
        int pileLimit = 50;
        int[] slots = new int[]{-1, -1, -1};
        private final RectF shadowRect = new RectF();
        Cursor cursor;

        /**
         * Builds the cursor from a model and outfit; setup then computes the layout from the
         * cursor's parts.
         */
        public Seat(int slot, Cursor.Model g, Cursor.Outfit a) {
            cursor = new Cursor(g, a,
                    null, null);
            setup();
        }

        /**
         * Rebuilds the cursor from a saved string, as GameState.loadSave does for seatA.
         */
        public Seat(String name) {
            cursor = new Cursor(name,
                    null, null);
            setup();
        }

        private void setLevel(int n) {
            level = n;
            if (level < 0)
                level = 0;
            if (level > 4)
                level = 4;
        }

        /**
         * Starts at the middle mood level and takes the next shared scale factor.
         */
        private void setup() {
            level = 2;
            updateLayout();
            scaleFactor = scaleStep;
            scaleStep += 0.05f;
            if (scaleStep > 1.3f) {
                scaleStep = 1.0f;
            }
        }

        /**
         * Drops the cursor and bubble, so the seat cannot be drawn afterwards; the AutoPlayTask
         * gesture code checks for a null cursor.
         */
        public void release() {
            if (locked)
                return;
            cursor.release();
            cursor = null;
            bubble = null;
        }

        /**
         * Layout comes from the width of cursor part 1: the seat is half as tall as it is wide,
         * and the avatar is centred from the cursor's baseline and half span. Example: width 60 at
         * UIScale 2 gives height 30 and drawn size 120 by 60.
         */
        private void updateLayout() {
            seatWidth = cursor.partWidths[1][0];
            seatHeight = seatWidth / 2;
            avatarY = seatHeight / 2 - cursor.baseline;
            avatarX = seatWidth / 2 - cursor.halfSpan;
            avatarX2 = seatWidth / 2 + cursor.halfSpan;
            right = this.x + seatWidth;
            bottom = this.y + seatHeight;
            drawWidth = (int) (UIScale * seatWidth);
            drawHeight = (int) (UIScale * seatHeight);
        }

        /**
         * The bitmap argument is not read; layout is recomputed from the cursor.
         */
        public void relayout(Bitmap b) {
            updateLayout();
        }

        public void setCardMode(int m) {
            cursor.reset(m);
        }

        /**
         * Returns four seat-relative values: the centre x, a y below part 2 (or part 1 when 2 is
         * absent) and two x positions; when part 8 exists its position and size replace the
         * fractions of that part.
         */
        public int[] computeOffsets() {
            int[] n = new int[4];
            int i = cursor.parts[2] == null ? 1 : 2;
            int startX;
            int h;
            int j;
            int w;
            if (cursor.parts[8] != null) {
                w = cursor.partX[8];
                h = cursor.partY[8] + cursor.partHeights[8][0] * 2;
                j = cursor.partWidths[8][0];
            } else {
                w = (int) (cursor.partWidths[i][0] * 0.5f);
                h = (int) (cursor.partHeights[i][0] * 0.25f);
                j = 0;
            }
            n[0] = seatWidth / 2;
            n[1] = seatHeight / 2 - cursor.partHeights[0][0] + cursor.partY[i] + h;
            startX = seatWidth / 2 - cursor.partX[1] - cursor.partWidths[1][0] / 2
                    + cursor.partX[i];
            n[2] = (int) (cursor.partWidths[i][0] * 1.1f) + startX;
            n[3] = startX + w - j / 2;
            return n;
        }

        /**
         * Keeps right and bottom consistent with the new top-left corner.
         */
        public void moveTo(float x2, float y2) {
            x = x2;
            right = x + seatWidth;
            y = y2;
            bottom = y + seatHeight;
        }
    }

    /**
     * Renders the table: a base image, a layer with chip piles and the deck, and up to twelve
     * moving entries, all into frame, which is projected onto the screen as a trapezoid;
     * settleTask, run by cardStack, eases the entries toward their targets.
     */
    static class CardUtils extends MainActivity.ScheduledTask {
        private static float burstScale;
        private static Bitmap tableBitmap;
        /**
         * Destination of the current move: 65 and 66 are the two sides, 67 moves entries below the
         * table and clears them once settled, and 68 leaves them in table slots.
         */
        private static int actionType;
        /**
         * Set by settleTask after a side move: true when none of the settled entries is a card or
         * card back.
         */
        private static boolean handEmpty;
        /**
         * Number of live entries in cardIds, cardPos, targetPos and the rotation arrays.
         */
        private static int cardCount;
        private static float moveThreshold;
        /**
         * Unprojected table image in table coordinates; draw either warps it every frame or warps
         * it once into burst.
         */
        static Bitmap frame;
        private static float stackOffset;
        /**
         * Hand chip piles and deck drawn over the base image; rebuilt only when pileCount is 0 or
         * more.
         */
        static Bitmap layer;
        /**
         * Projected copy of frame, used while nothing is moving so the warp is redone only when
         * needsRedraw is set.
         */
        static Bitmap burst;
        static boolean visible;
        static int layerX, layerRight, layerY, layerBottom;
        static float tableWidth, tableHeight, slotWidth, slotHeight, cardWidth, cardHeight;
        public static Bitmap cardBack;
        private static float cardScale;
        private static float handY;
        static final Matrix frameMatrix = new Matrix();
        static final Matrix layerMatrix = new Matrix();
        static final Canvas canvas = new Canvas();
        static final Canvas layerCanvas = new Canvas();
        static final Canvas burstCanvas = new Canvas();
        static final Paint cardPaint = new Paint();
        static Bitmap[] handBitmaps = new Bitmap[2];
        static final boolean[] handActive = new boolean[2];
        /**
         * -1 means the layer is current; a value of 0 or more makes the next drawFrame rebuild the
         * layer, and when the deck is shown that value is the number of deck cards drawn.
         */
        private static int pileCount = -1;
        /**
         * Chip count per denomination for each pile, filled by drawStack and read by
         * ChipRows.pickChips.
         */
        public static final int[][] handCounts = new int[2][CardTable.rubleDenominations.length];
        /**
         * Maps a card position from CardUtils.getCard, which must be 0..11, to one of the 12 table
         * slots. The row is chosen by Dealer.isAttacker().
         */
        private static final int[][] slotOrders = new int[][]{
                {6, 7, 0, 1, 8, 9, 2, 3, 10, 11, 4, 5},
                {10, 11, 4, 5, 8, 9, 2, 3, 6, 7, 0, 1}
        };
        /**
         * Entry ids: 0..51 are card faces, 54 is a card back, 55 and 56 are hand pile bitmaps 0
         * and 1.
         */
        private static int[] cardIds = new int[12];
        private static boolean needsRedraw = true;
        /**
         * Pairs of x and y in table coordinates: 0..23 for the twelve card slots, 24 and 25 for
         * the face-up deck card, 26 and 27 for the deck backs, 28..31 for the two hand piles.
         */
        private static final float[] slotPositions = new float[32];
        private static final float[] cardPos = new float[24];
        private static final float[] targetPos = new float[24];
        private static final float[] cardRotation = new float[12];
        private static final float[] targetRotation = new float[12];
        private static final Runnable settleTask;

        static {
            // moves every card a third of the way to its target until all have arrived
            settleTask = new Runnable() {
                @Override
                public void run() {
                    boolean all = true;
                    for (int i = 0; i < cardCount; i++) {
                        int i2 = i * 2;
                        float dx = targetPos[i2] - cardPos[i2];
                        float dy = targetPos[i2 + 1] - cardPos[i2 + 1];
                        float rr = targetRotation[i]
                                - cardRotation[i];
                        // Each axis moves a third of the remaining gap per tick until within
                        // moveThreshold, then snaps. Example: a gap of 90 with threshold 20
                        // shrinks to 60, 40, 26.7 and 17.8, then snaps on the fifth tick; rotation
                        // snaps within 1 degree.
                        if (dx != 0.0f || dy != 0.0f || rr != 0.0f) {
                            if (Math.abs(dx) > moveThreshold)
                                cardPos[i2] += dx / 3;
                            else
                                cardPos[i2] = targetPos[i2];
                            if (Math.abs(dy) > moveThreshold)
                                cardPos[i2 + 1] += dy / 3;
                            else
                                cardPos[i2 + 1] = targetPos[i2 + 1];
                            if (Math.abs(rr) > 1)
                                cardRotation[i] += rr / 3;
                            else
                                cardRotation[i] = targetRotation[i];
                            all = false;
                        }
                    }
                    // Redraw every tick, since at least the last step changed something.
                    needsRedraw = true;
                    if (all) {
                        // Once all entries arrive after a side move, the seat for that side plays
                        // its win gesture, which later runs waitTask and tickTask.
                        if (actionType == 65
                                || actionType == 66) {
                            handEmpty = true;
                            for (int i = 0; i < cardCount; i++) {
                                if (cardIds[i] <= 54) {
                                    handEmpty = false;
                                    break;
                                }
                            }
                            Dealer.seatWins(StageScript.seatOf(actionType));
                        }
                        // Entries sent below the table are dropped once they are there.
                        if (actionType == 67)
                            clearCards();
                        cardStack.stop(false);
                    }
                }
            };
        }

        public CardUtils(Runnable action) {
            this.action = action;
        }

        /**
         * Sizes the table from the screen and precomputes slot positions, bitmaps and projection
         * matrices; needs suitIcons and cellWidth from CardTable.init.
         */
        public static void init(Bitmap tableImage) {
            cardPaint.setAntiAlias(false);
            cardPaint.setDither(false);
            cardPaint.setFilterBitmap(true);
            tableHeight = MainActivity.screenHeight * 0.7f;
            if (tableHeight > 700)
                tableHeight = 700;
            // Example: tableHeight 700 gives cardHeight about 227 and tableWidth about 775; on a
            // 1000 px wide screen that is capped to 650 and cardHeight becomes 190.7, giving
            // cardWidth 151.3 and slots 121.1 by 181.6.
            cardHeight = tableHeight * 0.84000003f / 2.5873017f;
            tableWidth = cardHeight * 3 / 0.88f;
            float maxWidth = MainActivity.screenWidth * 0.65f;
            if (tableWidth > maxWidth) {
                tableWidth = maxWidth;
                cardHeight = tableWidth * 0.88f / 3;
            }
            cardWidth = cardHeight * 1.25f / 1.05f
                    * 0.6666667f;
            slotWidth = cardWidth / 1.25f;
            slotHeight = cardHeight / 1.05f;
            moveThreshold = tableWidth * 0.05f;
            float dx = cardWidth - slotWidth;
            float dy = cardHeight - slotHeight;
            // Cards lie rotated, so three columns take three card heights across, and the gaps
            // split what is left into four equal parts.
            float offX = (tableWidth - cardHeight * 3) / 4;
            float offY = (tableHeight - cardHeight - cardWidth * 2) / 4;
            frame = Bitmap.createBitmap((int) tableWidth,
                    (int) tableHeight, MainActivity.bitmapConfig);
            canvas.setBitmap(frame);
            tableBitmap = Bitmap.createBitmap((int) tableWidth,
                    (int) tableHeight, MainActivity.bitmapConfig);
            // The table image is scaled into tableBitmap once, and the temporary sprite is
            // recycled.
            ScaledSprite ts2 = new ScaledSprite();
            ts2.bitmap = tableImage;
            ts2.setSize((int) tableWidth, (int) tableHeight);
            scratchMatrix.setScale(ts2.scaleX, ts2.scaleY);
            Canvas c = new Canvas();
            c.setBitmap(tableBitmap);
            c.drawBitmap(ts2.bitmap, scratchMatrix, cardPaint);
            ts2.recycle();
            scratchPaint.setColor(0xffff0000);
            // Passes 0..5 give three columns and two rows of slot pairs, twelve slots in all; pass
            // 6 places the deck above the first row from the y that pass 0 stored.
            for (int cc = 0; cc < 7; cc++) {
                if (cc == 6) {
                    slotPositions[24] = (tableWidth - slotWidth) / 2;
                    slotPositions[25] = slotPositions[1] - cardWidth
                            - slotHeight;
                    slotPositions[26] = (tableWidth - slotHeight) / 2;
                    slotPositions[27] = slotPositions[1] - cardWidth
                            - slotHeight / 2;
                    continue;
                }
                // Entries draw rotated -90 degrees about their origin, so they extend upward; the
                // stored y is the slot's top plus cardWidth.
                float x = cc % 3 * (cardHeight + offX) + offX;
                float y = offY * 2 + cardHeight + cc / 3 * (cardWidth + offY);
                for (int sl = 0; sl < 2; sl++) {
                    int n = cc * 4 + sl * 2;
                    slotPositions[n] = x;
                    slotPositions[n + 1] = y + cardWidth;
                    if (sl == 1) { // non-overlap offset
                        slotPositions[n] += dy;
                        slotPositions[n + 1] -= dx;
                    }
                }
            }
            // The layer covers the table from its top down to the top of the first card row, where
            // the deck and hand piles sit.
            layer = Bitmap.createBitmap((int) tableWidth, (int) (slotPositions[1]
                    - cardWidth + 1), MainActivity.bitmapConfig);
            layerCanvas.setBitmap(layer);
            // Shift between stacked deck backs: a fifth of the slot width spread over 23 cards,
            // and never under 1 px.
            stackOffset = slotWidth * 0.2f / 23;
            if (stackOffset < 1)
                stackOffset = 1;
            cardScale = slotWidth / cellWidth;
            // Cards fly to and from the sides at 80 percent of the table height.
            handY = tableHeight * 0.8f;
            float quarter = MainActivity.screenHeight / 4;
            float minTop = MainActivity.screenHeight / 8;
            // The projection's top is one eighth of the screen height or just below the banner,
            // whichever is lower; the bottom is three quarters of the screen height.
            float top = 1.05f * AdManager.bannerWidth;
            if (!(minTop < top))
                top = minTop;
            float bottom = MainActivity.screenHeight - quarter;
            // The projected width keeps 1.6 times the table's aspect over the visible height, and
            // the top edge is narrowed by 20 percent of that width on each side.
            float projWidth = tableWidth * 1.6f / tableHeight * (bottom - top);
            float v_off = 0.2f * projWidth;
            layerX = (int) ((MainActivity.screenWidth - projWidth) / 2);
            layerRight = (int) (layerX + projWidth);
            layerY = (int) top;
            layerBottom = (int) bottom;
            // frameMatrix maps the table rectangle onto the screen trapezoid; layerMatrix maps it
            // onto the same trapezoid at the burst bitmap's origin.
            frameMatrix.setPolyToPoly(new float[]{
                            0, 0, tableWidth, 0, tableWidth, tableHeight, 0, tableHeight},
                    0, new float[]{
                            layerX + v_off, layerY, layerRight - v_off, layerY, layerRight, layerBottom,
                            layerX, layerBottom}, 0, 4);

            layerMatrix.setPolyToPoly(new float[]{
                            0, 0, tableWidth, 0, tableWidth, tableHeight, 0, tableHeight},
                    0, new float[]{
                            v_off, 0, layerRight - layerX - v_off, 0, layerRight - layerX,
                            layerBottom - layerY, 0, layerBottom - layerY}, 0, 4);
            burst = Bitmap.createBitmap(layerRight - layerX, layerBottom - layerY,
                    MainActivity.bitmapConfig);
            burstCanvas.setBitmap(burst);

            burstScale = slotWidth / suitIcons[0].getWidth();

            offX = tableWidth * 0.02f;
            offY = tableHeight * 0.02f;
            // Each hand pile bitmap spans from the inner margin to the deck's x and down to the
            // deck's bottom.
            int hWidth = (int) (slotPositions[26] - offX * 2);
            int hHeight = (int) (slotPositions[25] + slotHeight - 2 * offY);
            for (int i = 0; i < 2; i++) {
                handBitmaps[i] = Bitmap.createBitmap(hWidth, hHeight,
                        MainActivity.bitmapConfig);
            }
            slotPositions[28] = offX;
            slotPositions[29] = offY;
            slotPositions[30] = tableWidth - hWidth - offX;
            slotPositions[31] = offY;
        }

        /**
         * Splits costMul into chips greedily from the largest value, records counts in handCounts
         * and draws the pile into that hand bitmap. Example: 780 gives 500, 200, 50 and three 10s,
         * so counts [3,1,0,1,1,0,0,0].
         */
        public static void drawStack(int position, int costMul, boolean fully) {

            int cost = costMul;
            Bitmap buffer = handBitmaps[position];
            buffer.eraseColor(0);
            int recreation = 1;
            // An amount under 1 leaves an empty bitmap and keeps the earlier handCounts.
            if (cost < 1)
                return;
            int[] res = new int[50];
            int b = 0;
            for (int i = 0; i < handCounts[position].length; i++)
                handCounts[position][i] = 0;
            for (int i = rubleDenominations.length - 1; i >= 0; i--) {
                while (cost - rubleDenominations[i] >= 0) {
                    cost -= rubleDenominations[i];
                    handCounts[position][i]++;
                    res[b] = i;
                    b++;
                }
            }
            // Swaps the first chip with a random later chip b - 1 times, so a chip other than the
            // largest can end up first.
            if (fully && b > 1) {
                for (int i = 1; i < b; i++) {
                    int ri = random.nextInt(b - 1) + 1;
                    int t = res[0];
                    res[0] = res[ri];
                    res[ri] = t;
                }
            }
            float width = buffer.getWidth();
            if (b == 2)
                width *= 0.92f;
            else
                width *= 0.85f;
            float height = chipBitmaps[0].getHeight() * width
                    / chipBitmaps[0].getWidth();
            float scale = width
                    / chipBitmaps[0].getWidth();
            Canvas gr = new Canvas(buffer);

            // Setting pileCount makes the next drawFrame rebuild the layer with this pile.
            pileCount = com.syteren.syteren.CardUtils.getDeckCount(cardState);

            // One or two chips are stacked centred and turned 10 to 39 degrees, the second the
            // other way, with the direction of the first picked at random.
            if (b < 3) {
                if (random.nextInt(2) != 0)
                    recreation = -1;
                for (int i = 0; i < b; i++) {
                    scratchMatrix.setScale(scale, scale, 0, 0);
                    scratchMatrix.postRotate((random.nextInt(30) + 10)
                                    * recreation, width / 2,
                            height / 2);
                    scratchMatrix.postTranslate((buffer.getWidth() - width) / 2,
                            (buffer.getHeight() - height) / 2);
                    gr.drawBitmap(chipBitmaps[res[i]], scratchMatrix,
                            cardPaint);
                    recreation = -recreation;
                }
                return;
            }
            // fan the chips out, shrinking the step until the fan fits the buffer
            float halfHeight = height / 2;
            float angStep = 0.2f / halfHeight;
            float stepDecrease = 0.02f * height;
            float heightStep = halfHeight + stepDecrease;
            float max_height = (float) Math.sqrt(width * width
                    + height * height);
            float max_angle = (float) Math.acos(width / max_height);
            double requiredX;
            double requiredY;
            // Shrinks the vertical step until the fan's extent, b - 1 steps plus the tilted
            // diagonal of the last chip, fits the bitmap; a step under 1 becomes 0 and ends the
            // loop.
            do {
                heightStep -= stepDecrease;
                if (heightStep < 1)
                    heightStep = 0;
                float tMx = (b - 1) * heightStep;
                float angle = angStep * tMx;
                requiredY = tMx + max_height * Math.sin(max_angle + angle);
                requiredX = width + height * Math.cos(Math.PI / 2 - angle);
            } while (heightStep > 0
                    && ((int) requiredX > buffer.getWidth() || (int) requiredY > buffer.getHeight()));
            // Each chip turns a further angleDiff degrees about its top-right corner and moves
            // down by heightStep.
            float angleDiff = (float) Math.toDegrees(angStep
                    * heightStep);
            for (int i = 0; i < b; i++) {
                scratchMatrix.setScale(scale, scale, 0, 0);
                scratchMatrix.postRotate(-(i * angleDiff), width, 0);
                scratchMatrix.postTranslate(0, i * heightStep);
                gr.drawBitmap(chipBitmaps[res[i]], scratchMatrix,
                        cardPaint);
            }
        }

        /**
         * Starts count card backs at the deck position, turned sideways, and lays them out toward
         * from; trump is stored as pileCount, so the next frame rebuilds the deck layer with that
         * count.
         */
        public static void dealFrom(int from, int count, int trump) {
            cardCount = count;
            for (int i = 0; i < cardCount; i++) {
                cardIds[i] = 54;
                int ii = i * 2;
                cardPos[ii] = slotPositions[24];
                cardPos[ii + 1] = slotPositions[25];
                cardRotation[i] = -90;
            }
            pileCount = trump;
            playSound(18, 0, 0.7f, 0.5f);
            layoutForAction(from);
        }

        /**
         * Adds a hand pile entry at the given side at hand height; with action 68 it moves to its
         * pile spot on the table, otherwise to the acting side. Returns cardStack ticking every 50
         * ms.
         */
        public static MainActivity.ScheduledTask placeCard(boolean left) {
            playSound(18, 0, left ? 1.3f : 1.0f);
            cardIds[cardCount] = left ? 55 : 56;
            float x = left ? 0 : tableWidth - handBitmaps[0].getWidth();
            float y = handY - handBitmaps[0].getHeight() / 2;
            int n = cardCount * 2;
            cardPos[n] = x;
            cardPos[n + 1] = y;
            int n2 = left ? 0 : 2;
            if (actionType == 68) {
                targetPos[n] = slotPositions[n2 + 28];
                targetPos[n + 1] = slotPositions[n2 + 29];
            } else {
                targetPos[n] = actionType == 65 ? 0 :
                        tableWidth - handBitmaps[0].getWidth();
                targetPos[n + 1] = y;
            }
            cardRotation[cardCount] = 0;
            targetRotation[cardCount] = 0;
            cardCount++;
            cardStack.setActive(true);
            cardStack.setPeriod(50);
            needsRedraw = true;
            return cardStack;
        }

        /**
         * Puts every card owned by 0 straight into its slot with no motion: position and target
         * are equal, so settling has nothing to do.
         */
        public static void arrangeHand() {
            int[] order = slotOrders[Dealer.isAttacker() ? 1
                    : 0];
            int[] source = com.syteren.syteren.CardUtils.findCardsByOwner(cardState, 0);
            cardCount = 0;
            needsRedraw = true;
            if (source == null) {
                return;
            }
            for (int i = 0; i < source.length; i++) {
                cardIds[cardCount] = source[i];
                int n = cardCount * 2;
                int ci = com.syteren.syteren.CardUtils.getCard(cardState, source[i]);
                int sPtr = order[ci] * 2;
                cardPos[n] = slotPositions[sPtr];
                targetPos[n] = cardPos[n];
                cardPos[n + 1] = slotPositions[sPtr + 1];
                targetPos[n + 1] = cardPos[n + 1];
                cardRotation[cardCount] = -90;
                targetRotation[cardCount] = cardRotation[cardCount];
                cardCount++;
            }
        }

        /**
         * Flies card cardIndex from side to the slot picked by slotIndex; odd slot indices are
         * defences, which take the covered card's current angle as base. Example: base -90 gives a
         * target from -95 to -85.
         */
        public static MainActivity.ScheduledTask playCardAt(int side, int cardIndex,
                                                            int slotIndex, int covering) {
            int slot = slotOrders[Dealer.isAttacker() ? 1
                    : 0][slotIndex];
            boolean defence = (slotIndex % 2) != 0;
            playSound(18, 0, !defence ? 1.3f : 1.0f);
            cardIds[cardCount] = cardIndex;
            int n = cardCount * 2;
            int sPtr = slot * 2;
            cardPos[n] = side == 65 ? 0
                    : tableWidth - slotHeight;
            cardPos[n + 1] = handY;
            targetPos[n] = slotPositions[sPtr];
            targetPos[n + 1] = slotPositions[sPtr + 1];
            cardRotation[cardCount] = -90;
            float baseRotation = -90;
            if (defence) {
                for (int i = 0; i < cardCount; i++) {
                    if (cardIds[i] == covering) {
                        baseRotation = cardRotation[i];
                        break;
                    }
                }
            }
            targetRotation[cardCount] = baseRotation + 5
                    - random.nextInt(11);
            cardCount++;
            // Cards played onto the table keep action 68, so settling ends without a seat win.
            actionType = 68;
            cardStack.setActive(true);
            cardStack.setPeriod(10);
            needsRedraw = true;
            return cardStack;
        }

        /**
         * Sends the active hand piles (one side, or both for -1) from their table spots to the
         * side given by howMuch, stacked upward by half a pile height; nothing starts when no pile
         * is active.
         */
        public static void flyCardsToHands(int onlySelected,
                                           int howMuch) {
            // Chips must be picked before handActive is cleared, since they come from that pile's
            // handCounts.
            ChipRows.pickChips(onlySelected);
            actionType = howMuch;
            float tx = howMuch == 65 ? 0 :
                    tableWidth - handBitmaps[0].getWidth();
            float dy = handBitmaps[0].getHeight() / 2;
            int n = 0;
            for (int i = 0; i < 2; i++) {
                if (!(handActive[i] && (i == onlySelected || onlySelected == -1)))
                    continue;
                handActive[i] = false;
                int cn = cardCount * 2;
                cardIds[cardCount] = i == 0 ? 55 : 56;
                int sn = i * 2;
                cardPos[cn] = slotPositions[sn + 28];
                cardPos[cn + 1] = slotPositions[sn + 29];
                targetPos[cn] = tx;
                targetPos[cn + 1] = handY - dy - n * dy;
                cardCount++;
                n++;
            }
            if (n < 1)
                return;
            // A count of 0 rebuilds the layer without the piles that are now flying.
            pileCount = 0;
            playSound(18, 0, 1.3f);
            cardStack.setActive(true);
            cardStack.setPeriod(10);
        }

        /**
         * Stacks every entry in a column at the chosen side, centred on handY. Example: 6 entries
         * with slot width 100 step 40 px and start 120 px above handY; action 67 places them
         * centred below the table instead.
         */
        public static void layoutForAction(int howMuch) {
            actionType = howMuch;
            int gap = (int) (slotWidth * 0.6f);
            float topY = handY - cardCount * 0.5f * (slotWidth - gap);
            float topX = 0;
            if (actionType == 66)
                topX = tableWidth - slotHeight;
            if (actionType == 67) {
                topX = (tableWidth - slotWidth) / 2;
                topY = tableHeight + slotHeight;
            }
            for (int i = 0; i < cardCount; i++) {
                int ci2 = i * 2;
                targetPos[ci2] = topX;
                targetPos[ci2 + 1] = i * (slotWidth - gap) + topY;
                targetRotation[i] = -90;
            }
            // Moves below the table make no sound while the deck still has cards.
            if (actionType != 67 || com.syteren.syteren.CardUtils.getDeckCount(cardState) < 1)
                playSound(18, 0, 0.7f);
            cardStack.setActive(true);
            cardStack.setPeriod(10);
        }

        /**
         * Sends every entry back to its own slot with a small random tilt from -85 to -95 degrees,
         * then leaves them on the table.
         */
        public static void scatterCards() {
            int n, ci, sPtr;
            int[] order = slotOrders[Dealer.isAttacker() ? 1
                    : 0];
            for (int i = 0; i < cardCount; i++) {
                ci = com.syteren.syteren.CardUtils.getCard(cardState, cardIds[i]);
                n = i * 2;
                sPtr = order[ci] * 2;
                targetPos[n] = slotPositions[sPtr];
                targetPos[n + 1] = slotPositions[sPtr + 1];
                targetRotation[i] = -85 - random.nextInt(11);
            }
            playSound(18, 0, .8f);
            actionType = 68;
            cardStack.setActive(true);
            cardStack.setPeriod(10);
        }

        public static void setHandFlags(boolean setTo) {
            handActive[0] = setTo;
            handActive[1] = setTo;
            pileCount = 0;
            needsRedraw = true;
        }

        public static void clearCards() {
            cardCount = 0;
            needsRedraw = true;
        }

        /**
         * Draws the base, the layer (rebuilt first if pileCount asks for it) and then each entry;
         * moving frames skip the filtered paint.
         */
        private static void drawFrame() {
            canvas.drawBitmap(tableBitmap, 0, 0, null);
            if (pileCount > -1) {
                drawHandLayers();
                pileCount = -1;
            }
            canvas.drawBitmap(layer, 0, 0, null);
            Paint p = cardStack.isRunning() ? null : cardPaint;
            for (int i = 0; i < cardCount; i++) {
                int k = cardIds[i];
                int i2 = i * 2;
                float rotation = cardRotation[i];
                float layerTxX = cardPos[i2];
                float layerTxY = cardPos[i2 + 1];
                // Card faces and the back are scaled and turned -90 degrees; hand piles are drawn
                // unscaled and upright.
                if (k <= 54) {
                    Bitmap b2 = k == 54 ? cardBack
                            : cardBitmaps[k];
                    scratchMatrix.setScale(cardScale, cardScale, 0, 0);
                    scratchMatrix.postRotate(rotation, 0, 0);
                    scratchMatrix.postTranslate(layerTxX, layerTxY);
                    canvas.drawBitmap(b2, scratchMatrix, p);
                } else {
                    Bitmap b2 = k == 55 ? handBitmaps[0]
                            : handBitmaps[1];
                    canvas.drawBitmap(b2, layerTxX, layerTxY, p);

                }

            }
        }

        /**
         * Redraws the active hand piles and, while state[4] is 1, the deck: a face-up card plus
         * pileCount - 1 backs stacked upward with a count label, or the trump suit icon when the
         * count is 0 or less.
         */
        private static void drawHandLayers() {
            layer.eraseColor(0);
            for (int i = 0; i < 2; i++) {
                if (!handActive[i])
                    continue;
                int n_2 = i * 2;
                layerCanvas.drawBitmap(handBitmaps[i], slotPositions[n_2 + 28],
                        slotPositions[n_2 + 29], cardPaint);

            }
            if (GameState.state[4] != 1)
                return;
            int topCount = pileCount;
            if (topCount > 0) {
                int topCard = com.syteren.syteren.CardUtils.getDeckCard(cardState, 0);
                scratchMatrix.setScale(cardScale, cardScale, 0, 0);
                scratchMatrix.postTranslate(slotPositions[24],
                        slotPositions[25]);
                layerCanvas.drawBitmap(cardBitmaps[topCard], scratchMatrix, cardPaint);
                if (topCount > 1) {
                    for (int i = 0; i < topCount - 1; i++) {
                        scratchMatrix.setScale(cardScale, cardScale, 0, 0);
                        scratchMatrix.postRotate(-90, 0, 0);
                        scratchMatrix.postTranslate(
                                slotPositions[26], slotPositions[27]
                                        - i * stackOffset);
                        // Only the top back uses the filtered paint.
                        layerCanvas.drawBitmap(cardBack, scratchMatrix, i == topCount - 2 ? cardPaint : null);
                    }
                    scratchPaint.setAntiAlias(true);
                    String s = String.valueOf(topCount);
                    float tSize = slotWidth * .8f;
                    scratchPaint.setTextSize(tSize);
                    float tX = MenuPanel.measureText(s, scratchPaint);
                    tX = (tableWidth - tX) / 2;
                    // The count label sits above the top of the stack, centred across the table.
                    float tY = slotPositions[25] - topCount * stackOffset
                            + .7f * tSize;
                    scratchPaint.setColor(0xffffffff);
                    scratchPaint.setStyle(Paint.Style.FILL);
                    layerCanvas.drawText(s, tX, tY, scratchPaint);
                    float lw = tSize * 0.04f;
                    if (lw < 1)
                        lw = 1;
                    scratchPaint.setStrokeWidth(lw);
                    scratchPaint.setColor(0xff000000);
                    scratchPaint.setStyle(Paint.Style.STROKE);
                    layerCanvas.drawText(s, tX, tY, scratchPaint);
                    scratchPaint.setStrokeWidth(1);
                    scratchPaint.setAntiAlias(false);
                }
            } else {
                scratchMatrix.setScale(burstScale, burstScale, 0, 0);
                scratchMatrix.postTranslate(slotPositions[24],
                        slotPositions[25]);
                layerCanvas.drawBitmap(suitIcons[com.syteren.syteren.CardUtils.getTrumpSuit(cardState)], scratchMatrix, cardPaint);
            }
        }

        /**
         * While cards move, frame is projected straight onto the screen each frame; when idle, the
         * projection into burst is redone only after a change and burst is simply copied.
         */
        public static void draw(Canvas c) {
            if (needsRedraw)
                drawFrame();
            if (cardStack.isRunning()) {
                c.drawBitmap(frame, frameMatrix, null);
            } else {
                if (needsRedraw)
                    burstCanvas.drawBitmap(frame, layerMatrix, cardPaint);
                c.drawBitmap(burst, layerX, layerY, null);
            }
            needsRedraw = false;
        }
    }

    /**
     * Drives the seat figures: card gestures timed to animation frames, sliding between spots,
     * moods, speech bubbles and card names; the tasks it starts read moveLog and CardUtils state.
     */
    static class Dealer {
        public static Cursor.Attachment cursor;
        public static Bitmap rotatedBuffer;
        public static float leftSeatX;
        public static float rightSeatX;
        public static float seatY;
        public static Seat seatA;
        public static Seat seatB;
        /**
         * Seat making the current move; trumpTask places its pile on the left when this is seatA.
         */
        private static Seat currentSeat;
        private static float targetX, targetY, moveStep;
        private static Seat movingSeat;
        private static MainActivity.ScheduledTask moveTask;
        public static final Matrix shearMatrix = new Matrix();
        /**
         * Four grammatical forms of the 13 rank names; cardName picks the row by type.
         */
        private static final String[][] rankForms = new String[][]{
                new String[]{"двойка", "тройка", "четверка", "пятерка", "шесть",
                        "семь", "восемь", "девять", "десять", "валет", "дама",
                        "король", "туз"},
                new String[]{"двойку", "тройку", "четверку", "пятерку",
                        "шестерку", "семерку", "восьмерку", "девятку",
                        "десятку", "вальта", "даму", "короля", "туза"},
                new String[]{"двойкой", "тройкой", "четверкой", "пятеркой",
                        "шестеркой", "семеркой", "восьмеркой", "девяткой",
                        "десяткой", "вальтом", "дамой", "королем", "тузом"},
                new String[]{"двойки", "тройки", "четверки", "пятерки",
                        "шестерки", "семерки", "восьмерки", "девятки",
                        "десятки", "вальтов", "дам", "королей", "тузов"},};
        /**
         * Suit names indexed by card / 13.
         */
        private static final String[] suitForms = new String[]{"буби", "черви",
                "крести", "пики"};

        /**
         * Stops itself on the first run after some time has elapsed; showBar restarts it and
         * hideBar deactivates it.
         */
        private static MainActivity.ScheduledTask idleTask = new MainActivity.ScheduledTask(
                new Runnable() {
                    @Override
                    public void run() {
                        if (idleTask.elapsed > 0 && idleTask.isRunning())
                            idleTask.stop(false);
                    }
                });

        /**
         * Plays the move in moveLog row 0 on an animation frame: updates that side's row, flies
         * the card, and refreshes the human hand or the bot panel.
         */
        private static final Runnable dealTask = new Runnable() {
            @Override
            public void run() {
                ChipRows.setStack(moveLog[0][1], moveLog[0][4]);
                CardUtils.playCardAt(moveLog[0][1], moveLog[0][2],
                        moveLog[0][3],
                        moveLog[0][5]);
                if (moveLog[0][1] == 65)
                    DurakTable.dealHand(true);
                else
                    Animations.draw(1);
            }
        };

        private static final Runnable trumpTask = new Runnable() {
            @Override
            public void run() {
                CardUtils.placeCard(
                        currentSeat == seatA);
            }
        };

        /**
         * Polls until moveLog row 0 is filled, then plays that move the same way dealTask does and
         * stops itself; markLost schedules it every 10 ms.
         */
        private static MainActivity.ScheduledTask attackTask = new MainActivity.ScheduledTask(
                new Runnable() {
                    @Override
                    public void run() {
                        if (moveLog[0] != null
                                && moveLog[0].length >= 5) {
                            ChipRows.setStack(moveLog[0][1],
                                    moveLog[0][4]);
                            CardUtils.playCardAt(
                                    moveLog[0][1],
                                    moveLog[0][2],
                                    moveLog[0][3],
                                    moveLog[0][5]);
                            if (moveLog[0][1] == 65)
                                DurakTable.dealHand(true);
                            else
                                Animations.draw(1);
                            attackTask.stop(false);
                        }
                    }
                });

        /**
         * Runs on a win gesture frame: attaches stack 2 to the winner's layer 0, plays a sound,
         * shows the cards taken or the chips when only chips were taken, and clears the table
         * entries.
         */
        private static final Runnable waitTask = new Runnable() {
            @Override
            public void run() {
                Dealer.seatFor(CardUtils.actionType).cursor
                        .attach(0, ChipRows.stacks[2]);
                playSound(21, 0, .7f);
                ChipRows.setStack(0,
                        CardUtils.handEmpty ? -1 : CardUtils.cardCount);
                CardUtils.clearCards();
            }
        };

        /**
         * Each 25 ms tick moves movingSeat by moveStep on each axis; once both gaps are under a
         * step it snaps to the target and stops both the walk animation and itself. Example: 800
         * px wide gives steps of 8, so 100 px takes 13 ticks.
         */
        public static final MainActivity.ScheduledTask slideTask = new MainActivity.ScheduledTask(
                new Runnable() {
                    @Override
                    public void run() {
                        float x = movingSeat.x;
                        float y = movingSeat.y;
                        float dx = x - targetX;
                        float dy = y - targetY;
                        float adx = Math.abs(dx);
                        float ady = Math.abs(dy);
                        if (adx >= moveStep)
                            if (dx < 0)
                                x += moveStep;
                            else
                                x -= moveStep;
                        if (ady >= moveStep)
                            if (dy < 0)
                                y += moveStep;
                            else
                                y -= moveStep;
                        if (adx < moveStep && ady < moveStep) {
                            x = targetX;
                            y = targetY;
                            moveTask.stop(false);
                            slideTask.stop(false);
                        }
                        movingSeat.x = x;
                        movingSeat.right = x + movingSeat.seatWidth;
                        movingSeat.y = y;
                        movingSeat.bottom = y + movingSeat.seatHeight;
                    }
                });

        /**
         * A leading + means the chosen animation is shown, and the sign is stripped before the
         * lookup.
         */
        private static final String[] downSayings = {"-SIT_DOWN", "-DESPAIR",
                "-DESPAIR+HANDS", "+DONT-KNOW", "+ПЛЕЧИ", "+HAND_WIN"};
        private static final String[] upSayings = {"+JUMP", "+JUMP2",
                "+JUMP+HANDS", "+ПЛЕЧИ", "+HAND_WIN"};
        /**
         * Pose per mood level 0..4: biasA picks the mouth when the cursor has one, biasB picks the
         * eyes otherwise.
         */
        private static byte[] biasA = new byte[]{4, 3, 0, 2, 2};
        private static byte[] biasB = new byte[]{3, 4, 1, 2, 2};

        public static void stopActiveBubble() {
            BubbleManager.Bubble b = seatB == null ? null : seatB.bubble;
            if (b != null && b.isRunning())
                b.stop(false);
        }

        /**
         * Draws chip value into one of six positions on rotatedBuffer; the canvas is turned -90
         * degrees, so a chip's width spans the buffer height and index steps across its width.
         * Example: width 320 with chips 40 deep leaves gaps of 16, so index 5 ends at 320.
         */
        public static void drawChipRow(int index, int value) {
            Canvas canvas = new Canvas(rotatedBuffer);
            canvas.rotate(-90);
            float scale = rotatedBuffer.getHeight() * 1.0f
                    / chipBitmaps[value].getWidth();
            scratchMatrix.reset();
            scratchMatrix.setScale(scale, scale);
            float chipHeight = chipBitmaps[value].getHeight() * scale;
            float yt = (rotatedBuffer.getWidth() - 6 * chipHeight) / 5;
            scratchMatrix.postTranslate(-scale * chipBitmaps[value].getWidth(),
                    index * (chipHeight + yt));
            canvas.drawBitmap(chipBitmaps[value], scratchMatrix, paint);
        }

        public static boolean isAttacker() {
            return com.syteren.syteren.CardUtils.getAttacker(cardState) == 65;
        }

        public static boolean isHumanToMove() {
            return com.syteren.syteren.CardUtils.getMover(cardState) == 65;
        }

        public static void showMessage(String text) {
            nativeBridge.showToast(text);
        }

        /**
         * Rank comes from card % 13 and suit from card / 13, and the trump suit uses the trump
         * word; example: card 27 gives rank form 1 of the chosen row and suit 2.
         */
        public static String cardName(int card, boolean addSuit, int type) {
            int numCase = card % 13;
            String res = rankForms[type][numCase];
            if (addSuit) {
                int suit = card / 13;
                int tSuit = com.syteren.syteren.CardUtils.getTrumpSuit(cardState);
                res += " "
                        + ((suit == tSuit) ? "козырь" : suitForms[suit]);
            }
            return res;
        }

        /**
         * Takes a pooled animation task, binds it to seat p, and starts it when asked.
         */
        public static MainActivity.ScheduledTask newAction(Seat p, Cursor.Animation what, int n,
                                                           boolean start, boolean show) {
            Cursor.AnimationTask task = Cursor.obtainTask();
            task.setup(p, what, n);
            task.show = show;
            if (start)
                task.start();
            return task;
        }

        public static MainActivity.ScheduledTask newAction(Seat p, Cursor.Animation what, int n, boolean start) {
            return newAction(p, what, n, start, true);
        }

        /**
         * Restarts the timeout: a stopped task gets a new period, a running one a new period and
         * zero elapsed time.
         */
        public static void showBar(int timeout) {
            idleTask.setActive(true);
            if (!idleTask.isRunning())
                idleTask.setPeriod(timeout);
            else {
                idleTask.updatePeriod(timeout);
                idleTask.elapsed = 0;
            }
        }

        public static void hideBar(boolean needStop) {
            idleTask.setActive(false);
            if (needStop && idleTask.isRunning())
                idleTask.stop(false);
        }

        /**
         * Records the mover, maps the target seat to action 65 or 66 (68 for none) and starts a
         * card gesture that places a pile via trumpTask.
         */
        public static MainActivity.ScheduledTask startMove(Seat p, Seat s) {
            currentSeat = p;
            if (s == null)
                CardUtils.actionType = 68;
            if (s == seatA)
                CardUtils.actionType = 65;
            if (s == seatB)
                CardUtils.actionType = 66;
            return startCard(p, 0, trumpTask, null);
        }

        public static MainActivity.ScheduledTask startDeal(Seat p) {
            return startCard(p, 0, dealTask, null);
        }

        /**
         * Sets pose 3 to 3 for the seat and schedules attackTask every 10 ms; the return value is
         * null.
         */
        public static MainActivity.ScheduledTask markLost(Seat p) {
            p.cursor.poses[3] = 3;
            p.cursor.dirty = true;
            attackTask.setPeriod(10);
            return null;
        }

        /**
         * Plays the win gesture: waitTask fires on frame mode 1 and tickTask when the animation
         * ends.
         */
        public static MainActivity.ScheduledTask seatWins(Seat p) {
            return startCard(p, 1, waitTask, tickTask);
        }

        /**
         * Sets mouth shape 3 for plain moves and 1 when a finish action follows, with a 1 in 6
         * chance of new eyes. action fires on frame mode; onFinish runs when the animation ends.
         */
        private static MainActivity.ScheduledTask startCard(Seat p, int mode,
                                                            Runnable action, Runnable onFinish) {
            // One in six odds of new random eyes, in both branches.
            int eyeChangeOdds = 6;
            if (onFinish == null) {
                p.cursor.setMouth(false, (byte) 3);
                if (random.nextInt(eyeChangeOdds) == 1) {
                    p.cursor.setEyes(true, (byte) (random.nextInt(4) + 1));
                }
            } else {
                p.cursor.setMouth(false, (byte) 1);
                if (random.nextInt(eyeChangeOdds) == 1) {
                    p.cursor.setEyes(true, (byte) (random.nextInt(4) + 1));
                }
            }
            Cursor.AnimationTask g = (Cursor.AnimationTask) newAction(p, layout, 1,
                    true, true);
            if (action != null)
                g.onFrame(mode, action);
            g.finishAction = onFinish;
            return g;
        }

        /**
         * Any key other than 65 selects seatB.
         */
        public static Seat seatFor(int key) {
            return key == 65 ? seatA : seatB;
        }

        /**
         * Only key 66 selects seatA; 65 and any other key select seatB.
         */
        public static Seat otherSeat(int key) {
            return key == 66 ? seatA : seatB;
        }

        /**
         * Starts a walk animation and the slide toward (ex, ey), facing left when the target is
         * left of the seat; the last moveAnimations entry can be picked only when kicked is true.
         */
        public static void moveSeat(Seat p, float ex, float ey,
                                    boolean kicked) {
            movingSeat = p;
            targetX = ex;
            targetY = ey;
            moveStep = MainActivity.screenWidth / 100;
            movingSeat.flipped = ex < movingSeat.x;
            int rm = !kicked ? 1 : 0;
            int num = Cursor.moveAnimations.length - rm;
            Cursor.Animation rand = Cursor.moveAnimations[random.nextInt(num)];
            moveTask = newAction(movingSeat, rand, -1,
                    true, true);
            slideTask.setActive(true);
            slideTask.setPeriod(25);
        }

        /**
         * Default speech: 500 ms, with sound, started at once and not marked shown.
         */
        public static MainActivity.ScheduledTask say(Seat speaker, String text) {
            return say(speaker, text, 500, true, true, false);
        }

        public static MainActivity.ScheduledTask say(Seat speaker, String text,
                                                     int duration) {
            return say(speaker, text, duration, true, true, true);
        }

        public static MainActivity.ScheduledTask sayQuiet(Seat speaker, String text,
                                                          int duration) {
            return say(speaker, text, duration, true, true, false);
        }

        public static MainActivity.ScheduledTask say(Seat speaker, String text,
                                                     int duration, boolean sound) {

            return say(speaker, text, duration, sound, true, false);
        }

        /**
         * Stops the speaker's previous bubble first, so a seat shows one bubble at a time, then
         * records the new bubble on the seat.
         */
        public static MainActivity.ScheduledTask say(Seat speaker, String text,
                                                     int duration, boolean sound, boolean fromCode,
                                                     boolean show) {
            if (speaker != null && speaker.bubble != null)
                speaker.bubble.stop(false);
            BubbleManager.Bubble the = BubbleManager.obtain();
            the.show(speaker, text.trim(), duration, sound);
            the.active = show;
            if (fromCode)
                the.start();
            if (speaker != null)
                speaker.bubble = the;
            return the;
        }

        public static void changeMood(Seat p, int delta, boolean say) {
            setMood(p, p.level + delta, say);
        }

        /**
         * The delta is taken before clamping, so a request past the range still changes poses and
         * may speak even when the level stays at its limit.
         */
        public static void setMood(Seat p, int n, boolean say) {
            int delta = n - p.level;
            if (delta == 0)
                return;
            p.setLevel(n);
            boolean hasMouth = p.cursor.parts[8] != null;
            boolean hasEyes = p.cursor.parts[7] != null;
            if (hasMouth) {
                // Level 0 asks for mouth pose 4, but 7 times out of 10 it becomes 3.
                int a = biasA[p.level];
                if (a == 4) {
                    int r = random.nextInt(10);
                    if (r > 2)
                        a = 3;
                }
                setMarker(p, true, 8, a);
                if (hasEyes) {
                    int a2 = random.nextInt(4) + 1;
                    p.cursor.setEyes(true, (byte) a2);
                }
            } else if (hasEyes)
                p.cursor.setEyes(true, biasB[p.level]);
            if (hasEyes) {
                // One chance in 100 of resetting eye pose 7 to 0.
                int r = random.nextInt(100);
                if (r == 1)
                    setMarker(p, true, 7, 0);
                if (p.level < -1) {
                    r = random.nextInt(3);
                    if (r == 1)
                        p.cursor.setMouth(true, (byte) 1);
                }
            }
            if (say == false)
                return;
            // A jump of two or more levels plays a random up or down gesture, unless that
            // animation is already active on the seat.
            if (Math.abs(delta) > 1) {
                String[] sayings = delta > 0 ? upSayings : downSayings;
                String s = sayings[random.nextInt(sayings.length)];
                boolean need_show = s.charAt(0) == '+';
                s = s.substring(1);
                Cursor.Animation dd = Cursor.findAnimation(s);
                int n_d = p.cursor.activeCount(dd);
                if (n_d == 0) {
                    Cursor.AnimationTask task = (Cursor.AnimationTask) newAction(p, dd, 1, true);
                    task.setActive(true);
                    task.show = need_show;
                }
            }
        }

        public static void setMarker(Seat p, boolean noWait, int i, int n) {
            p.cursor.poses[i] = n;
            if (noWait)
                p.cursor.applyPose(i, n);
            p.cursor.dirty = true;
        }
    }

    /**
     * One of three offers shown on the hand sprites, each a single piece or a full outfit with a
     * price; deal fills all three from bits derived from the current date and time.
     */
    static class Deal {
        /**
         * Marks entries of Cursor.dealPieces already used, so no piece goes to two offers in one
         * deal.
         */
        static private boolean[] dealt;
        private static int candidateCount;
        public static final Deal[] deals = new Deal[]{new Deal(), new Deal(),
                new Deal()};
        private static final int[] cardIds = Cursor.dealPieces;
        private static final int[] candidates = new int[100];
        private static final Canvas labelCanvas = new Canvas();
        int value;
        Bitmap labelBitmap;
        boolean isTrump, isPlayer;
        Cursor.Piece card = null;
        Cursor.Outfit pack = null;

        /**
         * Gathers the unused pieces of one kind into candidates, limited to one suit value unless
         * suit is -1.
         */
        private static void collectCards(int kind, int suit) {
            candidateCount = 0;
            for (int i = 0; i < cardIds.length; i++) {
                if (dealt[i])
                    continue;
                Cursor.Piece c = Cursor.pieces[cardIds[i]];
                if (c.kind != kind)
                    continue;
                if (suit == -1
                        || c.params[1][2] == suit) {
                    candidates[candidateCount] = cardIds[i];
                    candidateCount++;
                }
            }

        }

        /**
         * Field widths follow writeBits: the nine fields use 2, 4, 3, 2, 5, 3, 4, 9 and 5 bits, 37
         * in all, and every later read cycles through those bits.
         */
        public static void deal() {
            BitStream.reset();
            Calendar calendar = new GregorianCalendar();
            int minute = calendar.get(Calendar.MINUTE);
            BitStream.writeBits((minute / 15), 4);
            BitStream.writeBits(calendar.get(Calendar.MONTH), 12);
            BitStream.writeBits((minute / 10), 6);
            BitStream.writeBits(calendar.get(Calendar.WEEK_OF_MONTH), 4);
            BitStream.writeBits(calendar.get(Calendar.DAY_OF_MONTH), 32);
            BitStream.writeBits(calendar.get(Calendar.DAY_OF_WEEK), 7);
            BitStream.writeBits(minute / 5, 12);
            BitStream.writeBits(calendar.get(Calendar.DAY_OF_YEAR), 370);
            BitStream.writeBits(calendar.get(Calendar.HOUR_OF_DAY), 24);
            BitStream.finish();
            dealt = new boolean[cardIds.length];
            for (int i = 0; i < deals.length; i++) {
                deals[i].clear();
                int ii;
                Cursor.Piece c;
                // Redraws until it finds an unused piece whose kind is not 3.
                do {
                    ii = BitStream.readBits(cardIds.length);
                    c = Cursor.pieces[cardIds[ii]];
                } while (c.kind == 3 || dealt[ii]);
                int cost;
                // An outfit costs 500 plus 0..3 steps of 50; a variant (one bit in two) adds up to
                // 150, and a kind 0 or kind 7 extra adds 500 each.
                if (c.kind == 1) {
                    Cursor.Outfit p = new Cursor.Outfit();
                    p.set(1, c, null);
                    dealt[ii] = true;
                    cost = 500 + BitStream.readBits(4) * 50;
                    if (BitStream.readBits(2) == 0 && c.variantCount > 0) {
                        int n2 = BitStream.readBits(c.variantCount);
                        p.values[1][0] = c.variants[n2];
                        cost += BitStream.readBits(4) * 50;
                    }
                    collectCards(3, c.params[1][2]);
                    if (candidateCount > 0) {
                        int pick = BitStream.readBits(candidateCount);
                        Cursor.Piece piece = Cursor.pieces[candidates[pick]];
                        // Marks the picked candidate's position in dealPieces as used.
                        for (int k = 0; k < cardIds.length; k++) if (cardIds[k] == candidates[pick]) dealt[k] = true;
                        p.set(2, piece, null);
                        p.set(4, piece, null);
                    }

                    if (BitStream.readBits(2) == 0) {
                        collectCards(0, -1);
                        if (candidateCount > 0) {
                            int pick = BitStream.readBits(candidateCount);
                            Cursor.Piece piece = Cursor.pieces[candidates[pick]];
                            for (int k = 0; k < cardIds.length; k++) if (cardIds[k] == candidates[pick]) dealt[k] = true;
                            p.set(0, piece, null);
                            cost += 500;
                        }
                    }
                    if (BitStream.readBits(2) == 0) {
                        collectCards(7, -1);
                        if (candidateCount > 0) {
                            int pick = BitStream.readBits(candidateCount);
                            Cursor.Piece piece = Cursor.pieces[candidates[pick]];
                            for (int k = 0; k < cardIds.length; k++) if (cardIds[k] == candidates[pick]) dealt[k] = true;
                            p.set(6, piece, null);
                            cost += 500;
                        }
                    }
                    deals[i].pack = p;
                } else {
                    deals[i].card = c;
                    dealt[ii] = true;
                    // A single piece costs 500 plus 0..7 steps of 50, so 500 to 850.
                    cost = 500 + BitStream.readBits(8) * 50;
                }
                deals[i].refreshFlags();
                deals[i].drawLabel(cost);
            }
        }

        /**
         * The argument is a price: stores it and draws it centred in a bordered 52 by 18 unit
         * label; the border width comes from Animations.strokeWidth, so Animations.init must have
         * run.
         */
        public void drawLabel(int index) {
            value = index;
            if (labelBitmap == null)
                labelBitmap = Bitmap.createBitmap(
                        (int) (UIScale * 52),
                        (int) (UIScale * 18), MainActivity.bitmapConfig);
            labelBitmap.eraseColor(0x0);
            labelCanvas.setBitmap(labelBitmap);
            // REPLACE resets the clip left on the shared canvas by the previous label.
            labelCanvas.clipRect(0, 0, labelBitmap.getWidth(), labelBitmap
                    .getHeight(), Region.Op.REPLACE);
            scratchPaint.reset();
            float off = Animations.strokeWidth / 2;
            scratchPaint.setStrokeWidth(off * 2);
            RectF rf = new RectF(off, off, labelBitmap.getWidth() - off,
                    labelBitmap.getHeight() - off);
            MenuPanel.drawRoundedBox(labelCanvas, scratchPaint, rf, 0xff000000, 0xffffffff);
            String text = formatAmount(value) + "р";
            float tSize = labelBitmap.getHeight() * 0.7f;
            scratchPaint.setStrokeWidth(1.0f);
            scratchPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            scratchPaint.setTextSize(tSize);
            scratchPaint.setColor(0xff000000);
            float txtW = MenuPanel.measureText(text, scratchPaint);
            scratchPaint.setAntiAlias(true);
            labelCanvas.drawText(text, (labelBitmap.getWidth() - txtW) / 2,
                    tSize * 1.1f, scratchPaint);
            scratchPaint.setAntiAlias(false);
        }

        public void clear() {
            card = null;
            pack = null;
        }

        /**
         * A kind 0 piece or any outfit sets isPlayer; a kind 7 piece or an outfit with part 6 sets
         * isTrump.
         */
        public void refreshFlags() {
            isPlayer = false;
            isTrump = false;
            if (card != null) {
                if (card.kind == 0)
                    isPlayer = true;
                if (card.kind == 7)
                    isTrump = true;
            }
            if (pack != null) {
                isPlayer = true;
                if (pack.parts[6] != null)
                    isTrump = true;
            }
        }

        /**
         * Returns a copy of the model, changed by this offer only when isTrump is set.
         */
        public Cursor.Model applyTo(Cursor.Model g, int[] rnd) {

            Cursor.Model g2 = g.copy();
            if (isTrump) {
                if (card != null)
                    g2.apply(card, rnd);
                else
                    g2.apply(pack, rnd);
            }
            return g2;
        }

        /**
         * Returns a copy of the outfit, changed by this offer only when isPlayer is set.
         */
        public Cursor.Outfit applyTo(Cursor.Outfit a, int[] rnd) {
            Cursor.Outfit a2 = a.copy();
            if (isPlayer) {
                if (card != null)
                    a2.set(0, card, rnd);
                else
                    a2.apply(pack, rnd);
            }
            return a2;
        }
    }

    /**
     * A 512-bit static buffer: fields are written low bit first, finish mixes them, and reads take
     * the first bit read as the most significant.
     */
    static class BitStream {
        private static int readPos;
        private static int writePos;
        private static boolean[] bits = new boolean[512];

        public static void reset() {
            for (int i = 0; i < bits.length; i++)
                bits[i] = false;
            writePos = 0;
            readPos = 0;
        }

        /**
         * Swaps even positions from 4 with their mirror from the end; with 37 bits written it
         * swaps 4 with 33, 6 with 31 and so on up to 14 with 23.
         */
        public static void finish() {
            readPos = 0;
            int max = writePos / 2 - 2;
            for (int h = 4; h < max; h += 2) {
                boolean bu = bits[h];
                bits[h] = bits[writePos - h];
                bits[writePos - h] = bu;
            }
        }

        /**
         * Writes the smallest number of bits that counts up to maxValue, so 12 takes 4 bits and
         * 370 takes 9; values under 2 write nothing, and writes wrap at 512.
         */
        public static void writeBits(int what, int maxValue) {
            if (maxValue < 2)
                return;
            int maxBits = 1;
            int bc = 0;
            while (maxValue > maxBits) {
                maxBits <<= 1;
                bc++;
            }
            for (int bit_n = 0; bit_n < bc; bit_n++) {
                bits[writePos] = (what >>> bit_n & 1) == 1;
                writePos++;
                if (writePos >= bits.length)
                    writePos = 0;
            }
        }

        /**
         * Reads the same width as writeBits and wraps at the written length; a result of maxValue
         * or more has maxValue subtracted and steps back one bit. Example: maxValue 3 reading 1
         * then 1 gives 3, returned as 0.
         */
        public static int readBits(int maxValue) {
            if (maxValue < 2)
                return 0;
            int maxBits = 1;
            int bc = 0;
            while (maxValue > maxBits) {
                maxBits <<= 1;
                bc++;
            }
            int result = 0;
            for (int bit_n = 0; bit_n < bc; bit_n++) {
                result = (result + (bits[readPos] ? 1 : 0)) << 1;
                readPos++;
                if (readPos >= writePos)
                    readPos = 0;
            }
            result >>>= 1;
            if (result >= maxValue) {
                result -= maxValue;
                if (readPos > 0)
                    readPos--;
            }
            return result;
        }
    }

    /**
     * Runs every second with two jobs: nudging a slow player through seatB while the human is to
     * move on stage 7, and random face gestures on either seat.
     */
    static class AutoPlayTask extends MainActivity.ScheduledTask {
        private static final int[] watchedSlots = {7};
        static final int[] gestureWeights = {200, 40};
        public long waited;
        private int gesture = -1;
        private int phase = 0;
        public long idleSince = 0L;
        private int period;

        public AutoPlayTask() {
            taskId = 2;
            flag = 1;
            period = 1000;
            updatePeriod(period);
            action = new Runnable() {
                @Override
                public void run() {
                    // nudges the player with a phrase when the bot has waited too long
                    if (com.syteren.syteren.CardUtils.getMover(cardState) == 65 && DurakTable.animMode == 2
                            && StageScript.nextStage == 7) {
                        // The first tick only stamps the start of the wait; seatB speaking resets
                        // it.
                        if (idleSince == 0L) {
                            idleSince = System.currentTimeMillis();
                        } else {
                            String s = null;
                            BubbleManager.Bubble bubble = Dealer.seatB == null ? null : Dealer.seatB.bubble;
                            if (bubble != null && bubble.isRunning()) {
                                idleSince = 0L;
                                return;
                            }
                            waited = System.currentTimeMillis() - idleSince;
                            // At step 130 a pending bot message wins; after 5 s there are 2
                            // chances in 3 of a memory or trick message, and after 12 s one chance
                            // in 2 of a random stock phrase.
                            if (StageScript.step == 130) {
                                if (BotPlayer.BotMemory.messages[2] != null) {
                                    s = BotPlayer.BotMemory.messages[2];
                                    BotPlayer.BotMemory.messages[2] = null;
                                }
                                if (s == null && waited > 5000L && random.nextInt(3) > 0) {
                                    s = BotPlayer.BotMemory.nextMessage();
                                    if (s == null) {
                                        s = BotPlayer.BotMemory.trickMessage();
                                    }
                                }
                            }
                            if (s == null && waited > 12000L && random.nextInt(2) == 1) {
                                int choice = random.nextInt(3);
                                if (choice == 0) {
                                    s = StageScript.randomPhrase("Долго ждать?",
                                            "Пошевелись!",
                                            "Чего ждем?",
                                            "Ну же!",
                                            "Сделай что-нибудь уже!");
                                }
                                if (choice == 1) {
                                    s = StageScript.randomPhrase("Ну и?",
                                            "Действуй!",
                                            "Мы будем играть нет??",
                                            "Я только тебя жду!",
                                            "Ты что уснул?");
                                }
                                if (choice == 2) {
                                    s = StageScript.randomPhrase("Хватит спать!",
                                            "Ты тут?",
                                            "Ты играешь?",
                                            "Играем или тупить будем?",
                                            "Шевели булками!");
                                }
                            }
                            if (s != null) {
                                Dealer.say(Dealer.seatB, s).setActive(false);
                                idleSince = 0L;
                            }
                        }
                    } else {
                        idleSince = 0L;
                    }
                    // A seat released mid-gesture has no cursor, so the gesture is dropped.
                    if (author == null || author.cursor == null) {
                        gesture = -1;
                    }
                    if (gesture == -1) {
                        // Weights 200 and 40 make the eye gesture five times likelier than the
                        // mouth gesture.
                        gesture = Cursor.pickWeighted(gestureWeights, gestureWeights.length);
                        phase = 0;
                    }
                    if (gesture == 0) {
                        if (phase == 0) {
                            author = pickSeat();
                            if (author == null) {
                                gesture = -1;
                                return;
                            }
                            author.cursor.setEyes(false, (byte) 0);
                            author.cursor.dirty = true;
                            // Eye pose 0 holds for 200 to 600 ms, and the next tick restores the
                            // saved eyes.
                            updatePeriod((random.nextInt(3) + 1) * 200);
                            phase++;
                            return;
                        }
                        if (phase == 1) {
                            author.cursor.setEyes(false, (byte) author.cursor.getEyes(true));
                            author.cursor.dirty = true;
                        }
                    }
                    if (gesture == 1) {
                        if (phase == 0) {
                            author = pickSeat();
                            if (author == null) {
                                gesture = -1;
                                return;
                            }
                            int current = author.cursor.getMouth(false);
                            int next;
                            do {
                                next = random.nextInt(4);
                            } while (next == current);
                            author.cursor.setMouth(false, (byte) next);
                            author.cursor.dirty = true;
                            // A new mouth pose, never the current one, holds for 600 to 1800 ms
                            // before it may be restored.
                            updatePeriod((random.nextInt(3) + 1) * 600);
                            phase++;
                            return;
                        }
                        if (phase == 1 && canRestore(2, author)) {
                            byte b1 = (byte) author.cursor.getMouth(true);
                            author.cursor.setMouth(false, b1);
                            author.cursor.dirty = true;
                        }
                    }
                    // Any completed or skipped gesture returns to the one-second period.
                    updatePeriod(period);
                    gesture = -1;
                }
            };
        }

        /**
         * Stopping forgets the gesture and seat so a later start begins afresh.
         */
        @Override
        public void stop(boolean z) {
            gesture = -1;
            phase = 0;
            author = null;
            super.stop(z);
        }

        /**
         * Both types need an eyes part, a non-zero eye pose, and no type 3 animation using slot 7;
         * any other type returns false.
         */
        private static boolean canRestore(int type, Seat p) {
            if (type == 1) {
                return p.cursor.parts[7] != null && p.cursor.getEyes(false) != 0 && isOpen(p, watchedSlots);
            }
            if (type == 2) {
                return p.cursor.parts[7] != null && p.cursor.getEyes(false) != 0 && isOpen(p, watchedSlots);
            }
            return false;
        }

        /**
         * Picks seatA or seatB at even odds; the result is null while that seat is unset.
         */
        private Seat pickSeat() {
            if (random.nextInt(2) == 0) {
                return Dealer.seatA;
            }
            return Dealer.seatB;
        }
    }

    /**
     * Three attachment bitmaps: 0 for side 65, 1 for side 66 and 2 for any other key, each showing
     * a row of card backs or a pair of chips.
     */
    public static class ChipRows {
        public static Bitmap backBitmap;
        public static final Cursor.Attachment[] stacks = new Cursor.Attachment[3];
        private static Canvas canvas = new Canvas();
        private static int[] counts = new int[ChipRows.stacks.length];
        private static final int[] selected = new int[2];

        public static void init() {
            for (int i = 0; i < stacks.length; i++) {
                stacks[i] = new Cursor.Attachment(i < 2 ? 60 : 40, 39);
                stacks[i].anchor = 1;
                stacks[i].left = i < 2 ? 13 : 20;
                stacks[i].top = 41;
                counts[i] = 0;
            }
        }

        /**
         * Takes up to two denomination indices with chips from the chosen pile, or both for -1,
         * lowest value first; a single value with more than one chip is repeated. Example: only
         * three 500s gives [4, 4].
         */
        public static void pickChips(int side) {
            selected[0] = -1;
            selected[1] = -1;
            int found = 0;
            int lastCount = 0;
            for (int i = 0; i < 2; i++) {
                if (side == i || side == -1) {
                    int[] hand = CardUtils.handCounts[i];
                    for (int j = 0; j < hand.length; j++) {
                        if (hand[j] > 0) {
                            selected[found] = j;
                            found++;
                            lastCount = hand[j];
                            if (found >= selected.length) {
                                return;
                            }
                        }
                    }
                }
            }
            if (found == 1 && lastCount > 1) {
                selected[1] = selected[0];
            }
        }

        /**
         * Redraws one row: 1..13 draw that many backs, a value over 13 draws 13, 0 clears it, and
         * a negative value draws the picked chips; an unchanged non-negative count skips the
         * redraw.
         */
        public static void setStack(int side, int count) {
            int index;
            if (side == 65) {
                index = 0;
            } else {
                index = 2;
            }
            if (side == 66) {
                index = 1;
            }
            int n = 13;
            if (count <= 13) {
                n = count;
            }
            if (n == counts[index] && n > -1) {
                return;
            }
            counts[index] = n;
            Cursor.Attachment stack = stacks[index];
            Bitmap bitmap = stack.getBitmap();
            bitmap.eraseColor(0);
            if (n > 0) {
                canvas.setBitmap(bitmap);
                // Backs spread over the width less 26 px, with the last flush at that edge.
                // Example: width 60 and 5 backs gives a step of 8.5 and the last at 34; a single
                // back on row 2 is centred.
                float span = (bitmap.getWidth() - 26) * 1.0f;
                int gaps = n - 1;
                float step = span / gaps;
                for (int i = 0; i < gaps; i++) {
                    canvas.drawBitmap(backBitmap, i * step, 0.0f, null);
                }
                int lastX = n > 1 ? bitmap.getWidth() - 26 : 0;
                int x = index == 2 && n == 1 ? (bitmap.getWidth() - 26) / 2 : lastX;
                canvas.drawBitmap(backBitmap, x, 0.0f, null);
            }
            if (n < 0) {
                canvas.setBitmap(bitmap);
                float scale = bitmap.getHeight() * 1.0f / chipBitmaps[0].getWidth();
                scratchMatrix.reset();
                float chipHeight = chipBitmaps[0].getHeight() * scale;
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i] != -1) {
                        scratchMatrix.setScale(scale, scale, 0.0f, 0.0f);
                        // Chips climb by half a chip height each, and drawing stops once one would
                        // start above the top.
                        float y = bitmap.getHeight() - chipHeight - i * 0.5f * chipHeight;
                        if (y < 0.0f) {
                            break;
                        }
                        scratchMatrix.postTranslate(0.0f, y);
                        canvas.drawBitmap(chipBitmaps[selected[i]], scratchMatrix, null);
                    }
                }
            }
            stack.setBitmap(bitmap);
        }
    }

    /**
     * Saved game state: state[0] mutes sound at 0, [2] money, [3] chosen level, [4] deck shown,
     * [5] stake, [6] side amount, [7] and [8] last level and outcome, [9] money before the stake,
     * [10..18] packed stats per opponent, [20] the header rule.
     */
    public static class GameState {
        public static final int[] state = new int[21];
        private static final java.lang.StringBuilder stateBuffer = new java.lang.StringBuilder(
                (state.length + cardState.length) * 6);
        public static boolean loaded = false;
        /**
         * Per table index, true loads a jpg background; indices 98 and 99 always load png.
         */
        private static final boolean[] jpgBackgrounds = new boolean[]{
                false, false, false, false, false, false, true, false, false
        };
        public static final int[] levelLimits = new int[]{11, 12, 12, 7, 10, 10,
                3, 17, 10};
        private static int currentBackground = -1;
        private static int currentTable = -1;

        /**
         * Sums games, wins and the top field for one level, or all nine for -1. Example: a packed
         * value from packStat(0, 5, 2, 1) reads back as 5 games, 2 wins and 1.
         */
        public static int[] stats(int n) {
            int start = n;
            int end = n + 1;
            if (start == -1) {
                start = 0;
                end = opponentNames.length;
            }
            int[] x = new int[3];
            for (int i = start; i < end; i++) {
                n = state[10 + i];
                x[0] += n & 0xffff; // игры
                x[1] += (n & 0xfffffff) >>> 16; // победы
                x[2] += n >>> 28; // мат
            }
            return x;
        }

        /**
         * Games take the low 16 bits, wins are masked to 12 bits at bit 16, and the last field to
         * 4 bits at bit 28.
         */
        public static void packStat(int opp, int game, int win, int mat) {
            state[10 + opp] = game
                    | ((win & 0xfff) << 16) | ((mat & 0xf) << 28);
        }

        /**
         * Records the money, takes the stake off, marks the deck shown and saves.
         */
        public static void nextTurn() {
            state[9] = state[2];
            state[2] -= state[5];
            state[4] = 1;

            saveState();
        }

        /**
         * Outcome 69 refunds the stake, 65 returns it plus the side amount plus stake times the
         * multiplier, and 66 takes the side amount times the multiplier, never below 0. Example:
         * 1000 with stake 100, side 50 and 65 | 2 << 16 gives 1350.
         */
        public static void applyCommand() {
            int n = moveResult & 0xffff;
            int addt = moveResult >>> 16;
            if (n == 69)
                state[2] += state[5];
            if (n == 65) {
                state[2] += state[5];
                state[2] += state[6];
                state[2] += state[5] * addt;
            }
            if (n == 66) {
                state[2] -= addt * state[6];
                if (state[2] < 0)
                    state[2] = 0;
            }
            state[4] = 0;
            state[7] = state[3];
            state[8] = n;
            int[] x = stats(state[3]);
            packStat(state[3], x[0] + 1, x[1] + (n == 65 ? 1 : 0),
                    x[2]);

            saveState();
        }

        /**
         * Falls back to model 1 with its first outfit when nothing was saved.
         */
        public static void loadSave() {
            String s = MainActivity.prefs.getString("SAVE_PICMAN", null);
            if (s == null) {
                Cursor.Model g = Cursor.models[1];
                Dealer.seatA = new Seat(0, g, g.outfits[0]);
            } else
                Dealer.seatA = new Seat(s);
        }

        public static void saveSeat() {
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString("SAVE_PICMAN", Dealer.seatA.cursor.toString());
            editor.commit();
        }

        /**
         * Writes 21 state values then 116 cardState values as one comma list; the first 52 card
         * values are negated when known, and a value of 0 stays 0, so its flag cannot be stored.
         */
        public static void saveState() {
            // Deleting up to the capacity empties the builder whatever its length.
            stateBuffer.delete(0, stateBuffer.capacity());
            for (int i = 0; i < state.length; i++) {
                if (i != 0)
                    stateBuffer.append(",");
                stateBuffer.append(String.valueOf(state[i]));
            }
            for (int i = 0; i < cardState.length; i++) {
                stateBuffer.append(",");
                int mul = (i < 52 && BotPlayer.knownCards[i]) ? -1 : 1;
                stateBuffer.append(String.valueOf(mul * cardState[i]));
            }
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString("SAVE_STATE", stateBuffer.toString());
            editor.commit();
        }

        /**
         * Fields past the state length go to cardState, and negative card values set the known
         * flag; the default has exactly 21 values, so cardState keeps its initial values. Empty
         * fields are skipped, and a non-numeric one makes Integer.valueOf throw.
         */
        public static void loadState() {
            String s = MainActivity.prefs.getString("SAVE_STATE", null);
            if (s == null) {
                s = "1,1,20,-1,0,0,0,-1,"
                        + String.valueOf(68)
                        + ",0,0,0,0,0,0,0,0,0,0,0,"
                        + String.valueOf(0);
            }
            int len = state.length;
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] == null || parts[i].length() < 1)
                    continue;
                int n = Integer.valueOf(parts[i]);
                if (i < len)
                    state[i] = n;
                else {
                    int ci = i - len;
                    if (ci < 52 && n < 0) {
                        BotPlayer.knownCards[ci] = true;
                        n = -n;
                    }
                    cardState[ci] = n;
                }
            }
            loaded = true;

        }

        /**
         * Creates or reuses seatB for table th, puts the seat spots beside the projected table,
         * and switches the background and backs when the table changes.
         */
        public static void setTable(int th) {
            Dealer.seatB = createSeat(th, Dealer.seatB);
            Dealer.leftSeatX = CardUtils.layerX - Dealer.seatA.seatWidth * UIScale;
            Dealer.rightSeatX = CardUtils.layerRight;
            Dealer.seatY = MainActivity.screenHeight * 3 / 4;
            setBackground(th);
            if (th != currentTable) {
                currentTable = th;
                CardUtils.cardBack = backBitmaps[currentTable * 2];
                ChipRows.backBitmap = backBitmaps[currentTable * 2 + 1];
            }
        }

        /**
         * Keeps the existing seat when it already uses the wanted model; otherwise clears its
         * layers, releases it and builds a new seat parked just past the right edge, where
         * drawTable skips it.
         */
        public static Seat createSeat(int n, Seat p) {
            int level = n < opponentModels.length ? opponentModels[n] : 4;
            boolean recreate;
            Cursor.Model c = Cursor.models[level];
            if (p == null || p.cursor == null)
                recreate = true;
            else {
                if (p.cursor.model == c)
                    recreate = false;
                else {
                    p.cursor.reset(0);
                    p.cursor.reset(1);
                    p.release();
                    recreate = true;
                }
            }
            if (recreate) {
                p = new Seat(0, c, c.outfits[0]);
                if (n < levelLimits.length) {
                    ChipRows.stacks[1].left = levelLimits[n];
                    p.cursor.attach(1, ChipRows.stacks[1]);
                }
                p.x = MainActivity.screenWidth + 1;
            }
            return p;
        }

        /**
         * Loads and scales the background only when the index changes; the screen-sized bitmap is
         * created once and reused.
         */
        public static void setBackground(int i) {
            if (i == currentBackground)
                return;
            currentBackground = i;
            if (background == null)
                background = Bitmap.createBitmap(MainActivity.screenWidth,
                        MainActivity.screenHeight, MainActivity.bitmapConfig);
            boolean isJpg = i != 99 && i != 98 ? jpgBackgrounds[i] : false;
            String s = "fon" + String.valueOf(i) + (isJpg ? ".jpg" : ".png");
            ScaledSprite s2 = new ScaledSprite();
            s2.bitmap = assets.loadBitmaps(new String[]{s}, false)[0];
            s2.setSize(MainActivity.screenWidth, MainActivity.screenHeight);
            scratchMatrix.setScale(s2.scaleX, s2.scaleY);
            Canvas canvas = new Canvas();
            canvas.setBitmap(background);
            canvas.drawBitmap(s2.bitmap, scratchMatrix, paint);
            s2.recycle();
        }

        /**
         * Prepares stage 12: a buffer 40 by 20 percent of the screen, sheared so its top edge
         * shifts left by half its height, with top and bottom pulled in by a fifth, placed at the
         * left seat spot.
         */
        public static void setupTransition() {
            if (Dealer.rotatedBuffer == null)
                Dealer.rotatedBuffer = Bitmap.createBitmap(
                        (int) (MainActivity.screenWidth * 0.4f),
                        (int) (MainActivity.screenHeight * 0.2f),
                        MainActivity.bitmapConfig);
            Dealer.rotatedBuffer.eraseColor(0);
            setBackground(99);
            Dealer.leftSeatX = MainActivity.screenWidth * 0.1f;
            Dealer.rightSeatX = MainActivity.screenWidth * 0.35f;
            Dealer.seatY = MainActivity.screenHeight * 3 / 4;
            int width = Dealer.rotatedBuffer.getWidth();
            int height = Dealer.rotatedBuffer.getHeight();
            int dx = (int) (height * 0.5f);
            int dy = (int) (height * 0.2f);
            Dealer.shearMatrix.setPolyToPoly(new float[]{
                            0, 0, width, 0, width, height, 0, height}, 0,
                    new float[]{
                            -dx, dy, width - dx, dy, width, height - dy, 0,
                            height - dy}, 0, 4);
            Dealer.shearMatrix.postTranslate(Dealer.leftSeatX, Dealer.seatY * 0.8f);
        }
    }
}
