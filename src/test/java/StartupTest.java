/*
 * Boots the MIDlet through the harness, waits through the splash screen for the first-run sound
 * question, and answers it with the left soft key; after that the main menu must show with no
 * dialog open and sound switched on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void soundQuestionLeadsToMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("the splash screen (screenState 2)", 20000, () -> canvas.screenState == 2);
        assertEquals(GameHarness.WIDTH, canvas.screenWidth);
        GameHarness.waitFor("the sound question", 60000, Dialog2::isVisible);
        assertSame(canvas.instance, GameHarness.current());
        assertEquals(noSpace(TextResources.getString(161)), GameHarness.dialogText());

        // Closing the question should leave the canvas in screen state 3, with the menu row of
        // kind 125 selected.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the sound question to close", 5000, () -> !Dialog2.isVisible());
        assertEquals(3, canvas.screenState);
        assertEquals(125, ItemMenu.kindAt(ItemMenu.selectedIndex));
        assertFalse(Dialog2.isVisible());
        assertTrue("the left soft key answers yes: sound on", Settings.isFlagSet(0));
    }

    private static String noSpace(String s) {
        return s.replaceAll("\\s+", "");
    }
}
