/*
 * Tests the pause menu (group 126) inside a task-mode game, and choosing, continuing or replacing
 * missions from the main menu. inTaskGame brings any state left by an earlier test into a running
 * task game. It boots if needed, closes overlays, continues a paused game, leaves a free-mode
 * game, starts mission 1 from the main menu and dismisses the opening notices. The private helpers
 * pause and toMainMenu open the pause menu and leave for the main menu with yes. Tests end in
 * whatever state they reach, and the next setup copes with it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Missions from the main menu, and the pause menu (kind 126) in a game. */
public class PauseMenuTest {
    static final int OK = GameHarness.SOFT_LEFT;

    /** Each test starts in a task-mode game (mission 1 unless one is running) in map mode 0. */
    @Before
    public void inTaskGame() {
        // Below 3 means neither the menu (3) nor a game (4) is showing, so a boot is needed.
        if (canvas.screenState < 3) {
            GameHarness.toMainMenu();
            Settings.settingsFlags |= 7 << 5; // notices 358-360 seen
            Settings.clearFlag(3); // no tutorial texts over the map
        }
        // Closes what a failed test left open.
        for (int i = 0; i < 20 && (canvas.hasOverlay() || canvas.screenState == 3 && ItemMenu.kindAt(ItemMenu.selectedIndex) < 125); i++) {
            // In the menu, groups below 125 are submenus, so BACK climbs toward the main or pause
            // menu; dialog boxes are closed with OK instead.
            GameHarness.press(Dialog2.isVisible() || Dialog.isVisible() ? OK : MainMenuTest.BACK);
        }
        // A pause menu left open is resumed with Continue (43).
        if (canvas.screenState == 3 && ItemMenu.kindAt(ItemMenu.selectedIndex) == 126) {
            MainMenuTest.go(43);
        }
        // A free-mode game has levelIndex -1 and is left through the pause menu, so that a task
        // game can start.
        if (canvas.screenState == 4 && GameWorld.levelIndex < 0) {
            toMainMenu();
        }
        if (canvas.screenState == 3) {
            // Mission 1 is code 52. If another mission's save exists the replace question appears,
            // and it is answered yes.
            MainMenuTest.go(30, 50, 52);
            if (GameHarness.within(1000, Dialog2::isVisible)) {
                MainMenuTest.answer(true);
            }
        }
        GameHarness.waitFor("the game", 10000, () -> canvas.screenState == 4);
        // Keeps pressing OK while an overlay appears within a second.
        while (GameHarness.within(1000, canvas::hasOverlay)) {
            GameHarness.press(OK); // the mission goal shown once at the start
        }
    }

    @Test
    public void pauseKeyOpensPauseMenuAndContinueResumes() {
        assertEquals("PAUSE on the left soft key", 16, SoftKeyBar.softKeyCodes[0]);
        pause();
        assertEquals(TextResources.getString(148), TitleBar.title);
        assertArrayEquals(new int[] {3, 2}, SoftKeyBar.softKeyCodes);
        MainMenuTest.go(43);
        GameHarness.waitFor("the game", 5000, () -> canvas.screenState == 4);
    }

    @Test
    public void hidingTheAppOpensPauseMenu() {
        // Calls hideNotify directly; it must open the pause menu. showNotify clears paused but
        // leaves the menu open, so Continue is still needed.
        canvas.instance.hideNotify();
        assertEquals(3, canvas.screenState);
        assertEquals(126, ItemMenu.kindAt(ItemMenu.selectedIndex));
        canvas.instance.showNotify();
        assertFalse(canvas.paused);
        MainMenuTest.go(43);
        GameHarness.waitFor("the game", 5000, () -> canvas.screenState == 4);
    }

    @Test
    public void missionGoalShowsTheMission() {
        pause();
        MainMenuTest.go(44);
        MainMenuTest.waitDialog();
        assertEquals(TextResources.getString(44), GameHarness.dialogField("title"));
        String text = String.join("", (String[]) GameHarness.dialogField("lines"));
        assertTrue(text, text.startsWith(ItemMenu.levelLabel(GameWorld.levelIndex)));
    }

