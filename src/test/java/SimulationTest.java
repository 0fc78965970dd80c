import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The running zoo: GameWorld.runFrame, driven by the MIDlet's ticks, moves time, money, visitors
 * and animals. Setup puts the state near the moment under test while the pause menu holds the
 * loop; the rule itself then runs in the loop (sped up by GameWorld's fast-forward).
 */
public class SimulationTest {
    @BeforeClass
    public static void boot() {
        GameHarness.toMainMenu();
        Settings.clearFlag(3); // tips off: only the mission goal shows, once
        for (int flag = 5; flag < 44; flag += flag == 7 ? 25 : 1) {
            Settings.setFlag(flag); // menu notices 5-7 seen and awards 32-43 won: none pops up
        }
    }

    @Before
    public void atMainMenu() {
        toMainMenu();
    }

    @Test
    public void aDayPassesAndChargesUpkeep() {
        startMission(1);
        int upkeep = GameWorld.computeUpkeep();
        assertTrue("mission 1 has buildings with upkeep", upkeep > 0);
        paused(() -> GameWorld.frameCounter = 505); // no visitor has reached the zoo yet
        int before = GameWorld.funds;
        run("day 2", 10000, () -> GameWorld.currentDay() == 2);
        assertEquals(before - upkeep, GameWorld.funds);
        assertEquals(-upkeep, GameWorld.fundsChange);
    }

    @Test
    public void visitorsPayAtTheExhibitAndRateTheZoo() {
        startMission(1);
        int start = GameWorld.funds;
        int fee = GameWorld.zones[0].visitFee;
        assertTrue(fee > 0);
        GameWorld.startFastForward();
        run("a visitor at the shark's exhibit", 90000, () -> visitedVisitor() != null);
        // Funds have only visitors' payments and the daily upkeep in them.
        int paid = GameWorld.funds - start + GameWorld.computeUpkeep() * (GameWorld.currentDay() - 1);
        assertTrue("paid " + paid, paid >= fee);
        run("a visitor leaving with a rating", 90000, () -> GameWorld.visitorHappiness > 0);
    }

    @Test
    public void anAnimalSickensAndIsHealed() throws Exception {
        startFree();
        Unit[] ray = new Unit[1];
        paused(() -> {
            ray[0] = addAnimal(exhibit(), 2, 0);
            ray[0].dirt = 4705;               // cleanliness 49, just healthy
            ray[0].idleTicks = 2500;          // a little hungry
            ray[0].zone.pressure = 51200;     // and the water is dirty
            GameWorld.frameCounter = 210;     // the next warning banner comes at frame 220
        });
        String sick = TextResources.getString(230).replace("^1", ray[0].getName());
        run("the sick banner", 30000, () -> sick.equals(Banner.text));
        assertEquals(230, ray[0].getWarningId());

        GameHarness.press(GameHarness.POUND, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SOFT_LEFT);
        assertEquals(TextResources.getString(76), dialogTitle());
        GameHarness.press(GameHarness.SOFT_LEFT); // yes, pay the vet
        GameHarness.waitFor("the animal healed", 5000, () -> ray[0].getCleanliness() < 5);
        assertNotEquals(230, ray[0].getWarningId());
    }

    @Test
    public void aHappyPairHasABaby() throws Exception {
        startFree();
        Territory[] zone = new Territory[1];
        paused(() -> {
            zone[0] = exhibit();
            for (int i = 0; i < 2; i++) { // rocks and plants the dolphins like
                GameWorld.setBuildingAt(zone[0].minX + i, zone[0].minY, 38);
                GameWorld.setBuildingAt(zone[0].minX + i, zone[0].maxY, 45);
            }
            // Both partners are just short of the breeding charge 15 * 256.
            addAnimal(zone[0], 3, 0).charge = 3835;
            addAnimal(zone[0], 3, 1).charge = 3835;
        });
        GameHarness.waitFor("the birth notice", 30000, Dialog2::isVisible);
        String title = dialogTitle();
        assertEquals(noSpace(TextResources.getString(229).replace("^1", TextResources.getString(99))), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(3, zone[0].units.length);
        Unit baby = zone[0].units[2];
        assertEquals(baby.getName(), title);
        assertEquals(1, baby.bonusTimer);
        assertTrue(baby.isBaby());
    }

    @Test
    public void aVisitorSwimsWithTheDolphinAndPays() {
        startMission(1);
        Territory zone = GameWorld.zones[0];
        Unit[] dolphin = new Unit[1];
        paused(() -> {
            dolphin[0] = addAnimal(zone, 3, 0);
            GameWorld.setBuildingAt(zone.maxX, zone.minY, 37); // the swim entrance, right corner
            GameWorld.setTileType(zone.maxX, zone.minY - 1, 1); // a road to it from the mission's path
        });
        assertEquals(zone.maxX, zone.coords[16]);
        GameWorld.startFastForward();
        run("a visitor booked", 60000, () -> zone.swimState != 0);
        assertEquals(dolphin[0].slot, zone.focusId);
        assertTrue("the user is a visitor", java.util.Arrays.stream(GameWorld.units)
                .anyMatch(u -> u != null && u.slot == zone.spare && u.group == 1));
        run("the swim", 30000, () -> zone.swimState > 3); // 2, the visitor at the entrance, went before
        int[] before = new int[2];
        run("the swim paid", 30000, () -> {
            if (zone.swimState == 0) {
                return true;
            }
            before[0] = GameWorld.funds;
            before[1] = GameWorld.currentDay();
            return false;
        });
        int paid = GameWorld.funds - before[0] + GameWorld.computeUpkeep() * (GameWorld.currentDay() - before[1]);
        assertTrue("paid " + paid, paid >= GameWorld.scaleByDifficulty(40));
    }

    @Test
    public void tipsOnFreeModeShowsARandomTip() {
        Settings.setFlag(3);
        try {
            startFree();
            paused(() -> GameWorld.frameCounter = 210); // no warnings yet; the next tip is at frame 220
            GameHarness.waitFor("a tip", 10000, Dialog::isVisible);
            assertEquals(ItemMenu.levelLabel(-1), Dialog.title);
            String text = noSpace(String.join("", Dialog.lines));
            assertTrue(text, java.util.stream.IntStream.rangeClosed(361, 376)
                    .anyMatch(id -> noSpace(TextResources.getString(id)).equals(text)));
            GameHarness.press(GameHarness.SOFT_LEFT);
        } finally {
            Settings.clearFlag(3);
        }
    }

    // ---- helpers, also used by MissionTest

    /** A visitor who has been at an exhibit (progress counts the visits), or null. */
    static Unit visitedVisitor() {
        for (Unit u : GameWorld.units) {
            if (u != null && u.group == 1 && u.progress > 0) {
                return u;
            }
        }
        return null;
    }

    /** A 9 x 9 deep-water exhibit on the free-mode map, as loadLevel builds one. */
    static Territory exhibit() {
        GameWorld.fillRectTiles(28, 36, 40, 48);
        GameWorld.buildZones();
        return GameWorld.zones[GameWorld.zones.length - 1];
    }

    static Unit addAnimal(Territory zone, int kind, int parity) {
        Unit unit = GameWorld.createUnit(kind);
        unit.parity = (byte) parity;
        unit.setPosition((zone.centerX + parity) << 8, zone.centerY << 8);
        return unit;
    }

    /** From the main menu: mission n, fresh; tips are off, so its goal shows once, then closes. */
    static void startMission(int n) {
        GameHarness.clearRecordStores();
        Settings.level = n - 1; // missions 1..n open; the list highlights mission n
        GameHarness.startGame(false);
        assertEquals(n - 1, GameWorld.levelIndex);
        GameHarness.waitFor("the mission goal", 10000, Dialog::isVisible);
        assertEquals(ItemMenu.levelLabel(n - 1), Dialog.title);
        assertEquals(noSpace(TextResources.getString(348 + n - 1)), noSpace(String.join("", Dialog.lines)));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the goal closed", 5000, () -> !Dialog.isVisible());
    }

    static void startFree() {
        GameHarness.clearRecordStores();
        GameHarness.startGame(true);
        assertEquals(-1, GameWorld.levelIndex);
    }

    /** Setup with the loop held by the pause menu; Continue resumes the game. */
    static void paused(Runnable setup) {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the pause menu", 5000, () -> canvas.screenState == 3);
        setup.run();
        assertEquals(43, ItemMenu.codeAt(ItemMenu.selectedIndex));
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the game again", 5000, () -> canvas.screenState == 4);
    }

    /** Waits while the game runs; a note panel (it holds the loop) is closed. */
    static void run(String what, long ms, BooleanSupplier condition) {
        GameHarness.waitFor(what, ms, () -> {
            if (Dialog.isVisible() && !Dialog2.isVisible()) {
                GameHarness.press(GameHarness.SOFT_LEFT);
            }
            return condition.getAsBoolean();
        });
    }

    /** Closes menus, then leaves the game by the pause menu's "Back to main menu" (it saves). */
    static void toMainMenu() {
        for (int i = 0; i < 5 && canvas.screenState == 4 && (Dialog2.isVisible() || Dialog.isVisible()
                || Engine.screenState != 2 || GameWorld.mode != 0 || ItemMenu2.isActive()); i++) {
            GameHarness.press(Dialog2.isVisible() || Dialog.isVisible() ? GameHarness.SOFT_LEFT : GameHarness.SOFT_RIGHT);
        }
        if (canvas.screenState == 4) {
            GameHarness.press(GameHarness.SOFT_LEFT);
            GameHarness.waitFor("the pause menu", 5000, () -> canvas.screenState == 3);
            GameHarness.press(GameHarness.RIGHT); // to the last row
            assertEquals(49, ItemMenu.codeAt(ItemMenu.selectedIndex));
            GameHarness.select(); // and yes
        }
        for (int i = 0; i < 5 && ItemMenu.kindAt(ItemMenu.selectedIndex) != 125; i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        assertEquals(125, ItemMenu.kindAt(ItemMenu.selectedIndex));
    }

    static String dialogTitle() throws Exception {
        GameHarness.waitFor("a dialog box", 5000, Dialog2::isVisible);
        return (String) GameHarness.dialogField("title");
    }

    static String noSpace(String s) {
        return s.replaceAll("\\s+", "");
    }
}
