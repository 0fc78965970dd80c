/*
 * Each test opens one job of the '*' menu by its row number and checks the result through
 * GameWorld fields and dialog text. toMap boots into mission 1 only when the map isn't already
 * running, and otherwise just closes whatever the previous test left open. resume clears
 * canvas.paused after every test, so a stop set by one test doesn't carry into the next. cursorTo
 * writes the cursor directly, both as whole cells and as world coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the '*' Manage Zoo menu, played by keys on the map of mission 1 (tips off). Where
 * a test checks what was charged, canvas.paused stops the world (visitors pay at any time) while
 * keys are still handled.
 */
public class ZooJobsTest {
    /** Digits '1' '9' move the cursor half a cell along x, '3' '7' along y. */
    private static final int X_BACK = '1', X_ON = '9', Y_BACK = '3', Y_ON = '7';

    /** Mission 1's map with tips off, nothing open and the map idle. */
    @Before
    public void toMap() {
        // Screen state 4 is the running map, so only the first test boots the game; later tests
        // reuse it.
        if (canvas.screenState != 4) {
            GameHarness.start();
            GameHarness.waitFor("the sound question", 60000, Dialog2::isVisible);
            Settings.clearFlag(3);
            // The right soft key answers the sound question, not the left one that StartupTest
            // shows switches sound on.
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitFor("the main menu", 5000, () -> canvas.screenState == 3);
            GameHarness.startGame(false);
            // With tips off the mission shows only its goal, once.
            GameHarness.waitFor("the mission goal", 10000, Dialog::isVisible);
        }
        // Dialogs are closed with the left soft key and menus or modes backed out of with the
        // right one, until the engine's screen state is 2 and the map mode 0.
        while (Dialog.isVisible() || Dialog2.isVisible() || ItemMenu2.isActive() || Engine.screenState != 2 || GameWorld.mode != 0) {
            GameHarness.press(Dialog.isVisible() || Dialog2.isVisible() ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
        }
    }

    @After
    public void resume() {
        // Clears the stop set by tests that check charges, so the next test's world runs again.
        canvas.paused = false;
    }

    @Test
    public void zooStatusShowsTheFigures() throws Exception {
        // Stopped so funds can't change between opening the status and comparing its text with
        // GameWorld.funds.
        canvas.paused = true;
        choose(0);
        GameHarness.waitFor("the status", 5000, Dialog2::isVisible);
        String text = text();
        assertEquals(TextResources.getString(58), dialog("title"));
        assertTrue(text, text.contains(": " + GameWorld.zones.length));
        assertTrue(text, text.contains(TextResources.formatCode(GameWorld.funds)));
        assertTrue(text, text.contains(": " + GameWorld.rating));
    }

    @Test
    public void exhibitIsPlacedCornerByCornerAndCharged() throws Exception {
        int zones = GameWorld.zones.length;
        // Row 1 starts an exhibit at cell 16,1; the first left soft key fixes that corner and
        // moves to mode 5 for the opposite one.
        cursorTo(16, 1);
        choose(1);
        assertEquals(4, GameWorld.mode);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(5, GameWorld.mode);
        // Four half-cell steps on each axis move the far corner two cells, giving 16..18 x 1..3, a
        // 3 x 3 exhibit priced at 180.
        GameHarness.press(X_ON, X_ON, X_ON, X_ON, Y_ON, Y_ON, Y_ON, Y_ON);
        assertEquals(180, GameWorld.pendingCost);

        canvas.paused = true;
        // With 100 in funds the 180 cost is refused with text 184 and no zone is added.
        GameWorld.funds = 100;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the refusal", 5000, Dialog2::isVisible);
        assertEquals(TextResources.getString(184), text());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(zones, GameWorld.zones.length);

        // With 1000 the exhibit is built: 1000 - 180 = 820, and its middle cell 17,2 gets tile
        // type 6.
        GameWorld.funds = 1000;
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(0, GameWorld.mode);
        assertEquals(zones + 1, GameWorld.zones.length);
        assertEquals(820, GameWorld.funds);
        Territory zone = GameWorld.zones[zones];
        assertEquals("16..18 x 1..3", zone.minX + ".." + zone.maxX + " x " + zone.minY + ".." + zone.maxY);
        assertEquals(6, GameWorld.getTileType(17, 2));
    }

    @Test(timeout = 120000)
    public void roadIsLaidFromStartToEnd() {
        // Row 2 lays roads: the first left soft key fixes the start at 1,12, six half-steps on y
        // move the cursor three cells to 1,15, and the second press lays 13..15.
        cursorTo(1, 12);
        choose(2);
        assertEquals(9, GameWorld.mode);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(1, GameWorld.getTileType(1, 12));
        GameHarness.press(Y_ON, Y_ON, Y_ON, Y_ON, Y_ON, Y_ON);
        GameHarness.press(GameHarness.SOFT_LEFT);
        for (int y = 13; y <= 15; y++) {
            assertEquals("road at 1," + y, 1, GameWorld.getTileType(1, y));
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameWorld.mode);

        // The plan follows a winding way of more than 127 steps from the start to the cursor.
        canvas.paused = true;
        // The grid windingWay returns is put back as tileGrid in the finally block, and pathMask
        // is cleared, so later tests see mission 1's map again.
        byte[][] map = GameHarness.windingWay(7, 0, 2);
        try {
            // The plan runs from the anchor at 0,0 to the cursor on the map's right edge at row
            // 12; both cursor forms are set, as cursorTo does.
            GameWorld.anchorX = GameWorld.anchorY = 0;
            GameWorld.worldCursorX = (GameWorld.cursorX = GameWorld.mapWidth - 1) << 8;
            GameWorld.worldCursorY = (GameWorld.cursorY = 12) << 8;
            GameWorld.planPath();
            int cells = 0;
            for (byte[] column : GameWorld.pathMask) {
                for (byte cell : column) {
                    cells += cell;
                }
            }
            // Summing the mask's bytes counts the planned cells, which must be 7 * mapWidth + 6
            // for this way.
            assertEquals(7 * GameWorld.mapWidth + 6, cells);
        } finally {
            GameWorld.tileGrid = map;
            GameWorld.pathMask = null;
        }
    }

    @Test
    public void tourFollowsAVisitor() {
        // Row 3 is the tour; onFocus gives a cell only while the cursor sits on the focused unit,
        // so a changed cell shows the view moving with the visitor.
        choose(3);
        assertEquals(11, GameWorld.mode);
        GameHarness.waitFor("the view on a visitor", 30000, () -> onFocus() != null);
        String first = onFocus();
        GameHarness.waitFor("the view to follow the visitor", 30000,
                () -> onFocus() != null && !onFocus().equals(first));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameWorld.mode);
    }