    @Test
    public void picturesAwardsAndOptionsWorkWhenPaused() {
        pause();
        // Codes 47 then 42 open the album help (title 49) from the pause menu. Later, 48 and 37
        // flip tips in Options, and the second 37 flips them back.
        MainMenuTest.go(47, 42);
        MainMenuTest.closeText(49);
        GameHarness.press(MainMenuTest.BACK);
        MainMenuTest.go(33);
        GameHarness.waitFor("the awards list", 5000, () -> ItemMenu2.mode == 10);
        GameHarness.press(MainMenuTest.BACK);
        boolean tips = Settings.isFlagSet(3);
        MainMenuTest.go(48, 37);
        assertEquals(!tips, MainMenuTest.reloadedFlag(3));
        MainMenuTest.go(37);
    }

    @Test
    public void restartAsksThenStartsTheMissionAgain() {
        int level = GameWorld.levelIndex;
        // Funds of 1 make the restart visible, because a restarted mission must have more.
        GameWorld.funds = 1;
        pause();
        MainMenuTest.go(45);
        MainMenuTest.assertText(164);
        MainMenuTest.answer(true);
        GameHarness.waitFor("the game", 10000, () -> canvas.screenState == 4);
        assertEquals(level, GameWorld.levelIndex);
        assertTrue("funds start afresh", GameWorld.funds > 1);
    }

    @Test
    public void backToMainMenuSavesAndTheSameMissionContinues() {
        int level = GameWorld.levelIndex;
        GameWorld.funds = 4321;
        toMainMenu();
        // Byte 0 of the saved game is the mission index, and the mission list preselects row 52 +
        // index.
        assertEquals(level, GraphicsUtil.loadRecord("game_comp")[0]);
        MainMenuTest.go(30, 50);
        assertEquals("the saved mission is preselected", 52 + level, ItemMenu.codeAt(ItemMenu.selectedIndex));
        GameHarness.press(OK);
        GameHarness.waitFor("the game", 10000, () -> canvas.screenState == 4);
        assertFalse("no question for its own save", Dialog2.isVisible());
        assertTrue("the saved funds " + GameWorld.funds, Math.abs(GameWorld.funds - 4321) < 1000);
    }

    @Test
    public void anotherMissionAsksBeforeReplacingTheSave() {
        int level = GameWorld.levelIndex;
        // other is 1 when the running mission is 0 and 0 otherwise. Setting level 9 opens every
        // mission, so choosing other asks question 166. No keeps the save; the next OK asks again,
        // and yes starts other.
        int other = level == 0 ? 1 : 0;
        toMainMenu();
        Settings.level = 9;
        MainMenuTest.go(30, 50, 52 + other);
        MainMenuTest.assertText(166);
        assertEquals(TextResources.getString(165), GameHarness.dialogField("title"));
        MainMenuTest.answer(false);
        assertEquals(3, canvas.screenState);
        assertEquals(level, GraphicsUtil.loadRecord("game_comp")[0]);
        GameHarness.press(OK);
        MainMenuTest.waitDialog();
        MainMenuTest.answer(true);
        GameHarness.waitFor("the game", 10000, () -> canvas.screenState == 4);
        assertEquals(other, GameWorld.levelIndex);
    }

    @Test
    public void freeModeStartsWithoutMissionGoal() {
        toMainMenu();
        MainMenuTest.go(30, 51);
        GameHarness.waitFor("the game", 10000, () -> canvas.screenState == 4);
        assertEquals(-1, GameWorld.levelIndex);
        pause();
        GameHarness.press(GameHarness.DOWN);
        // In free mode the pause menu has no mission goal row, so one DOWN lands on code 47.
        assertEquals("Mission goal is skipped", 47, ItemMenu.codeAt(ItemMenu.selectedIndex));
    }

    private static void pause() {
        // The left soft key shows PAUSE (16) in a game and opens the pause menu.
        GameHarness.press(OK);
        GameHarness.waitFor("the pause menu", 5000, () -> canvas.screenState == 3 && ItemMenu.kindAt(ItemMenu.selectedIndex) == 126);
    }

    /** Pause › Back to main menu, answered yes. */
    private static void toMainMenu() {
        pause();
        // Code 49 asks question 163, and yes must reach the main menu (group 125).
        MainMenuTest.go(49);
        MainMenuTest.assertText(163);
        MainMenuTest.answer(true);
        GameHarness.waitFor("the main menu", 10000, () -> canvas.screenState == 3 && ItemMenu.kindAt(ItemMenu.selectedIndex) == 125);
    }
}
