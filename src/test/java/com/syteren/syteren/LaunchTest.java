package com.syteren.syteren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsIntoTheMainMenu() throws Exception {
        Device device = Device.start(null);
        assertTrue(device.waitUntil(() -> StageScript.nextStage == 10 && DurakTable.menuPanel != null
                && DurakTable.menuPanel.isRunning() && DurakTable.animMode == 2, 30000));
        device.waitMs(300);
        // The panel is drawn in the lower part of the screen, over the menu backdrop.
        int y = (DurakTable.animTime + Device.HEIGHT) / 2;
        assertTrue(DurakTable.animTime < Device.HEIGHT);
        assertNotEquals(device.screen.getPixel(Device.WIDTH / 2, 5), device.screen.getPixel(Device.WIDTH / 2, y));
    }
}
