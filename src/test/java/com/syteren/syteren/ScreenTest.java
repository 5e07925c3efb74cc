package com.syteren.syteren;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The screen's parts with the game's data as CardTable.init loads it, without the render loop:
 * the tests play the part of the loop where one is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void setUp() {
        CardTable.init(Robolectric.buildActivity(MainActivity.class).create().get());
    }

    @Test
    public void aBubbleWithNoSeatTypesTenPages() {
        // Ten page breaks, the capacity of the layout, in a bubble that no seat owns.
        BubbleManager.Bubble b = (BubbleManager.Bubble) CardTable.Dealer.say(null,
                "1#c2#c3#c4#c5#c6#c7#c8#c9#c10#c11", 500, true, true, true);
        assertEquals(11, b.lineCounts.length);
        // The loop's first fire types the first character, with the game's sound on.
        b.firedCount = 0;
        b.action.run();
    }

    @Test
    public void shadowsSkipEmptyLines() {
        DurakTable.sortHeader.setLabels(new String[]{null, "сорт"});
        DurakTable.sortHeader.drawAt(0, 0);
        TextPanel p = new TextPanel(200, 100);
        p.shadowEnabled = true;
        p.setLines(new String[]{"беру", null});
        p.draw();
    }

    @Test
    public void slidesAndTaskLookupsTakeEmptySlots() {
        DurakTable.slideUp(null, false);
        assertEquals(MainActivity.screenHeight - DurakTable.defaultPos, DurakTable.panelTargetY);
        DurakTable.slideDown(null, false);
        assertEquals(3, DurakTable.animMode);
        // A stopped task leaves an empty slot until the loop's next tick compacts the list.
        MainActivity.ScheduledTask a = new MainActivity.ScheduledTask(() -> { }),
                b = new MainActivity.ScheduledTask(() -> { });
        a.taskId = 1000;
        b.taskId = 1001;
        a.setPeriod(10);
        b.setPeriod(10);
        a.stop(false);
        assertSame(b, MainActivity.findTaskByID(1001));
    }
}
