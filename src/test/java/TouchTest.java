import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch on the rotated picture: the landscape point (px, py) lies at screen (240 - py, px), so the
 * title rows are upright strips counted from the right edge and the soft keys share the left
 * edge (left soft key on the upper half, right one on the lower half). A tap on a row that is not
 * selected selects it and a second tap opens it; a drag across the screen scrolls a list.
 */
public class TouchTest {
    @Test
    public void tapRowsSoftKeysAndDragToScroll() throws Exception {
        Emu.toTitle();
        Thread.sleep(300);
        // The third title row (records, command 2) is drawn at picture y 93..113.
        Emu.tap(240 - 103, 200);
        assertEquals(5, Emu.state());
        assertEquals(2, MenuNav.menu("titleMenu").getSelectedCommand());
        Emu.tap(240 - 103, 200);
        Emu.waitFor("records menu", 3000, Emu.inState(16));
        Thread.sleep(300);
        // Records menu: its two rows are centred, the preselected first one (best times) at picture
        // y 93..113 too; a tap on the selected row opens it at once.
        Emu.tap(240 - 103, 200);
        Emu.waitFor("best times", 3000, Emu.inState(17));
        Thread.sleep(300);
        Menu list = MenuNav.menu("bestTimesMenu");
        assertEquals(0, scrollOffset(list));
        // Dragging towards the left edge (picture bottom) moves the content up.
        Emu.drag(200, 200, 80, 200);
        Thread.sleep(300);
        Emu.shot("touch-scrolled");
        int scrolled = scrollOffset(list);
        assertTrue("scrolled by " + scrolled, scrolled > 50);
        Emu.drag(80, 200, 200, 200);
        Thread.sleep(300);
        assertTrue(scrollOffset(list) < scrolled);
        // Right soft key: back to the records menu.
        Emu.tap(10, 300);
        Emu.waitFor("records menu", 3000, Emu.inState(16));
    }

    private static int scrollOffset(Menu menu) throws Exception {
        return ((Integer) MenuNav.field(menu, "scrollOffset")).intValue();
    }
}
