package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private static void backToMenu(Device d) {
        d.back();
        Taps.waitFor(d, () -> StageScript.nextStage == 10 && StageScript.step == 10);
        assertTrue(DurakTable.menuPanel.isRunning());
    }

    @Test
    public void backFromEveryScreenReturnsToTheMainMenu() throws Exception {
        Device d = Device.start(Taps.prefs(0));
        int[] state = CardTable.GameState.state;
        Taps.menu(d, 1);
        Taps.waitFor(d, () -> StageScript.nextStage == 14 && StageScript.step == 30);
        backToMenu(d);
        assertEquals(null, StageScript.handSprites[0]);
        // Back from the hand-out leaves without the money.
        Taps.menu(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 12);
        backToMenu(d);
        assertEquals(0, state[2]);
        Taps.menu(d, 0);
        Taps.waitGrid(d);
        backToMenu(d);
        Taps.menu(d, 0);
        Taps.cell(d, 0);
        Taps.waitFor(d, () -> StageScript.nextStage == 7);
        backToMenu(d);
        // The game left with Back stays resumable.
        assertEquals(1, state[4]);
        assertTrue(MainActivity.prefs.getString("SAVE_STATE", "").startsWith("1,1,0,0,1,"));
        // Sound off just before Back in the main menu, which is left to Android: it closes the
        // game, pausing it first, so the option reaches the saved preferences.
        Taps.menu(d, 2);
        Taps.waitFor(d, () -> state[0] == 0);
        d.back();
        assertTrue(d.activity.isFinishing());
        File prefs = File.createTempFile("prefs", ".properties");
        d.close(prefs);
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(prefs.toPath(), StandardCharsets.UTF_8)) {
            saved.load(r);
        }
        assertTrue(saved.getProperty("SAVE_STATE").startsWith("0,1,0,0,1,"));
    }
}
