/*
 * Plays mission 1 through SimulationTest's helpers to reach each result: a win, a bankruptcy, an
 * award, tutorial tips and a saved game that continues. The game boots once per class, and each
 * test first returns to the main menu. State is changed inside SimulationTest.paused, and then the
 * test waits for the running game to react with a dialog or a saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Missions won and lost, awards and saved games, on mission 1 (see SimulationTest). */
public class MissionTest {
    @BeforeClass
    public static void boot() {
        SimulationTest.boot();
    }

    @Before
    public void atMainMenu() {
        SimulationTest.toMainMenu();
    }

    @Test
    public void happySharkWinsTheMissionAndOpensTheNext() throws Exception {
        SimulationTest.startMission(1);
        Territory zone = GameWorld.zones[0];
        SimulationTest.paused(() -> {
            // The buildings go in a row on the zone's top edge: kinds 39, 41 and 43 at x = minX,
            // minX + 2 and minX + 4.
            zone.units[0].idleTicks = 0; // the shark is fed and gets the rocks and plants it likes
            for (int kind = 39; kind <= 43; kind += 2) {
                GameWorld.setBuildingAt(zone.minX + kind - 39, zone.minY, kind);
            }
        });
        GameHarness.waitFor("the mission result", 30000, Dialog2::isVisible);
        assertEquals(ItemMenu.levelLabel(0), SimulationTest.dialogTitle());
        // 213 "mission complete" and 217: the turtle is now open in free mode
        assertEquals(SimulationTest.noSpace(TextResources.getString(213)
                + TextResources.getString(217).replace("^1", TextResources.getString(97))), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the mission list", 5000, () -> canvas.screenState == 3);
        // Winning raises Settings.level to 1, deletes the saved game and preselects mission 2
        // (code 53), which can then be started.
        assertEquals(1, Settings.level);
        assertNull(GraphicsUtil.loadRecord("game_comp"));
        assertEquals(53, ItemMenu.codeAt(ItemMenu.selectedIndex)); // mission 2, now open
        GameHarness.select();
        GameHarness.waitFor("mission 2", 10000, () -> canvas.screenState == 4 && GameWorld.levelIndex == 1);
    }

    @Test
    public void tipsOnTheTutorialFollowsThePlayersMenus() {
        Settings.setFlag(3);
        try {
            // Empty stores and level 0 make mission 1 start fresh, so the tips come from its
            // beginning. The finally block turns tips off again for the other tests.
            GameHarness.clearRecordStores();
            Settings.level = 0;
            GameHarness.startGame(false);
            // Tips 295 to 300 come in this order, each one after the action before it.
            tip(295);
            tip(296);
            tip(297);
            GameHarness.press('0'); // Manage Exhibit
            tip(298);
            GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
            assertEquals(4, Engine.selected); // Place food, text 70
            GameHarness.press(GameHarness.SOFT_LEFT); // Place food
            tip(299);
            GameHarness.press(GameHarness.SOFT_LEFT); // buy the first food, the shark's
            tip(300);
            // Buying the first food leaves the map in mode 1 with kind 47 selected.
            assertEquals(1, GameWorld.mode);
            assertEquals(47, GameWorld.selectedKind);
        } finally {
            Settings.clearFlag(3);
        }
    }

    /** The tutorial text shows in the text panel; Finish closes it. */
    static void tip(int id) {
        // Tips use the text panel (Dialog), not the modal box, and carry mission 1's label as
        // their title.
        GameHarness.waitFor("tip " + id, 15000, Dialog::isVisible);
        assertEquals(ItemMenu.levelLabel(0), Dialog.title);
        assertEquals(SimulationTest.noSpace(TextResources.getString(id)), SimulationTest.noSpace(String.join("", Dialog.lines)));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("tip " + id + " closed", 5000, () -> !Dialog.isVisible());
    }

    @Test
    public void bankruptcyFailsTheMission() throws Exception {
        SimulationTest.startMission(1);
        SimulationTest.paused(() -> {
            GameWorld.funds = 10; // less than a day's upkeep
            GameWorld.frameCounter = 505;
        });
        GameHarness.waitFor("the bankruptcy notice", 10000, Dialog2::isVisible);
        assertEquals(SimulationTest.noSpace(TextResources.getString(215)), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the mission list", 5000, () -> canvas.screenState == 3);
        // A failed mission leaves mission 1 (code 52) selected, keeps level 0 and deletes the
        // saved game.
        assertEquals(52, ItemMenu.codeAt(ItemMenu.selectedIndex));
        assertEquals(0, Settings.level);
        assertNull(GraphicsUtil.loadRecord("game_comp"));
    }

    @Test
    public void aYearOpenGrantsTheAnniversaryAward() throws Exception {
        // The award flag is cleared so it can be granted again. 365 * 512 - 6 = 186874, six frames
        // short of 186880.
        Settings.clearFlag(32 + 6);
        SimulationTest.startMission(1);
        SimulationTest.paused(() -> GameWorld.frameCounter = 365 * 512 - 6);
        GameHarness.waitFor("the award", 10000, Dialog2::isVisible);
        assertEquals(TextResources.getString(252), SimulationTest.dialogTitle());
        assertEquals(SimulationTest.noSpace(TextResources.getString(253) + TextResources.getString(266)),
                GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(Settings.isFlagSet(32 + 6));
    }

    @Test
    public void leavingSavesAndChoosingTheMissionContinuesIt() {
        SimulationTest.startMission(1);
        // The first animal's name is kept to prove that continuing loads the same animal.
        String name = GameWorld.zones[0].units[0].getName();
        SimulationTest.paused(() -> {
            GameWorld.frameCounter = 5000; // day 10
            GameWorld.funds = 12345;
        });
        SimulationTest.toMainMenu();
        byte[] saved = GraphicsUtil.loadRecord("game_comp");
        assertNotNull(saved);
        assertEquals(0, saved[0]);

        GameHarness.startGame(false);
        assertEquals(0, GameWorld.levelIndex);
        // The ranges allow for the frames and spending that happen between setting the values,
        // saving and loading again.
        assertTrue("frame " + GameWorld.frameCounter, GameWorld.frameCounter >= 5000 && GameWorld.frameCounter < 5500);
        assertTrue("funds " + GameWorld.funds, Math.abs(GameWorld.funds - 12345) < 100);
        assertEquals(name, GameWorld.zones[0].units[0].getName());
    }
}
