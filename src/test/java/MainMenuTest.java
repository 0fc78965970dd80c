/*
 * Drives the main menu tree with emulated key presses and checks what each choice shows or saves:
 * locked missions, the photo album and targets, awards, help texts, credits, options and reset.
 * Each test starts at the root through atRoot, which boots to the menu only if it is not showing
 * and otherwise backs out of whatever an earlier test left open. The static helpers are shared
 * with PauseMenuTest and ExitTest. go picks rows by code inside the group of the selected row, and
 * answer and assertText handle the modal box. The record stores live in memory and are shared by
 * every test in the JVM, so each test deletes or adds the records it depends on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu tree (root 125), chosen with the keys. */
public class MainMenuTest {
    /**
     * OK and BACK are the left and right soft keys; the pause-menu tests reuse them.
     */
    static final int OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;

    @Before
    public void atRoot() {
        // Only the first test run in this JVM has to boot; later tests find screenState 3 and skip
        // straight to the clean-up loop.
        if (canvas.screenState != 3) {
            GameHarness.toMainMenu();
            Settings.clearFlag(3); // no tutorial texts in games
        }
        // Closes what a failed test left open.
        for (int i = 0; i < 20 && (ItemMenu.kindAt(ItemMenu.selectedIndex) != 125 || canvas.hasOverlay()); i++) {
            // A visible box of either dialog class is confirmed with OK, and anything else is
            // backed out of with BACK, until the selected row is in group 125 with no overlay. The
            // cap of 20 presses stops a stuck state from looping forever.
            GameHarness.press(Dialog2.isVisible() || Dialog.isVisible() ? OK : BACK);
        }
        // The one-time notices 358-360 were already seen.
        Settings.settingsFlags |= 7 << 5;
    }

    @Test
    public void lockedMissionRefuses() throws Exception {
        // With level 0, choosing mission 2 (code 53) is refused with text 195 under mission 2's
        // label, and after OK the selection is still in the mission list (kind 50).
        Settings.level = 0;
        go(30, 50);
        assertEquals(TextResources.getString(35), TitleBar.title);
        assertArrayEquals(new int[] {3, 2}, SoftKeyBar.softKeyCodes);
        go(53);
        assertText(195);
        assertEquals(ItemMenu.levelLabel(1), GameHarness.dialogField("title"));
        answer(true);
        assertEquals(50, ItemMenu.kindAt(ItemMenu.selectedIndex));
    }

    @Test
    public void emptyAlbumShowsItsMessage() throws Exception {
        GraphicsUtil.deleteRecord("photos");
        go(31, 40);
        assertText(167);
        answer(true);
        assertFalse(ItemMenu2.isActive());
    }

    @Test
    public void albumListsViewsAndDeletes() throws Exception {
        GraphicsUtil.deleteRecord("photos");
        // The album was just emptied, so the first record gets the lower id. The last assert
        // checks that deleting the viewed photo leaves only the newer id.
        int older = addRecord("photos", new byte[] {0, 1, 0, 0});
        int newer = addRecord("photos", new byte[] {0, 2, 0, 0});
        go(31, 40);
        GameHarness.waitFor("the album list", 5000, () -> ItemMenu2.mode == 6);
        assertArrayEquals(new int[] {23, 2}, SoftKeyBar.softKeyCodes);
        GameHarness.press(OK);
        GameHarness.waitFor("the photo", 5000, PhotoStore::hasPhoto);
        assertEquals("row 0 shows the lowest id", older, PhotoStore.currentId);
        assertArrayEquals(new int[] {0, 12}, SoftKeyBar.softKeyCodes);
        // BACK on an open photo asks question 158; yes deletes that photo and returns to the list.
        GameHarness.press(BACK);
        assertText(158);
        answer(true);
        GameHarness.waitFor("the list again", 5000, () -> !PhotoStore.hasPhoto() && ItemMenu2.mode == 6);
        assertArrayEquals(new int[] {newer}, PhotoStore.listPhotoIds());
    }

    @Test
    public void targetsShowInfoAndTakenPhoto() throws Exception {
        // The flag settings and the single ph_ch record set up what the soft-key asserts expect:
        // the first target counts as done and the second as open. photoData[1] == 3 proves the
        // viewer shows this record.
        Settings.setFlag(24);
        Settings.clearFlag(25);
        GraphicsUtil.deleteRecord("ph_ch");
        addRecord("ph_ch", new byte[] {0, 3, 0, 0});
        go(31, 41);
        GameHarness.waitFor("the targets list", 5000, () -> ItemMenu2.mode == 7);
        assertArrayEquals("a done target shows View", new int[] {23, 2}, SoftKeyBar.softKeyCodes);
        GameHarness.press(OK);
        GameHarness.waitFor("the target photo", 5000, PhotoStore::hasPhoto);
        assertEquals(3, PhotoStore.photoData[1]);
        // BACK leaves the photo, and DOWN moves to the second target.
        GameHarness.press(BACK, GameHarness.DOWN);
        assertArrayEquals("an open target shows Info", new int[] {22, 2}, SoftKeyBar.softKeyCodes);
        GameHarness.press(OK);
        assertText(282);
    }

    @Test
    public void awardsListAndInfo() throws Exception {
        go(33);
        GameHarness.waitFor("the awards list", 5000, () -> ItemMenu2.mode == 10);
        assertEquals(TextResources.getString(32), TitleBar.title);
        GameHarness.press(GameHarness.DOWN, OK);
        waitDialog();
        assertEquals(TextResources.getString(83), GameHarness.dialogField("title"));
    }

