/*
 * Plays the trick-training round on mission 3's dolphin, using AnimalJobsTest for the mission
 * setup and menu choices. openTrick2 opens trick 2 and checks the screen's stage, level and fee of
 * 100. playRound presses one digit key per marker and waits for the score dialog. One test answers
 * every marker correctly and expects a level rise and an award. The other answers wrongly and
 * expects no rise, then a slower ball on the retry and the fee still taken after Back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The trick training screen (screen 6), reached by '#' Train on mission 3's dolphin. */
public class TrainingTest {
    /**
     * Set once for the class, so trick levels carry from one test to the next; each test therefore
     * writes the dolphin.slots entries it depends on before it opens the screen.
     */
    static Unit dolphin;

    @BeforeClass
    public static void startMission3() {
        AnimalJobsTest.startMission3();
        dolphin = AnimalJobsTest.dolphin;
    }

    @Before
    public void setUp() {
        // Every test starts from the idle map, so openTrick2's fixed key sequence lands on the
        // same rows.
        AnimalJobsTest.toIdleMap();
    }

    /** '#' Train, then the list row of trick 2 (water walk, needs no prop). */
    static void openTrick2() {
        AnimalJobsTest.choose(4);
        GameHarness.waitFor("the trick list", 5000, () -> ItemMenu2.mode == 8);
        // Two DOWN presses reach the row of trick 2 and the left soft key opens it; markers must
        // be non-null before the checks and loops below read them.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the training screen", 5000, () -> canvas.screenState == 6 && TrackScreen.markers != null);
        assertEquals(2, TrackScreen.stage);
        assertEquals(dolphin.slots[2] + 1, TrackScreen.level);
        assertEquals(100, TrackScreen.entryFee);
    }

    /** Train soft key, then for each marker the digit key chosen by digitFor, as the ball nears it. */
    static void playRound(java.util.function.IntUnaryOperator digitFor) {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the countdown", 5000, () -> TrackScreen.state == 1);
        for (Object o : TrackScreen.markers) {
            short[] marker = (short[]) o;
            // marker[0] is compared with the ball's index and marker[1] is the digit it asks for;
            // the key is sent once the round runs (state 3) and index is within 15 of the marker.
            GameHarness.waitFor("the ball near a marker", 20000, () -> TrackScreen.state == 3 && TrackScreen.index >= marker[0] - 15);
            GameHarness.press('0' + digitFor.applyAsInt(marker[1]));
        }
        GameHarness.waitFor("the score", 30000, Dialog2::isVisible);
    }

    @Test
    public void perfectRoundRaisesTrickAndGrantsAward() throws Exception {
        Unit pal = AnimalJobsTest.addAnimal(3);
        pal.slots[0] = 3;
        pal.slots[1] = 3;
        dolphin.slots[2] = 2;
        dolphin.slots[3] = 3; // with trick 2 at level 3, four tricks reach level 3: silver award
        Settings.clearFlag(32);
        openTrick2();
        // At trick level 2 the round has three markers, each answered with its own digit.
        assertEquals(3, TrackScreen.markers.size());
        int funds = GameWorld.funds;
        playRound(digit -> digit);
        assertEquals(AnimalJobsTest.text(208, dolphin.getName(), "3"), GameHarness.dialogText());
        assertEquals(3, dolphin.slots[2]);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.dialogText().endsWith(AnimalJobsTest.text(254)));
        assertTrue(Settings.isFlagSet(32));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the game", 5000, () -> canvas.screenState == 4);
        // The fee of 100 is checked with a delta of 50, since the world keeps running during the
        // round.
        assertEquals(funds - 100, GameWorld.funds, 50);
        GameHarness.waitFor("the dolphin showing the trick", 10000, () -> dolphin.currentKind == -1 && dolphin.actionType == 2);
    }

    @Test
    public void failedRoundAndSlowerRetry() throws Exception {
        dolphin.slots[2] = 0;
        openTrick2();
        int funds = GameWorld.funds;
        // For example 3 becomes 4 and 9 becomes 1, so the key never matches the digit asked for.
        playRound(digit -> digit % 9 + 1); // a wrong digit at the only marker
        assertEquals(AnimalJobsTest.text(209, "0"), GameHarness.dialogText());
        // The first round's ball speed is kept so the retry after this failure can be compared
        // with it.
        int speed = TrackScreen.ballSpeed;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the game", 5000, () -> canvas.screenState == 4);
        assertEquals(0, dolphin.slots[2]);
        assertEquals(funds - 100, GameWorld.funds, 50);

        openTrick2();
        funds = GameWorld.funds;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the countdown", 5000, () -> TrackScreen.state == 1);
        assertTrue(TrackScreen.ballSpeed < speed);
        GameHarness.press(GameHarness.SOFT_RIGHT); // Back mid-round: the fee is still charged
        GameHarness.waitFor("the game", 5000, () -> canvas.screenState == 4);
        assertEquals(funds - 100, GameWorld.funds, 50);
    }
}
