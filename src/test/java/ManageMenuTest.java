/*
 * Tests the three in-game manage menus that '*', '0' and '#' open on the map. After each key it
 * reads Engine's screenState, menu and selected fields and the title and soft keys.
 * ZooJobsTest.toMap brings each test to the map, and resume clears canvas.paused afterwards
 * because the refusal test pauses the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game Manage menus of Engine behind '*', '0' and '#', on the map of mission 1 (tips off). */
public class ManageMenuTest {
    @Before
    public void toMap() {
        // Borrows the map setup of another test class by calling its instance method.
        new ZooJobsTest().toMap();
    }

    @After
    public void resume() {
        canvas.paused = false;
    }

    @Test
    public void zooMenuMovesChoosesAndCloses() {
        GameHarness.press(GameHarness.STAR);
        // A menu opens as screenState 0 with row 0 selected; the right soft key closes it back to
        // the map (2).
        assertMenu(0, 84);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, Engine.screenState);

        GameHarness.press(GameHarness.STAR);
        // The asserts trace the selection: RIGHT, DOWN, LEFT lands on 1, and two UPs from 1 give
        // 7. Two more UPs and FIRE choose the row that puts the map in camera mode 10.
        GameHarness.press(GameHarness.RIGHT, GameHarness.DOWN, GameHarness.LEFT);
        assertEquals(1, Engine.selected);
        GameHarness.press(GameHarness.UP, GameHarness.UP);
        assertEquals(7, Engine.selected);
        GameHarness.press(GameHarness.UP, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("take photo: camera mode", 10, GameWorld.mode);
        assertEquals(2, Engine.screenState);
    }

    @Test
    public void exhibitMenuSelectsAnExhibit() {
        GameHarness.press('0');
        assertMenu(1, 85);
        // Opening the exhibit menu also selects the first zone.
        assertEquals(GameWorld.zones[0], GameWorld.selectedZone);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("place animal: the animal list", 1, ItemMenu2.mode);
        assertEquals(2, Engine.screenState);
    }

    @Test
    public void animalMenuSelectsAnAnimalAndShowsItsStatus() {
        GameHarness.press(GameHarness.POUND);
        assertMenu(2, 86);
        assertEquals(6, GameWorld.mode);
        assertNotNull(GameWorld.selectedUnit);
        // The second row opens the animal status panel (screenState 1). One right soft key returns
        // to the menu (0), and another returns to the map (2) and resets mode to 0.
        GameHarness.press(GameHarness.DOWN, GameHarness.SOFT_LEFT);
        assertEquals("animal status panel", 1, Engine.screenState);
        assertTrue(Engine.infoVisible);
        assertEquals(TextResources.getString(75), TitleBar.title);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, Engine.screenState);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, Engine.screenState);
        assertEquals(0, GameWorld.mode);
    }

    @Test
    public void withoutExhibitsOrAnimalsTheMenusAreRefused() throws Exception {
        // The zones and units arrays are swapped while the game is paused; the finally block puts
        // the originals back so later tests see the real map. The 300-slot units array holds only
        // nulls.
        canvas.paused = true;
        Territory[] zones = GameWorld.zones;
        Unit[] units = GameWorld.units;
        try {
            GameWorld.zones = new Territory[0];
            GameHarness.press('0');
            assertRefused(169);
            GameWorld.units = new Unit[300];
            GameHarness.press(GameHarness.POUND);
            assertRefused(170);
        } finally {
            GameWorld.zones = zones;
            GameWorld.units = units;
        }
    }

    private static void assertMenu(int menu, int title) {
        assertEquals(0, Engine.screenState);
        assertEquals(menu, Engine.menu);
        assertEquals(0, Engine.selected);
        assertEquals(TextResources.getString(title), TitleBar.title);
        assertEquals("SELECT / BACK", 3 + " / " + 2, SoftKeyBar.softKeyCodes[0] + " / " + SoftKeyBar.softKeyCodes[1]);
    }

    private static void assertRefused(int text) throws Exception {
        // The refusal text is compared without white space, and one OK must return to the map.
        assertEquals(TextResources.getString(text).replaceAll("\\s", ""), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(2, Engine.screenState);
    }
}
