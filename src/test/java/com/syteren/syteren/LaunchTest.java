/*
 * Starts with no saved preferences and checks, within 30 seconds, that the main menu is up and
 * that its first button reaches the screen's pixels.
 */
package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsIntoTheMainMenu() throws Exception {
        Device device = Device.start(null);
        assertTrue(device.waitUntil(() -> StageScript.nextStage == 10 && StageScript.step == 10
                && DurakTable.menuPanel.isRunning() && DurakTable.animMode == 2, 30000));
        device.waitMs(300);
        // The ИГРАТЬ button, opaque in the panel's bitmap, is drawn on the screen.
        MenuPanel.ImageToggle play = DurakTable.menuButtons[0];
        // Samples the button's middle column a tenth of the way down; the background bitmap starts
        // at panelY on the screen, so its row is y - panelY.
        int x = DurakTable.menuPanel.x + play.left + play.width / 2;
        int y = DurakTable.panelY + DurakTable.menuPanel.y + play.top + play.height / 10;
        int button = DurakTable.backgroundBitmap.getPixel(x, y - DurakTable.panelY);
        assertEquals(0xff, button >>> 24);
        assertEquals(button, device.screen.getPixel(x, y));
    }
}
