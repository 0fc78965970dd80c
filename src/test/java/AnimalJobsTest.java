/*
 * Drives the animal menu through GameHarness key presses on a running mission and checks what each
 * of its eight items does to the game's static state. Class setup starts mission 3 once and keeps
 * its dolphin. Before each test the map is brought back to idle, and a ray is added to the
 * dolphin's exhibit if none is there, because the sell test removes it. Helpers open the '#' menu
 * on a chosen animal and walk the highlight to an item, so item n runs Engine.choose(16 + n). All
 * tests share one game, so a test that changes funds or trick levels sets them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The '#' Manage Animal menu on mission 3, which starts with a dolphin; setup adds a ray. */
public class AnimalJobsTest {
    /**
     * Set once in class setup from the mission's first unit, and used by every test.
     */
    static Unit dolphin;
    static Unit ray;

    @BeforeClass
    public static void startMission3() {
        GameHarness.toMainMenu();
        Settings.clearFlag(3); // no tutorial tips
        for (int award = 2; award <= 10; award++) {
            Settings.setFlag(32 + award); // awards already won: no award box pops up mid-test
        }
        Settings.level = 2; // missions 1..3 open; the list highlights mission 3
        GameHarness.select();
        GameHarness.select();
        GameHarness.select();
        // Screen state 4 is the game screen; the wait also needs levelIndex 2, so the units are
        // read only once mission 3 has loaded.
        GameHarness.waitFor("mission 3", 10000, () -> canvas.screenState == 4 && GameWorld.levelIndex == 2);
        closeNotes();
        dolphin = GameWorld.units[0];
        assertEquals(3, dolphin.kind);
    }

    @Before
    public void setUp() {
        toIdleMap();
        if (ray == null || !inExhibit(ray)) {
            ray = addAnimal(2);
        }
    }

    static boolean inExhibit(Unit unit) {
        return java.util.Arrays.asList(dolphin.zone.units).contains(unit);
    }

    /** Adds an animal of the kind in the dolphin's exhibit, as loadLevel places its dolphin. */
    static Unit addAnimal(int kind) {
        Territory zone = dolphin.zone;
        Unit unit = GameWorld.createUnit(kind);
        unit.setName("Test" + kind);
        // Positions are in 1/256 of a cell. An exhibit with minX 5 and minY 7 puts the animal at
        // (1536, 2048), one cell in from its corner.
        unit.setPosition((zone.minX + 1) << 8, (zone.minY + 1) << 8);
        return unit;
    }

    /** Closes dialogs, the training screen and menus. */
    static void toIdleMap() {
        closeNotes();
        // Each right soft key press backs out one layer. The loop stops once the game screen shows
        // with Engine closed, map mode 0 and no list, or after five presses.
        for (int i = 0; i < 5 && (canvas.screenState != 4 || Engine.screenState != 2 || GameWorld.mode != 0 || ItemMenu2.isActive()); i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
            closeNotes();
        }
        assertEquals(4, canvas.screenState);
        assertEquals(0, GameWorld.mode);
    }