    @Test
    public void buildingIsBoughtPlacedAndMoved() throws Exception {
        // Row 4 opens the shop list, whose first item is building kind 20; placing it at 3,9 is
        // refused with text 185.
        cursorTo(3, 9);
        choose(4);
        assertEquals(2, ItemMenu2.mode);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(1, GameWorld.mode);
        assertEquals(20, GameWorld.selectedKind);

        canvas.paused = true;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the refusal on the road", 5000, Dialog2::isVisible);
        assertEquals(TextResources.getString(185), text());
        GameHarness.press(GameHarness.SOFT_LEFT);

        GameWorld.funds = 1000;
        // Four X_BACK half-steps move two cells to 1,9, where kind 20 is built for 300: 1000 - 300
        // = 700.
        GameHarness.press(X_BACK, X_BACK, X_BACK, X_BACK);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(20, GameWorld.getBuildingKind(1, 9));
        assertEquals(700, GameWorld.funds);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, GameWorld.mode);

        // The right soft key on the map goes back to mode 1 for the placed building; moving it two
        // cells up to 1,7 clears 1,9 and costs nothing.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameWorld.mode);
        GameHarness.press(Y_BACK, Y_BACK, Y_BACK, Y_BACK);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(20, GameWorld.getBuildingKind(1, 7));
        assertEquals(0, GameWorld.getBuildingKind(1, 9));
        assertEquals(700, GameWorld.funds);
    }

    @Test
    public void snapshotIsSavedToTheAlbum() {
        // Row 5 is the snapshot mode (10): one press shows the photo, the next saves it, and the
        // list of photo ids grows by one.
        int photos = PhotoStore.listPhotoIds().length;
        choose(5);
        assertEquals(10, GameWorld.mode);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(PhotoStore.isShown());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the saved notice", 5000, Dialog2::isVisible);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(photos + 1, PhotoStore.listPhotoIds().length);
        assertFalse(PhotoStore.isShown());
    }

    @Test
    public void snapshotOfThreePenguinsMeetsItsPhotoTarget() throws Exception {
        Territory zone = GameWorld.zones[0];
        cursorTo(zone.centerX, zone.centerY);
        choose(5);
        // The view must settle on the exhibit centre first, so the units added next lie inside the
        // picture.
        GameHarness.waitFor("the view on the exhibit", 5000, () -> GameWorld.viewOffsetX == GameWorld.targetOffsetX
                && GameWorld.viewOffsetY == GameWorld.targetOffsetY);
        // Stopped, so the penguins stay in view until the snapshot.
        canvas.paused = true;
        for (int i = 0; i < 3; i++) {
            // Three kind 4 units go in adjacent cells along the centre row, x from centerX - 1 to
            // centerX + 1.
            GameWorld.createUnit(4).setPosition((zone.centerX + i - 1) << 8, zone.centerY << 8);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the target met", 5000, Dialog2::isVisible);
        assertEquals(TextResources.getString(278), dialog("title"));
        assertTrue(Settings.isFlagSet(28));
        assertTrue(GraphicsUtil.loadRecord("ph_ch") != null);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Closes the notice, then leaves the snapshot mode.
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void gameSpeedTogglesFastForward() {
        // Row 6 flips fastForward each time it is chosen.
        choose(6);
        assertTrue(GameWorld.fastForward);
        choose(6);
        assertFalse(GameWorld.fastForward);
    }

    @Test
    public void advisorShowsTheCurrentProblem() {
        canvas.paused = true;
        // The cursor starts at 0,0 so that a move to the problem shows, and pickedTarget is read
        // before row 7 is chosen.
        cursorTo(0, 0);
        Object problem = GameWorld.pickedTarget;
        choose(7);
        // A unit problem must bring the cursor to the unit's cell; any other target must become
        // the selected zone, with the cursor moved off column 0.
        if (problem instanceof Unit) {
            assertEquals(((Unit) problem).tileX + "," + ((Unit) problem).tileY, GameWorld.cursorX + "," + GameWorld.cursorY);
        } else {
            assertEquals(problem, GameWorld.selectedZone);
            assertNotEquals(0, GameWorld.cursorX);
        }
    }

    private static String onFocus() {
        Unit unit = GameWorld.focusUnit;
        return unit != null && GameWorld.cursorX == unit.tileX && GameWorld.cursorY == unit.tileY
                ? unit.tileX + "," + unit.tileY : null;
    }

    /**
     * Opens the '*' menu, waits for Engine.screenState 0, then steps down item rows and confirms;
     * choose(0) confirms the first row.
     */
    private static void choose(int item) {
        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFor("the Manage Zoo menu", 5000, () -> Engine.screenState == 0);
        for (int i = 0; i < item; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SOFT_LEFT);
    }

    /**
     * A cell is 256 world units, so the world cursor is the cell shifted left by 8: cell 16 is
     * 4096, and both forms stay in step.
     */
    private static void cursorTo(int x, int y) {
        GameWorld.worldCursorX = x << 8;
        GameWorld.worldCursorY = y << 8;
        GameWorld.cursorX = x;
        GameWorld.cursorY = y;
    }

    /** Dialog2's title or its text lines joined. */
    private static String dialog(String name) throws Exception {
        // A String[] of lines is joined with no separator; any other value is cast to String.
        Object value = GameHarness.dialogField(name);
        return value instanceof String[] ? String.join("", (String[]) value) : (String) value;
    }

    private static String text() throws Exception {
        return dialog("lines");
    }
}
