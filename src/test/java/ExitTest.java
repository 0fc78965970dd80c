import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {
    @Test
    public void exitAsksThenSavesSettingsAndEnds() throws Exception {
        GameHarness.toMainMenu();
        MainMenuTest.go(32, 35); // sound on: kept only by the save on exit
        assertTrue(Settings.isFlagSet(0));
        assertTrue(ItemMenu.selectedLabel().endsWith(TextResources.getString(54)));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        MainMenuTest.go(4);
        MainMenuTest.waitDialog();
        assertEquals(TextResources.getString(6), GameHarness.dialogField("title"));
        MainMenuTest.assertText(162);
        MainMenuTest.answer(false);
        assertEquals("No stays in the menu", 3, canvas.screenState);
        assertEquals(4, SoftKeyBar.softKeyCodes[1]);
        GameHarness.press(GameHarness.SOFT_RIGHT); // the EXIT soft key
        MainMenuTest.waitDialog();
        MainMenuTest.answer(true);
        GameHarness.waitFor("the game thread to end (run() saves, then notifyDestroyed)", 10000,
                () -> canvas.instance == null && !canvas.thread.isAlive());
        assertEquals("sound flag saved", 1, GraphicsUtil.loadRecord("settings")[7] & 1);
    }
}
