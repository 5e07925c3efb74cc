package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
    @Test
    public void gameLeftWithBackResumesAfterARestartAndAgain() throws Exception {
        // A first process starts a game through the launcher, leaves it with Back and keeps its prefs.
        File dir = Files.createTempDirectory("resume").toFile();
        File prefs = new File(dir, "prefs.properties");
        File script = new File(dir, "script.txt");
        // ИГРАТЬ, then the first opponent, at fixed 1280x720 places. Each tap is made twice, for a
        // slow start: a second ИГРАТЬ lands on a disabled cell, a second cell tap on the table.
        Files.write(script.toPath(), List.of("wait 4000", "tap 171 619", "wait 3000", "tap 171 619",
                "wait 2500", "tap 273 218", "wait 2500", "tap 273 218", "wait 12000", "back", "wait 1500"),
                StandardCharsets.UTF_8);
        String lib = System.getProperty("java.library.path");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens=java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + lib,
                "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.graphicsMode=NATIVE",
                "-Dscript=" + script, "-Dprefs=" + prefs, "-Dshots=" + dir, Launcher.class.getName())
                .inheritIO().start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());

        Device d = Device.start(prefs);
        int[] state = CardTable.GameState.state;
        int[] cs = CardTable.cardState;
        Taps.waitFor(d, () -> StageScript.nextStage == 10);
        assertEquals(1, state[4]);
        int balance = state[2];
        int[] hand = CardUtils.findCardsByOwner(cs, 65);
        Taps.menu(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 7);
        // No new stake and no new deal: the saved hand is back on the table's panel.
        assertEquals(balance, state[2]);
        assertArrayEquals(hand, CardUtils.findCardsByOwner(cs, 65));
        assertTrue(Taps.turn(d));
        Taps.move(d, CardTable.legalMoves[0]);
        assertTrue(Taps.turn(d));
        hand = CardUtils.findCardsByOwner(cs, 65);
        d.back();
        Taps.waitFor(d, () -> StageScript.nextStage == 10);
        Taps.menu(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 7 && StageScript.step == 130);
        assertArrayEquals(hand, CardUtils.findCardsByOwner(cs, 65));
        assertEquals(hand.length, Arrays.stream(DurakTable.cards, 1, DurakTable.cards.length)
                .filter(c -> c.parent != null && c.visible).count());
    }
}