    @Test
    public void albumHelpHelpAndAboutOpenTheirTexts() {
        go(31, 42);
        closeText(49);
        GameHarness.press(BACK);
        go(34);
        closeText(33);
        go(32, 39);
        closeText(42);
    }

    @Test
    public void creditsScrollAndCloseByThemselves() {
        go(32, 38);
        GameHarness.waitFor("the credits", 5000, Dialog::isVisible);
        int start = Dialog.scrollPos;
        GameHarness.waitFor("the credits to scroll", 5000, () -> Dialog.scrollPos > start + 30);
        // Jumping to 30 pixels before totalHeight skips most of the scrolling, so the 60 s wait
        // only has to cover the end and the automatic close.
        Dialog.scrollPos = Dialog.totalHeight - 30; // skips to the last lines
        GameHarness.waitFor("the credits to close at their end", 60000, () -> !Dialog.isVisible());
    }

    @Test
    public void tipsOptionIsSaved() {
        // This works from either starting value: the first choice of 37 flips and saves the flag,
        // and the second flips it back, so later tests see it as it was.
        boolean before = Settings.isFlagSet(3);
        go(32, 37);
        assertEquals(!before, reloadedFlag(3));
        go(37);
        assertEquals(before, reloadedFlag(3));
    }

    @Test
    public void difficultyIsSaved() {
        // After 98 the menu returns to Options (kind 32), so go(96) and go(97) can follow without
        // navigating again.
        go(32, 96, 98);
        assertEquals("back in Options", 32, ItemMenu.kindAt(ItemMenu.selectedIndex));
        assertTrue(reloadedFlag(2));
        go(96);
        assertEquals("Hard is preselected", 98, ItemMenu.codeAt(ItemMenu.selectedIndex));
        go(97);
        assertFalse(reloadedFlag(2));
    }

    @Test
    public void resetGameClearsProgressSavesAndPhotos() throws Exception {
        // The state that reset must wipe: level 4, flag 32, a saved game and a photo. Questions
        // 159 and 160 must each be answered yes.
        Settings.level = 4;
        Settings.setFlag(32);
        addRecord("game_comp", new byte[] {3});
        addRecord("photos", new byte[] {0, 1, 0, 0});
        go(32, 46);
        assertText(159);
        answer(true);
        assertText(160);
        answer(true);
        assertEquals("the saved level", 0, GraphicsUtil.loadRecord("settings")[8]);
        assertFalse(reloadedFlag(32));
        assertNull(GraphicsUtil.loadRecord("game_comp"));
        assertEquals(0, PhotoStore.listPhotoIds().length);
    }

    /** Chooses each code in turn within the current menu group, with UP/DOWN and Select. */
    static void go(int... codes) {
        // For each code, the scan runs until kindAt returns -1 and keeps the last row that has the
        // selected row's kind and that code. For go(32, 37), 32 is found among the root rows and
        // selected, then 37 is searched among the rows of the group that opened.
        for (int code : codes) {
            int target = -1;
            for (int i = 0; ItemMenu.kindAt(i) != -1; i++) {
                if (ItemMenu.kindAt(i) == ItemMenu.kindAt(ItemMenu.selectedIndex) && ItemMenu.codeAt(i) == code) {
                    target = i;
                }
            }
            assertTrue("no row " + code + " here", target >= 0);
            // Moves one row per press; each press already waits four ticks, so selectedIndex is up
            // to date before the next comparison.
            while (ItemMenu.selectedIndex != target) {
                GameHarness.press(ItemMenu.selectedIndex < target ? GameHarness.DOWN : GameHarness.UP);
            }
            GameHarness.press(OK);
        }
    }

    static void closeText(int titleId) {
        GameHarness.waitFor("the text", 5000, Dialog::isVisible);
        assertEquals(TextResources.getString(titleId), TitleBar.title);
        // The text panel must offer FINISH (code 11) on the left soft key, and one OK must close
        // it within the wait that press makes.
        assertEquals("FINISH", 11, SoftKeyBar.softKeyCodes[0]);
        GameHarness.press(OK);
        assertFalse(Dialog.isVisible());
    }

    static void waitDialog() {
        GameHarness.waitFor("a dialog", 5000, Dialog2::isVisible);
    }

    /** Answers the modal box: OK/YES is the left soft key, NO the right. */
    static void answer(boolean yes) {
        // Keeps the current lines array and waits until the field refers to a different one.
        // Because of this, a second question that replaces the first (as in reset) also counts as
        // a change.
        Object box = GameHarness.dialogField("lines");
        GameHarness.press(yes ? OK : BACK);
        GameHarness.waitFor("the dialog to close", 5000, () -> GameHarness.dialogField("lines") != box);
    }

    static void assertText(int id) {
        // White space is removed on both sides, so the way the box wraps its lines does not
        // matter.
        assertEquals(TextResources.getString(id).replaceAll("\\s+", ""), GameHarness.dialogText());
    }

    /** Reads the flag back from the "settings" record as a restarted MIDlet would. */
    static boolean reloadedFlag(int flag) {
        // Settings.load overwrites settingsFlags and level from the record. Restoring them keeps
        // in-memory changes that were never saved, such as the notice flags set in atRoot.
        long now = Settings.settingsFlags;
        int level = Settings.level;
        Settings.load();
        boolean saved = Settings.isFlagSet(flag);
        Settings.settingsFlags = now;
        Settings.level = level;
        return saved;
    }

    static int addRecord(String store, byte[] data) throws Exception {
        // Creates the store if needed and closes it again, so the game finds the record on its
        // next open; the id is returned for later asserts.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        int id = rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
        return id;
    }
}
