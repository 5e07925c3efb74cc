package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The figure of a seat: pieces in nine slots, taken from its Outfit where that has one and from
 * its Model otherwise, each drawn in the pose asked for and multiplied by its colour. All sizes
 * are in cursor pixels, which drawTable scales by UIScale. Slots 0..5 are placed from the hip
 * point, slots 6..8 from the top-left of the head (or of the body when there is no head).
 */
public class Cursor {
    static final int SLOTS = 9;
    /**
     * The piece kind of each slot. Slots: 0 legs, 1 body, 2 head, 3 arms, 4 back of the head, 5
     * back, 6 accessory, 7 eyes, 8 mouth. Kinds: 0 legs, 1 body, 2 arms, 3 head, 4 back, 5 eyes, 6
     * mouth, 7 accessory. The head and the back of the head take the same kind-3 piece.
     */
    public static final int[] KINDS = {0, 1, 3, 2, 3, 4, 7, 5, 6};
    /**
     * Back to front: the arms hang behind the body, and the accessory lies under eyes and mouth.
     */
    private static final int[] DRAW_ORDER = {4, 5, 3, 0, 1, 2, 6, 7, 8};
    private static final int[] EMPTY = {0};
    public static BitmapAtlas imageAtlas;
    public static Piece[] pieces;
    public static Model[] models;
    public static Item[] items;
    private static Animation[] animations;
    /**
     * The walks; the last one is played only when the seat is kicked out.
     */
    public static Animation[] moveAnimations;
    public static int[] dealPieces;
    /**
     * Sound number for each animation cue 1..6, set by CardTable.loadSounds; -1 is silent.
     */
    public static final int[] config = new int[7];
    private static final AnimationTask[] pool = new AnimationTask[20];
    /**
     * The first index entries of the pool are in use.
     */
    public static int index = 0;
    private static boolean imagesLoaded = false;
    private static final Canvas canvas = new Canvas();
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Rect rect = new Rect();

    public Model model;
    Outfit outfit;
    public final Piece[] parts = new Piece[SLOTS];
    /**
     * The resting pose of each slot. A slot that a shown animation holds draws the animation's
     * pose until the animation lets it go.
     */
    public final int[] poses = new int[SLOTS];
    private final int[] animPoses = new int[SLOTS];
    private final ColorFilter[] tints = new ColorFilter[SLOTS];
    public final int[][] partWidths = new int[SLOTS][];
    public final int[][] partHeights = new int[SLOTS][];
    public final int[] partX = new int[SLOTS];
    public final int[] partY = new int[SLOTS];
    private final int[] absX = new int[SLOTS];
    private final int[] absY = new int[SLOTS];
    private final Attachment[] attachments = new Attachment[2];
    /**
     * offsets[0] shifts the drawn figure down (negative: up), for jumps and sitting.
     */
    public final int[] offsets = new int[1];
    /**
     * baseline is the bitmap's y of the ground under the legs, halfSpan the bitmap's x of the
     * middle of the body.
     */
    public int baseline, halfSpan;
    private int originX, originY, canvasW, canvasH;
    private byte eyesBase = 1, mouthBase = 0;
    public boolean needsRebuild = true;
    public boolean dirty = true;
    public Bitmap bitmap;

    public Cursor(Model model, Outfit outfit, Attachment hand, Attachment held) {
        build(model, outfit, hand, held);
    }

    /**
     * Reads the save string of toString. Anything that does not read back (a wrong count, version,
     * id or number) gives the player's model in its first outfit.
     */
    public Cursor(String saved, Attachment hand, Attachment held) {
        Model m = null;
        Outfit o = new Outfit();
        try {
            String[] f = saved.split(",");
            if (f.length == 2 + SLOTS * 4 && Integer.parseInt(f[0]) == 1) {
                Model base = models[Integer.parseInt(f[1])];
                Model read = base.copy();
                boolean same = true;
                for (int s = 0; s < SLOTS; s++) {
                    read.parts[s] = savedPiece(f[2 + s]);
                    read.values[s][0] = Integer.parseInt(f[2 + SLOTS + s]);
                    same &= read.parts[s] == base.parts[s] && read.values[s][0] == base.values[s][0];
                    o.parts[s] = savedPiece(f[2 + SLOTS * 2 + s]);
                    o.values[s][0] = Integer.parseInt(f[2 + SLOTS * 3 + s]);
                }
                // A model that differs from its template (a bought accessory) stays a copy.
                m = same ? base : read;
            }
        } catch (RuntimeException e) {
            m = null;
        }
        if (m == null) {
            m = models[1];
            o = m.outfits[0];
        }
        build(m, o, hand, held);
    }

