package com.syteren.syteren;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The stage tests' taps, at the places the game's own layout state gives, and their waits.
 */
final class Taps {
    private Taps() {
    }

    static void waitFor(Device d, BooleanSupplier condition) {
        assertTrue(d.waitUntil(condition, 30000));
    }

    /** A saved-preferences file whose state starts with the given balance. */
    static File prefs(int balance) throws IOException {
        return prefs("1,1," + balance + ",-1,0,0,0,-1,68,0,0,0,0,0,0,0,0,0,0,0,0");
    }

    /** A saved-preferences file that holds the given saved state. */
    static File prefs(String save) throws IOException {
        File f = File.createTempFile("prefs", ".properties");
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            w.write("SAVE_STATE=" + save + "\n");
        }
        return f;
    }

    /** Waits for the main menu at rest, then taps a button: 0 ИГРАТЬ, 1 МАГАЗИН, 2 sound, 3 sort. */
    static void menu(Device d, int tag) {
        waitFor(d, () -> StageScript.nextStage == 10 && StageScript.step == 10 && DurakTable.animMode == 2
                && !DurakTable.slideTask.isRunning() && DurakTable.menuPanel.timer.getPeriod() <= 0);
        MenuPanel.ImageToggle b = DurakTable.menuButtons[tag];
        d.tap(DurakTable.menuPanel.x + b.left + b.width / 2,
                DurakTable.panelY + DurakTable.menuPanel.y + b.top + b.height / 2);
    }

    static void waitGrid(Device d) {
        waitFor(d, () -> StageScript.nextStage == 1 && StageScript.step == 10 && CardTable.gridMetrics[0] != 0);
    }

    /** Taps cell n of the opponent grid, or its header for n == -1. */
    static void cell(Device d, int n) {
        waitGrid(d);
        float[] g = CardTable.gridMetrics;
        if (n < 0)
            d.tap(Device.WIDTH / 2, (int) (g[1] / 2));
        else
            d.tap((int) (g[0] + (n % 3 + 0.5f) * g[2]), (int) (g[1] + (n / 3 + 0.5f) * g[3]));
    }

    /** Waits for the human's turn with the hand at rest; false once the game has ended instead. */
    static boolean turn(Device d) {
        waitFor(d, () -> StageScript.nextStage == 7 && StageScript.step == 130
                && DurakTable.handPanel.getPeriod() < 0 || StageScript.nextStage == 8 || StageScript.nextStage == 1);
        return StageScript.nextStage == 7;
    }

    /**
     * Plays a move from the list the game offers: an action on the popup, or a card of the hand,
     * tapped in its top third for a transfer and lower otherwise.
     */
    static void move(Device d, int m) {
        int card = m & 0xffff;
        TextPanel p = DurakTable.infoPopup;
        if (card > 53) {
            waitFor(d, () -> p.visible && p.getAnimState() == 0 && p.currentX == p.targetX);
            d.tap(p.currentX + p.bitmap.getWidth() / 2, p.currentY + p.bitmap.getHeight() / 2);
        } else {
            for (int i = 1; i < DurakTable.cards.length; i++) {
                MenuPanel.ImageToggle c = DurakTable.cards[i];
                if (c.parent != null && c.visible && c.tag == card)
                    d.tap(c.left + 8, DurakTable.panelY + c.top + (m >>> 16 == 54 ? 20 : c.height / 2));
            }
        }
        waitFor(d, () -> StageScript.step != 130);
    }

    /** The first move of the list that the test accepts, or -1. */
    static int find(int[] moves, java.util.function.IntPredicate accept) {
        for (int m : moves)
            if (accept.test(m))
                return m;
        return -1;
    }
}
