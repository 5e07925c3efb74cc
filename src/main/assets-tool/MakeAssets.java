// Makes the placeholder assets in src/main/assets/: every image is one solid shape in a colour that
// tells it apart, every sound a short silent clip, and impact.ttf a copy of a font the machine has.
// Run from the repo root: java src/main/assets-tool/MakeAssets.java
// It reads src/main/assets/CURSOR.txt for the figure images of IMG.bin and skips IMG.bin without it.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MakeAssets {
    static final File DIR = new File("src/main/assets");
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf";
    // Hues of the four suits (card = suit * 13 + rank): red, green, blue, magenta.
    static final float[] SUIT_HUES = {0f, 0.33f, 0.6f, 0.82f};
    static final int[] RUBLES = {10, 50, 100, 200, 500, 1000, 2000, 5000};
    // Background 6 is a JPEG (GameState.jpgBackgrounds); 98 (shop) and 99 (street) are PNGs.
    static final int[] BACKGROUNDS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 98, 99};
    static final String[] SOUNDS = {"click0.mp3", "click1.mp3", "click2.ogg", "tic.mp3", "buy.mp3",
            "show_wind.mp3", "hide_wind.mp3", "stuk.mp3", "loss.mp3", "gong.mp3", "wave.mp3",
            "jump.mp3", "say.mp3", "take.mp3", "aplod.mp3"};

    public static void main(String[] args) throws IOException {
        DIR.mkdirs();
        // The splash is scaled to the screen.
        write("logo.png", png(pic(640, 360, 0x1a1a2e, 0xe0b030, true, 60)));
        Files.copy(new File(FONT).toPath(), new File(DIR, "impact.ttf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        write("PICS.bin", atlas(pictures()));
        write("SNDS.mid", atlas(sounds()));
        File cursor = new File(DIR, "CURSOR.txt");
        if (!cursor.exists()) {
            System.out.println("No " + cursor + ": IMG.bin skipped");
            return;
        }
        Map<String, byte[]> figures = figures(cursor);
        if (figures.isEmpty()) {
            System.out.println("No images named in " + cursor + ": IMG.bin skipped");
            return;
        }
        write("IMG.bin", atlas(figures));
        System.out.println("IMG.bin: " + figures.size() + " images");
    }

    /** The entries of PICS.bin, with the names CardTable.init and GameState.setBackground ask for. */
    static Map<String, byte[]> pictures() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        // Cards, all 100x140 (cardScale comes from card 4's size): colour by suit, dark to light by rank.
        for (int card = 0; card < 52; card++) {
            float t = (card % 13) / 12f;
            m.put(card + ".png", png(pic(100, 140, -1,
                    hsb(SUIT_HUES[card / 13], 1f - 0.55f * t, 0.4f + 0.6f * t), false, 0)));
        }
        // Per opponent: the card back (drawn like a card), and the back of the row held by the
        // figure, drawn unscaled into a 60x39 or 40x39 bitmap with a 26 px wide step (ChipRows).
        for (int i = 0; i < 9; i++) {
            m.put("r" + i + ".png", png(pic(100, 140, -1, opponent(i), false, 0)));
            m.put("r" + i + "_.png", png(pic(26, 36, -1, opponent(i), false, 0)));
        }
        // Trump suit icons, scaled to the slot width.
        for (int s = 0; s < 4; s++)
            m.put("m" + s + ".png", png(pic(64, 64, -1, hsb(SUIT_HUES[s], 0.9f, 0.85f), true, 0)));
        // Drawn over a card in the hand: the eye at a third of the card width, the badge across it.
        m.put("eye.png", png(pic(45, 30, -1, 0xfff6a0, true, 0)));
        m.put("splitter.png", png(pic(94, 14, -1, 0xff3030, false, 0)));
        // The table is scaled to about 558x504 on a 720 px high screen.
        m.put("fon_tbl.jpg", jpg(pic(224, 200, 0x1e6e2e, 0x2a8a3a, false, 10)));
        m.put("mainmenu.jpg", jpg(pic(320, 180, 0x303050, 0x6060a0, true, 20)));
        // Faces are fitted into a square cell of the opponent grid.
        for (int i = 0; i < 9; i++)
            m.put("face" + i + ".png", png(pic(96, 96, -1, opponent(i), true, 0)));
        // Banknotes keep their aspect wherever they are drawn.
        for (int i = 0; i < RUBLES.length; i++) {
            float h = i / 8f + 0.05f;
            m.put("rub" + RUBLES[i] + ".jpg", jpg(pic(120, 60, hsb(h, 0.6f, 0.7f), hsb(h, 0.3f, 0.95f), true, 6)));
        }
        // Backgrounds are scaled to the screen.
        for (int k = 0; k < BACKGROUNDS.length; k++) {
            int n = BACKGROUNDS[k];
            BufferedImage b = pic(320, 180, hsb(k / 11f, 0.35f, 0.45f), hsb(k / 11f, 0.3f, 0.7f), false, 30);
            m.put("fon" + n + (n == 6 ? ".jpg" : ".png"), n == 6 ? jpg(b) : png(b));
        }
        return m;
    }

    /**
     * The entries of SNDS.mid: ten frames (0.36 s) of silent MPEG-1 Layer III, 32 kbit/s, 32 kHz,
     * mono. A frame is 144 bytes: the header, then 17 bytes of side info and the main data, all
     * zero, which decodes to silence. A real Ogg Vorbis is out of reach here, so click2.ogg holds
     * the same MP3 bytes; the player finds the format from the bytes, not the name.
     */
    static Map<String, byte[]> sounds() {
        byte[] clip = new byte[10 * 144];
        for (int f = 0; f < 10; f++) {
            clip[f * 144] = (byte) 0xff;
            clip[f * 144 + 1] = (byte) 0xfb; // MPEG-1, Layer III, no CRC
            clip[f * 144 + 2] = (byte) 0x18; // 32 kbit/s, 32 kHz, no padding
            clip[f * 144 + 3] = (byte) 0xc0; // mono
        }
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String s : SOUNDS)
            m.put(s, clip);
        return m;
    }

    /**
     * One image per image name in CURSOR.txt: the pose tokens <img>:<w>:<h> of the piece lines and
     * the <img> <w> <h> of the item lines; "-" is no image. Each fills its box with a light shape,
     * since Cursor multiplies it by the model's tint.
     */
    static Map<String, byte[]> figures(File cursor) throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(cursor.toPath(), StandardCharsets.UTF_8)) {
            int c = line.indexOf('#');
            String[] t = (c < 0 ? line : line.substring(0, c)).trim().split("\\s+");
            if (t[0].equals("piece")) {
                for (int i = 8; i < t.length; i++) {
                    String[] p = t[i].split(":");
                    figure(m, p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                }
            } else if (t[0].equals("item")) {
                figure(m, t[2], Integer.parseInt(t[3]), Integer.parseInt(t[4]));
            }
        }
        return m;
    }

    static void figure(Map<String, byte[]> m, String name, int w, int h) throws IOException {
        if (name.equals("-") || m.containsKey(name))
            return;
        // The colour and the shape come from the name, so each part and pose has its own.
        int x = name.hashCode() * 0x9e3779b1;
        x ^= x >>> 15;
        float hue = (x & 0xffff) / 65536f;
        float sat = 0.15f + ((x >>> 16) & 0xff) / 255f * 0.25f;
        m.put(name, png(pic(Math.max(w, 2), Math.max(h, 2), -1, hsb(hue, sat, 1f), (x >>> 24 & 1) == 1, 0)));
    }

    /** Nine hues, one per opponent (0..8). */
    static int opponent(int i) {
        return hsb(i / 9f, 0.75f, 0.85f);
    }

    static int hsb(float h, float s, float b) {
        return Color.HSBtoRGB(h, s, b) & 0xffffff;
    }

    /**
     * A w x h picture: background bg (an RGB value, or -1 for transparent) with one solid shape fg,
     * an oval or a rounded rectangle, inset from the edges.
     */
    static BufferedImage pic(int w, int h, int bg, int fg, boolean oval, int inset) {
        BufferedImage im = new BufferedImage(w, h, bg < 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (bg >= 0) {
            g.setColor(new Color(bg));
            g.fillRect(0, 0, w, h);
        }
        g.setColor(new Color(fg));
        int sw = w - 2 * inset, sh = h - 2 * inset, arc = Math.min(sw, sh) / 4;
        if (oval)
            g.fillOval(inset, inset, sw, sh);
        else
            g.fillRoundRect(inset, inset, sw, sh, arc, arc);
        g.dispose();
        return im;
    }

    static byte[] png(BufferedImage im) throws IOException {
        return encode(im, "png");
    }

    static byte[] jpg(BufferedImage im) throws IOException {
        return encode(im, "jpg");
    }

    static byte[] encode(BufferedImage im, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(im, format, out))
            throw new IOException("no " + format + " writer");
        return out.toByteArray();
    }

    /**
     * The BitmapAtlas format, big-endian: u16 count; per entry u8 name length, the name in Cp1251
     * and the u32 absolute offset of its bytes; then the bytes in that order, the first right after
     * the header, the last running to the end of the file.
     */
    static byte[] atlas(Map<String, byte[]> entries) throws IOException {
        int offset = 2;
        for (String name : entries.keySet())
            offset += 1 + name.getBytes("Cp1251").length + 4;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] name = e.getKey().getBytes("Cp1251");
            out.writeByte(name.length);
            out.write(name);
            out.writeInt(offset);
            offset += e.getValue().length;
        }
        for (byte[] data : entries.values())
            out.write(data);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(DIR, name))) {
            out.write(data);
        }
        System.out.println(name + ": " + data.length + " bytes");
    }
}