    private static Piece savedPiece(String s) {
        int id = Integer.parseInt(s);
        if (id == -1)
            return null;
        if (pieces[id] == null)
            throw new IllegalArgumentException(s);
        return pieces[id];
    }

    /**
     * Model and outfit are kept, never changed: the models' outfits are shared by every seat.
     */
    private void build(Model model, Outfit outfit, Attachment hand, Attachment held) {
        this.model = model;
        this.outfit = outfit == null ? new Outfit() : outfit;
        for (int s = 0; s < SLOTS; s++)
            animPoses[s] = -1;
        poses[7] = eyesBase;
        poses[8] = mouthBase;
        if (hand != null)
            attach(0, hand);
        if (held != null)
            attach(1, held);
        compose();
    }

    /**
     * 38 numbers: version 1, the model index, the model's nine piece ids (-1 for none) and nine
     * colours, then the outfit's nine piece ids and nine colours. Example for the player as he
     * starts: 1,1,0,1,2,3,-1,-1,-1,4,5,-12961190,-13602592,-10056,-10056,0,0,0,-14671824,-8382440,
     * then -1 nine times and 0 nine times.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(300);
        sb.append(1).append(',').append(model.id);
        for (int s = 0; s < SLOTS; s++)
            sb.append(',').append(model.parts[s] == null ? -1 : model.parts[s].id);
        for (int s = 0; s < SLOTS; s++)
            sb.append(',').append(model.values[s][0]);
        for (int s = 0; s < SLOTS; s++)
            sb.append(',').append(outfit.parts[s] == null ? -1 : outfit.parts[s].id);
        for (int s = 0; s < SLOTS; s++)
            sb.append(',').append(outfit.values[s][0]);
        return sb.toString();
    }

    /**
     * Works out the pieces, their places and the bitmap's size, which is the box around every
     * pose of every piece, the hip point, the ground and the attachments, so that no pose changes
     * it. Draws nothing.
     */
    private void compose() {
        for (int s = 0; s < SLOTS; s++) {
            boolean fromOutfit = outfit.parts[s] != null;
            Piece p = fromOutfit ? outfit.parts[s] : model.parts[s];
            parts[s] = p;
            if (p == null) {
                tints[s] = null;
                partWidths[s] = EMPTY;
                partHeights[s] = EMPTY;
                partX[s] = 0;
                partY[s] = 0;
                continue;
            }
            int tint = fromOutfit ? outfit.values[s][0] : model.values[s][0];
            tints[s] = tint == 0 ? null : new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            partWidths[s] = p.widths;
            partHeights[s] = p.heights;
            partX[s] = p.params[0][0];
            partY[s] = p.params[0][1];
        }
        int face = parts[2] != null ? 2 : 1;
        int minX = 0, minY = 0, maxX = 0, maxY = partHeights[0][0];
        for (int s = 0; s < SLOTS; s++) {
            absX[s] = partX[s] + (s >= 6 ? partX[face] : 0);
            absY[s] = partY[s] + (s >= 6 ? partY[face] : 0);
            if (parts[s] == null)
                continue;
            minX = Math.min(minX, absX[s]);
            minY = Math.min(minY, absY[s]);
            for (int k = 0; k < partWidths[s].length; k++) {
                maxX = Math.max(maxX, absX[s] + partWidths[s][k]);
                maxY = Math.max(maxY, absY[s] + partHeights[s][k]);
            }
        }
        for (int i = 0; i < attachments.length; i++) {
            Attachment a = attachments[i];
            if (a == null)
                continue;
            int x = refX(a) + a.left;
            int y = refY(a) + a.top;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + a.bitmap.getWidth());
            maxY = Math.max(maxY, y + a.bitmap.getHeight());
        }
        originX = -minX;
        originY = -minY;
        canvasW = Math.max(1, maxX - minX);
        canvasH = Math.max(1, maxY - minY);
        halfSpan = originX + partX[1] + partWidths[1][0] / 2;
        baseline = originY + partHeights[0][0];
    }

    /**
     * An attachment is placed from the top-left of its anchor slot, or from the hip point when
     * that slot is empty.
     */
    private int refX(Attachment a) {
        return a.anchor >= 0 && a.anchor < SLOTS && parts[a.anchor] != null ? absX[a.anchor] : 0;
    }

    private int refY(Attachment a) {
        return a.anchor >= 0 && a.anchor < SLOTS && parts[a.anchor] != null ? absY[a.anchor] : 0;
    }

    /**
     * Lays the figure out again and sizes the bitmap; the caller then relayouts its seat. dirty is
     * set, so the figure is drawn in the same frame.
     */
    public void rebuild() {
        loadImages();
        compose();
        if (bitmap == null || bitmap.getWidth() != canvasW || bitmap.getHeight() != canvasH) {
            if (bitmap != null)
                bitmap.recycle();
            bitmap = Bitmap.createBitmap(canvasW, canvasH, MainActivity.bitmapConfig);
        }
        needsRebuild = false;
        dirty = true;
    }

    /**
     * A pose outside the piece's poses draws pose 0. A piece whose image is missing is skipped.
     */
    public void redraw() {
        if (bitmap == null)
            rebuild();
        bitmap.eraseColor(0);
        canvas.setBitmap(bitmap);
        for (int i = 0; i < DRAW_ORDER.length; i++) {
            int s = DRAW_ORDER[i];
            Piece p = parts[s];
            if (p == null || p.bitmaps == null)
                continue;
            int pose = animPoses[s] >= 0 ? animPoses[s] : poses[s];
            if (pose < 0 || pose >= p.bitmaps.length)
                pose = 0;
            if (p.bitmaps[pose] == null)
                continue;
            int x = originX + absX[s];
            int y = originY + absY[s];
            rect.set(x, y, x + p.widths[pose], y + p.heights[pose]);
            paint.setColorFilter(tints[s]);
            canvas.drawBitmap(p.bitmaps[pose], null, rect, paint);
        }
        paint.setColorFilter(null);
        for (int i = 0; i < attachments.length; i++) {
            Attachment a = attachments[i];
            if (a != null)
                canvas.drawBitmap(a.bitmap, originX + refX(a) + a.left, originY + refY(a) + a.top, null);
        }
        dirty = false;
    }

    /**
     * Shows the pose now, even over an animation that holds the slot; the animation takes the
     * slot back on its next frame that sets it.
     */
    public void applyPose(int slot, int pose) {
        poses[slot] = pose;
        animPoses[slot] = -1;
        dirty = true;
    }

    public int getParam(int slot) {
        return poses[slot];
    }

    public Piece getPart(int slot) {
        return parts[slot];
    }

    /**
     * With base, the eyes also become the ones the figure returns to after a blink. 0 is closed.
     */
    public void setEyes(boolean base, byte v) {
        if (base)
            eyesBase = v;
        poses[7] = v;
        dirty = true;
    }

    public int getEyes(boolean base) {
        return base ? eyesBase : poses[7];
    }

    public void setMouth(boolean base, byte v) {
        if (base)
            mouthBase = v;
        poses[8] = v;
        dirty = true;
    }

    public int getMouth(boolean base) {
        return base ? mouthBase : poses[8];
    }

    /**
     * Running tasks of this figure that play the animation.
     */
    public int activeCount(Animation a) {
        int n = 0;
        for (int i = 0; i < index; i++)
            if (pool[i].cursor == this && pool[i].animation == a && pool[i].isRunning())
                n++;
        return n;
    }

    /**
     * Slot 0 is the hand (what is picked up for a moment), slot 1 what is held (the row of card
     * backs). An attachment has one owner: it leaves the figure it was on.
     */
    public void attach(int slot, Attachment a) {
        Cursor old = a.owner;
        if (old != null) {
            for (int i = 0; i < old.attachments.length; i++)
                if (old.attachments[i] == a)
                    old.reset(i);
        }
        reset(slot);
        attachments[slot] = a;
        a.owner = this;
        needsRebuild = true;
        dirty = true;
    }

    public void reset(int slot) {
        Attachment a = attachments[slot];
        if (a == null)
            return;
        a.owner = null;
        attachments[slot] = null;
        needsRebuild = true;
        dirty = true;
    }

    /**
     * Lets the attachments go and frees the bitmap. Running animations are left alone: they only
     * write the figure's arrays.
     */
    public void release() {
        reset(0);
        reset(1);
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
        needsRebuild = true;
    }

    /**
     * Reads CURSOR.txt. Must run once, before imageAtlas is set: CardTable.Deal keeps the deal
     * list it finds. The data is bundled, so a line that does not read throws.
     */
    public static void init(MainActivity activity) {
        for (int i = 0; i < config.length; i++)
            config[i] = -1;
        ArrayList<String[]> lines = new ArrayList<String[]>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    activity.getAssets().open("CURSOR.txt"), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                int c = line.indexOf('#');
                if (c >= 0)
                    line = line.substring(0, c);
                line = line.trim();
                if (line.length() > 0)
                    lines.add(line.split("\\s+"));
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("CURSOR.txt", e);
        }
        String[] t = null;
        try {
            // Each table is as long as its highest index needs.
            int nPieces = 0, nModels = 0, nItems = 0;
            for (int i = 0; i < lines.size(); i++) {
                t = lines.get(i);
                if (t[0].equals("piece"))
                    nPieces = Math.max(nPieces, Integer.parseInt(t[1]) + 1);
                if (t[0].equals("model"))
                    nModels = Math.max(nModels, Integer.parseInt(t[1]) + 1);
                if (t[0].equals("item"))
                    nItems = Math.max(nItems, Integer.parseInt(t[1]) + 1);
            }
            pieces = new Piece[nPieces];
            models = new Model[nModels];
            items = new Item[nItems];
            ArrayList<Animation> anims = new ArrayList<Animation>();
            String[] moves = null;
            // Records come in file order: a piece is read before the lines that use it.
            for (int i = 0; i < lines.size(); i++) {
                t = lines.get(i);
                if (t[0].equals("piece")) {
                    Piece p = new Piece(t);
                    pieces[p.id] = p;
                } else if (t[0].equals("model")) {
                    Model m = new Model();
                    m.id = Integer.parseInt(t[1]);
                    for (int k = 2; k < t.length; k++)
                        readPart(t[k], m.parts, m.values);
                    m.outfits = new Outfit[]{new Outfit()};
                    models[m.id] = m;
                } else if (t[0].equals("item")) {
                    Item it = new Item();
                    it.image = t[2].equals("-") ? null : t[2];
                    it.width = Integer.parseInt(t[3]);
                    it.height = Integer.parseInt(t[4]);
                    it.anchor = Integer.parseInt(t[5]);
                    it.left = Integer.parseInt(t[6]);
                    it.top = Integer.parseInt(t[7]);
                    items[Integer.parseInt(t[1])] = it;
                } else if (t[0].equals("anim")) {
                    anims.add(new Animation(t));
                } else if (t[0].equals("moves")) {
                    moves = t;
                } else if (t[0].equals("deal")) {
                    dealPieces = new int[t.length - 1];
                    for (int k = 1; k < t.length; k++) {
                        dealPieces[k - 1] = Integer.parseInt(t[k]);
                        if (pieces[dealPieces[k - 1]] == null)
                            throw new IllegalArgumentException(t[k]);
                    }
                } else
                    throw new IllegalArgumentException(t[0]);
            }
            animations = anims.toArray(new Animation[anims.size()]);
            t = moves;
            moveAnimations = new Animation[moves.length - 1];
            for (int k = 1; k < moves.length; k++)
                moveAnimations[k - 1] = findAnimation(moves[k]);
        } catch (RuntimeException e) {
            throw new IllegalStateException("CURSOR.txt: " + Arrays.toString(t), e);
        }
    }

    /**
     * A token slot=pieceId or slot=pieceId:variantIndex of a model line. Without the index the
     * piece's first colour is taken.
     */
    private static void readPart(String token, Piece[] parts, int[][] values) {
        int eq = token.indexOf('=');
        int colon = token.indexOf(':');
        int slot = Integer.parseInt(token.substring(0, eq));
        Piece p = pieces[Integer.parseInt(token.substring(eq + 1, colon < 0 ? token.length() : colon))];
        if (p == null)
            throw new IllegalArgumentException(token);
        parts[slot] = p;
        values[slot][0] = colon < 0 ? p.pickVariant(null, slot)
                : p.variants[Integer.parseInt(token.substring(colon + 1))];
    }

    /**
     * Loads every piece's and item's images from imageAtlas in one pass, the first time a figure
     * or an item needs them. Without the atlas, or without an image, nothing is drawn; sizes
     * come from CURSOR.txt, never from the images.
     */
    private static void loadImages() {
        if (imagesLoaded || imageAtlas == null)
            return;
        imagesLoaded = true;
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < pieces.length; i++)
            if (pieces[i] != null)
                names.addAll(Arrays.asList(pieces[i].images));
        for (int i = 0; i < items.length; i++)
            if (items[i] != null)
                names.add(items[i].image);
        Bitmap[] b = imageAtlas.loadBitmaps(names.toArray(new String[names.size()]), false);
        if (b == null)
            return;
        int n = 0;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] == null)
                continue;
            pieces[i].bitmaps = new Bitmap[pieces[i].images.length];
            for (int k = 0; k < pieces[i].bitmaps.length; k++)
                pieces[i].bitmaps[k] = b[n++];
        }
        for (int i = 0; i < items.length; i++)
            if (items[i] != null)
                items[i].bitmap = b[n++];
    }

    /**
     * Unknown names throw: every name asked for is in CURSOR.txt.
     */
    public static Animation findAnimation(String name) {
        for (int i = 0; i < animations.length; i++)
            if (animations[i].name.equals(name))
                return animations[i];
        throw new IllegalArgumentException("No animation " + name);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when all 20 are in use.
     */
    public static AnimationTask obtainTask() {
        if (pool[index] == null)
            pool[index] = new AnimationTask();
        return pool[index++];
    }

    /**
     * Moves the task past the used part of the pool.
     */
    private static void recycle(AnimationTask task) {
        for (int i = 0; i < index; i++) {
            if (pool[i] == task) {
                pool[i] = pool[index - 1];
                pool[index - 1] = task;
                index--;
                return;
            }
        }
    }

    /**
     * Takes amount off each of red, green and blue, down to 0, keeping alpha: darken(0xff0096fa,
     * 30) is 0xff0078dc.
     */
    public static int darken(int color, int amount) {
        int r = Math.max(0, (color >> 16 & 0xff) - amount);
        int g = Math.max(0, (color >> 8 & 0xff) - amount);
        int b = Math.max(0, (color & 0xff) - amount);
        return color & 0xff000000 | r << 16 | g << 8 | b;
    }

    /**
     * Returns i with the chance weights[i] over the sum of the first count weights, or 0 when that
     * sum is not positive. {200, 40} gives 0 five times in six.
     */
    public static int pickWeighted(int[] weights, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += weights[i];
        if (sum <= 0)
            return 0;
        int r = CardTable.random.nextInt(sum);
        for (int i = 0; i < count; i++) {
            r -= weights[i];
            if (r < 0)
                return i;
        }
        return 0;
    }

    public static class Piece {
        int id;
        public int kind;
        /**
         * params[0] is {x, y}; params[1] is {kind, pose count, group, variant count, talk}. group
         * ties a body to the heads sold with it; talk 2 marks a head that moves its mouth.
         */
        public int[][] params;
        /**
         * The same table as params, under the name BubbleManager reads.
         */
        public int[][] frames;
        public int[] variants;
        public int variantCount;
        String[] images;
        int[] widths, heights;
        Bitmap[] bitmaps;

        /**
         * piece id kind x y group talk variants|- img:w:h ...
         */
        Piece(String[] t) {
            id = Integer.parseInt(t[1]);
            kind = Integer.parseInt(t[2]);
            int count = t.length - 8;
            if (count < 1)
                throw new IllegalArgumentException("no image");
            if (t[7].equals("-"))
                variants = new int[0];
            else {
                String[] v = t[7].split(",");
                variants = new int[v.length];
                for (int i = 0; i < v.length; i++)
                    variants[i] = (int) Long.parseLong(v[i], 16);
            }
            variantCount = variants.length;
            params = new int[][]{{Integer.parseInt(t[3]), Integer.parseInt(t[4])},
                    {kind, count, Integer.parseInt(t[5]), variantCount, Integer.parseInt(t[6])}};
            frames = params;
            images = new String[count];
            widths = new int[count];
            heights = new int[count];
            for (int k = 0; k < count; k++) {
                String[] im = t[8 + k].split(":");
                if (im.length != 3)
                    throw new IllegalArgumentException(t[8 + k]);
                images[k] = im[0].equals("-") ? null : im[0];
                widths[k] = Integer.parseInt(im[1]);
                heights[k] = Integer.parseInt(im[2]);
            }
        }

        /**
         * The colour for a slot: 0 (none) without variants, the first without rnd, else the one
         * rnd's number for the slot picks.
         */
        int pickVariant(int[] rnd, int slot) {
            if (variantCount == 0)
                return 0;
            if (rnd == null)
                return variants[0];
            return variants[Math.abs(rnd[slot % rnd.length]) % variantCount];
        }
    }

    /**
     * Clothes: a piece and its colour for any slot, worn over the model.
     */
    public static class Outfit {
        public final Piece[] parts = new Piece[SLOTS];
        public final int[][] values = new int[SLOTS][1];

        public void set(int slot, Piece p, int[] rnd) {
            parts[slot] = p;
            values[slot][0] = p == null ? 0 : p.pickVariant(rnd, slot);
        }

        /**
         * Wears every piece of o with o's colour.
         */
        public void apply(Outfit o, int[] rnd) {
            for (int s = 0; s < SLOTS; s++) {
                if (o.parts[s] != null) {
                    parts[s] = o.parts[s];
                    values[s][0] = o.values[s][0];
                }
            }
        }

        public Outfit copy() {
            Outfit o = new Outfit();
            o.apply(this, null);
            return o;
        }
    }

    public static class Model {
        int id;
        final Piece[] parts = new Piece[SLOTS];
        final int[][] values = new int[SLOTS][1];
        public Outfit[] outfits;

        /**
         * The copy shares the outfits, which are never changed.
         */
        public Model copy() {
            Model m = new Model();
            m.id = id;
            for (int s = 0; s < SLOTS; s++) {
                m.parts[s] = parts[s];
                m.values[s][0] = values[s][0];
            }
            m.outfits = outfits;
            return m;
        }

        /**
         * Puts the piece in the first slot of its kind.
         */
        public void apply(Piece p, int[] rnd) {
            for (int s = 0; s < SLOTS; s++) {
                if (KINDS[s] == p.kind) {
                    parts[s] = p;
                    values[s][0] = p.pickVariant(rnd, s);
                    return;
                }
            }
        }

        /**
         * Takes the accessories of the outfit.
         */
        public void apply(Outfit o, int[] rnd) {
            for (int s = 0; s < SLOTS; s++) {
                if (o.parts[s] != null && o.parts[s].kind == KINDS[6]) {
                    parts[s] = o.parts[s];
                    values[s][0] = o.values[s][0];
                }
            }
        }
    }

    public static class Item {
        int width, height, anchor, left, top;
        String image;
        Bitmap bitmap;
    }

    /**
     * A bitmap a figure carries, drawn unscaled at (left, top) from the top-left of the slot
     * anchor.
     */
    public static class Attachment {
        public int anchor, left, top;
        Bitmap bitmap;
        Cursor owner;

        public Attachment(int w, int h) {
            bitmap = Bitmap.createBitmap(w, h, MainActivity.bitmapConfig);
        }

        public Attachment(Item it) {
            this(it.width, it.height);
            anchor = it.anchor;
            left = it.left;
            top = it.top;
            loadImages();
            if (it.bitmap != null) {
                canvas.setBitmap(bitmap);
                rect.set(0, 0, it.width, it.height);
                canvas.drawBitmap(it.bitmap, null, rect, paint);
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * The owner draws the new contents next frame, and lays itself out again when the size
         * changed.
         */
        public void setBitmap(Bitmap b) {
            boolean resized = b.getWidth() != bitmap.getWidth() || b.getHeight() != bitmap.getHeight();
            bitmap = b;
            if (owner != null) {
                owner.dirty = true;
                if (resized)
                    owner.needsRebuild = true;
            }
        }
    }

    /**
     * A named list of frames, one shown per period. A frame sets the poses of some slots, and in
     * an animation that moves, the figure's height offset; it may also play a sound cue.
     */
    public static class Animation {
        String name;
        int period;
        int[][] frames;
        int[] dy, cue;
        boolean[] usesSlot = new boolean[SLOTS];
        boolean moves;

        /**
         * anim NAME period frame ..., a frame being "." or a comma list of slot:pose, y<dy> and
         * s<cue>.
         */
        Animation(String[] t) {
            name = t[1];
            period = Integer.parseInt(t[2]);
            int count = t.length - 3;
            if (count < 1)
                throw new IllegalArgumentException("no frame");
            frames = new int[count][SLOTS];
            dy = new int[count];
            cue = new int[count];
            for (int f = 0; f < count; f++) {
                Arrays.fill(frames[f], -1);
                if (t[3 + f].equals("."))
                    continue;
                String[] items = t[3 + f].split(",");
                for (int i = 0; i < items.length; i++) {
                    String s = items[i];
                    if (s.charAt(0) == 'y') {
                        dy[f] = Integer.parseInt(s.substring(1));
                        if (dy[f] != 0)
                            moves = true;
                    } else if (s.charAt(0) == 's')
                        cue[f] = Integer.parseInt(s.substring(1));
                    else {
                        int c = s.indexOf(':');
                        int slot = Integer.parseInt(s.substring(0, c));
                        frames[f][slot] = Integer.parseInt(s.substring(c + 1));
                        usesSlot[slot] = true;
                    }
                }
            }
        }
    }

    /**
     * Plays an animation on a seat's figure: a kind-3 task whose author is the seat. It ends after
     * its passes (never with -1 passes), one period after the last frame shows.
     */
    public static class AnimationTask extends MainActivity.ScheduledTask {
        /**
         * False: the timeline runs (frame action, finish action, the wait) but the figure is not
         * touched.
         */
        public boolean show;
        /**
         * Runs once when the task stops with stop(false), before its onStop and next.
         */
        public Runnable finishAction;
        private Cursor cursor;
        private Animation animation;
        private int loops;
        private int frame;
        private int frameAt;
        private Runnable frameAction;

        AnimationTask() {
            taskId = 3;
            action = new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            };
        }

        /**
         * n passes; 0 is one pass and -1 is endless. The period is only noted here, so start()
         * registers the task.
         */
        public void setup(CardTable.Seat p, Animation a, int n) {
            author = p;
            taskId = 3;
            cursor = p.cursor;
            animation = a;
            loops = n == 0 ? 1 : n;
            frame = 0;
            frameAction = null;
            finishAction = null;
            show = true;
            active = true;
            updatePeriod(a.period);
        }

        /**
         * r runs once, on the tick that shows the frame in the first pass.
         */
        public void onFrame(int frame, Runnable r) {
            frameAt = frame;
            frameAction = r;
        }

        /**
         * True when any frame sets a pose in one of the slots, shown or not.
         */
        public boolean uses(int[] slots) {
            for (int i = 0; i < slots.length; i++)
                if (animation.usesSlot[slots[i]])
                    return true;
            return false;
        }

        private void tick() {
            if (frame >= animation.frames.length) {
                if (loops > 0 && --loops == 0) {
                    stop(false);
                    return;
                }
                frame = 0;
            }
            if (show) {
                int[] poses = animation.frames[frame];
                for (int s = 0; s < SLOTS; s++)
                    if (poses[s] >= 0)
                        cursor.animPoses[s] = poses[s];
                if (animation.moves)
                    cursor.offsets[0] = animation.dy[frame];
                int c = animation.cue[frame];
                if (c > 0 && c < config.length && config[c] >= 0)
                    CardTable.playSound(config[c], 0, 1f);
                cursor.dirty = true;
            }
            if (frameAction != null && frame == frameAt) {
                Runnable r = frameAction;
                frameAction = null;
                r.run();
            }
            frame++;
        }

        /**
         * Lets the figure's slots go, runs finishAction (not for onlyChilds, as when the tasks are
         * reset), stops, and goes back to the pool.
         */
        @Override
        public void stop(boolean onlyChilds) {
            if (show) {
                for (int s = 0; s < SLOTS; s++)
                    if (animation.usesSlot[s])
                        cursor.animPoses[s] = -1;
                if (animation.moves)
                    cursor.offsets[0] = 0;
                cursor.dirty = true;
            }
            Runnable r = finishAction;
            finishAction = null;
            if (!onlyChilds && r != null)
                r.run();
            super.stop(onlyChilds);
            cursor = null;
            animation = null;
            frameAction = null;
            recycle(this);
        }
    }
}