    static void closeNotes() {
        // Keeps confirming with the left soft key while a Dialog or Dialog2 box appears within a
        // second, so chained notes are all dismissed.
        while (GameHarness.within(1000, () -> Dialog.isVisible() || Dialog2.isVisible())) {
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
    }

    /** Puts the cursor on the animal and opens the '#' menu, which selects the nearest one. */
    static void openMenuOn(Unit unit) {
        // The first pass always runs. Up to two more follow only if the nearest-animal search
        // picked a different unit.
        for (int i = 0; i < 3 && (i == 0 || GameWorld.selectedUnit != unit); i++) {
            if (Engine.screenState == 0) {
                GameHarness.press(GameHarness.SOFT_RIGHT); // animals swim: another came closer
            }
            // The cursor takes the unit's fine position, so the search Engine.open starts with
            // selectUnitAt(0) begins right on it.
            GameWorld.worldCursorX = unit.posX;
            GameWorld.worldCursorY = unit.posY;
            // '#' is key 35, which Engine.commandForKey maps to command 26, opening menu 2.
            GameHarness.press(GameHarness.POUND);
            GameHarness.waitFor("the animal menu", 5000, () -> Engine.screenState == 0 && Engine.menu == 2);
        }
        assertSame(unit, GameWorld.selectedUnit);
    }

    /** Opens the '#' menu on the dolphin and chooses item n (0..7). */
    static void choose(int n) {
        openMenuOn(dolphin);
        for (int i = 0; i < n; i++) {
            // Each DOWN steps the highlight forward by one, so n presses from item 0 land on item
            // n.
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(n, Engine.selected);
        // Select runs Engine.choose(2 * 8 + n), one of the animal items 16 to 23.
        GameHarness.press(GameHarness.SOFT_LEFT);
    }

    /** Text id with its ^1, ^2 filled by the arguments, without white space. */
    static String text(int id, String... args) {
        String s = TextResources.getString(id);
        for (int i = 0; i < args.length; i++) {
            s = s.replace("^" + (i + 1), args[i]);
        }
        // Both sides are compared without white space, so wrapping and spacing differences do not
        // count.
        return s.replaceAll("\\s+", "");
    }

    @Test
    public void moveAnimalToAnotherSpot() {
        choose(0);
        // Item 0 runs GameWorld.beginMove; the test waits for map mode 7 before steering.
        GameHarness.waitFor("move mode", 5000, () -> GameWorld.mode == 7);
        int startX = GameWorld.cursorX;
        // '1' and '9' move the cursor along x alone (left+up, right+down).
        int step = startX > (dolphin.zone.minX + dolphin.zone.maxX) / 2 ? '1' : '9';
        // Stops once the cursor is at least 3 cells away on a cell canPlace accepts, or after 20
        // presses.
        for (int i = 0; i < 20 && (Math.abs(GameWorld.cursorX - startX) < 3
                || !GameWorld.canPlace(GameWorld.cursorX, GameWorld.cursorY, dolphin.kind)); i++) {
            GameHarness.press(step);
        }
        assertEquals("the animal is held while moving", startX, dolphin.tileX);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the animal put down", 5000, () -> GameWorld.mode == 0);
        assertTrue("put down at the cursor", Math.abs(dolphin.tileX - GameWorld.cursorX) <= 1);
        assertSame(GameWorld.zones[0], dolphin.zone);
    }

    @Test
    public void statusPanelAndBack() {
        // Item 1 runs choose(17), which closes the menu and then puts Engine in status state 1
        // with infoVisible set.
        choose(1);
        GameHarness.waitFor("the status panel", 5000, () -> Engine.screenState == 1);
        assertEquals(TextResources.getString(75), TitleBar.title);
        // BACK on the status panel only clears infoVisible and returns to state 0. BACK on a menu
        // instead closes Engine and clears the map mode.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu again", 5000, () -> Engine.screenState == 0);
        assertFalse(Engine.infoVisible);
    }

    @Test
    public void doctorHealsForItsPrice() throws Exception {
        dolphin.dirt = 18 * 256; // sickness 50
        int funds = GameWorld.funds;
        choose(2);
        String shown = GameHarness.dialogText(); // the game waits in the box: the sickness stays as priced
        // Example: cleanliness 50 and a maximum health of 400 give 50 * 400 / 200 = 100. The cost
        // is read while the box waits, before the heal.
        int cost = dolphin.getCleanliness() * dolphin.getMaxHealth() / 200;
        assertEquals(text(116, dolphin.getName(), TextResources.formatCode(cost)), shown);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("healed", 5000, () -> dolphin.getCleanliness() == 0 && !Dialog2.isVisible());
        // The delta of 50 allows for funds that change while the game runs between the reading and
        // the heal.
        assertEquals(funds - cost, GameWorld.funds, 50);
    }

    @Test
    public void doctorRefusesHealthyAnimal() throws Exception {
        // choose(18) heals only when getCleanliness() is above 0, so text 117 shows only if this
        // dirt value does not read above 0.
        dolphin.dirt = 36 * 256;
        choose(2);
        assertEquals(text(117, dolphin.getName()), GameHarness.dialogText());
    }

    @Test
    public void switchToNextAnimal() {
        choose(3);
        // Item 3 runs selectUnitAt(2). Items from 18 on skip hideInfo, so the menu stays in state
        // 0.
        GameHarness.waitFor("the next animal", 5000, () -> GameWorld.selectedUnit == ray);
        assertEquals(0, Engine.screenState);
    }

    @Test
    public void trainRefusesKindWithoutTricks() throws Exception {
        choose(3);
        GameHarness.waitFor("the ray", 5000, () -> GameWorld.selectedUnit == ray);
        // The highlight is still on item 3, so one DOWN reaches item 4, choose(20). The ray's kind
        // 2 reads kindInfo[2 * 9 + 8] = kindInfo[26]; a 0 there gives refusal text 206 instead of
        // the list.
        GameHarness.press(GameHarness.DOWN, GameHarness.SOFT_LEFT); // item 4, Train
        assertEquals(text(206, ray.getName()), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertFalse(ItemMenu2.isActive());
    }

    @Test
    public void trainListsTricksAndRefuses() throws Exception {
        dolphin.slots[2] = 5;
        choose(4);
        GameHarness.waitFor("the trick list", 5000, () -> ItemMenu2.mode == 8);
        // Engine.paint clears the toast while ItemMenu2 is active, so the menu's label has to go
        // once the list is drawn.
        GameHarness.waitFor("the list drawn without the menu's label", 1000, () -> Toast.text == null);
        assertEquals(6, ItemMenu2.itemCount); // dolphin: tricks 0-4 and 6
        GameHarness.press(GameHarness.SOFT_LEFT); // pole jump: no pole in the exhibit
        assertEquals(text(207, TextResources.getString(196), GameWorld.getNameOf(35)), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.SOFT_LEFT); // at level 5
        assertEquals(text(211), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        dolphin.slots[2] = 0;
        // The third row has passed its level check now that slots[2] is 0. With funds of 10 it
        // ends in text 184 instead.
        GameWorld.funds = 10;
        GameHarness.press(GameHarness.SOFT_LEFT); // fee 100
        assertEquals(text(184), GameHarness.dialogText());
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameWorld.funds = 20000;
        assertEquals(4, canvas.screenState);
        assertEquals(8, ItemMenu2.mode);
    }

    @Test
    public void encyclopediaShowsLexicon() {
        Settings.clearFlag(23);
        choose(5);
        GameHarness.waitFor("the lexicon", 5000, Dialog::isVisible);
        assertEquals(TextResources.getString(79), Dialog.title);
        // Dialog.unit is 3, the dolphin's kind asserted in class setup.
        assertEquals(3, Dialog.unit);
        String shown = String.join("", Dialog.lines).replaceAll("\\s+", "");
        assertEquals(text(99) + text(241), shown);
        assertTrue(Settings.isFlagSet(23));
        GameHarness.waitFor("the page drawn without the menu's label", 1000, () -> Toast.text == null);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the lexicon closed", 5000, () -> !Dialog.isVisible());
        // Item 21's label is string 58 + 2 * 8 + 5 = 79, the same id as the page title. refresh
        // shows it again once the icons have the keys back.
        assertEquals("back on the icons, the label again", TextResources.getString(79), Toast.text);
    }

    @Test
    public void advisorTellsNeeds() throws Exception {
        choose(6);
        String shown = GameHarness.dialogText();
        boolean known = false;
        // choose(22) shows getStatusText(); the test accepts a match with any of the twelve texts
        // 377 to 388, with the name filled in.
        for (int id = 377; id <= 388; id++) {
            known |= shown.equals(text(id, dolphin.getName()));
        }
        assertTrue(shown, known);
    }

    @Test
    public void sellAnimal() throws Exception {
        openMenuOn(ray);
        GameHarness.press(GameHarness.UP, GameHarness.SOFT_LEFT); // up from item 0 wraps to 7
        String shown = GameHarness.dialogText();
        int refund = ray.getSellValue();
        int funds = GameWorld.funds;
        assertEquals(text(114, ray.getName(), TextResources.formatCode(refund)), shown);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the ray gone", 5000, () -> !inExhibit(ray) && GameWorld.selectedUnit == null);
        assertEquals(funds + refund, GameWorld.funds, 50);
        // The sale closes Engine entirely. The next setUp finds no ray in the exhibit and adds a
        // fresh one.
        assertEquals(2, Engine.screenState);
        assertFalse(java.util.Arrays.asList(GameWorld.units).contains(ray));
    }
}
