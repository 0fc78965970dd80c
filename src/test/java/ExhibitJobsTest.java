/*
 * Exercises the exhibit menu through GameHarness key presses in mission 1. The second exhibit is
 * built once by exhibit() and reused by later tests, since all game state is static and shared.
 * Before each test, idle() backs out of any open box, list, menu or map mode and tops up funds;
 * after each, the world clock is restarted. Helpers move the isometric cursor to a cell, open the
 * '0' menu on a given exhibit, walk the highlight to an item and buy list rows, so item n runs
 * Engine.choose(8 + n). Costs are read as the change in funds across key presses made with the
 * world paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the '0' Manage Exhibit menu in mission 1 (tips off): on the mission's exhibit and
 * on one the class builds by keys over cells 16..18 x 21..23.
 */
public class ExhibitJobsTest {
    /**
     * The left soft key confirms and the right soft key backs out throughout.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, OK = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;

    @BeforeClass
    public static void startMission() {
        GameHarness.toMainMenu();
        Settings.clearFlag(3);
        GameHarness.startGame(false);
        EventTrigger.deferMessage = false;
        EventTrigger.pendingMessage = 0;
    }

    /** Back on the map with nothing open, and funds enough. */
    @Before
    public void idle() {
        for (int i = 0; i < 20 && (Engine.screenState != 2 || ItemMenu2.mode != 0 || GameWorld.mode != 0
                || Dialog2.isVisible() || Dialog.isVisible()); i++) {
            // OK answers a Dialog, or a Dialog2 whose second soft key code is negative. Anything
            // else gets BACK, which declines a confirmation instead of accepting it.
            GameHarness.press(Dialog.isVisible() || Dialog2.isVisible() && SoftKeyBar.softKeyCodes[1] < 0 ? OK : BACK);
        }
        GameWorld.funds = 20000;
    }

    @After
    public void unpause() {
        // Restarts the clock if a test failed between the two assignments in spent().
        canvas.paused = false;
    }

    /** The class's exhibit, made if missing: '*' Create exhibit, two corners placed. */
    static Territory exhibit() {
        if (GameWorld.zones.length < 2) {
            // '*' opens menu 0, and DOWN highlights item 1, choose(1), which starts corner placing
            // unless 8 exhibits already exist.
            GameHarness.press(GameHarness.STAR, DOWN, OK);
            GameHarness.waitFor("corner placing (mode 4)", 5000, () -> GameWorld.mode == 4);
            // Corners (16, 23) and (18, 21) span the 3 x 3 cells 16..18 by 21..23; 17, 22 is the
            // middle.
            moveTo(16, 23);
            GameHarness.press(OK);
            moveTo(18, 21);
            GameHarness.press(OK);
            GameHarness.waitFor("the new exhibit", 5000, () -> GameWorld.zones.length == 2);
        }
        return GameWorld.zones[1];
    }

    /** Moves the map cursor by direction keys, a quarter cell diagonally per press. */
    static void moveTo(int x, int y) {
        // Capped at 200 presses, so an unreachable cell ends in the assertion below.
        for (int i = 0; i < 200 && (GameWorld.cursorX != x || GameWorld.cursorY != y); i++) {
            // ex and ey are the errors in 1/256 cell; u and v turn them onto the two diagonals,
            // and the larger one picks the key. A target 2 cells away along x alone gives ex = 512
            // and ey = 0, so u = v = 512; the tie goes to u and RIGHT is pressed.
            int ex = (x << 8) - GameWorld.worldCursorX, ey = (y << 8) - GameWorld.worldCursorY;
            int u = ex - ey, v = ex + ey;
            GameHarness.press(Math.abs(u) >= Math.abs(v) ? (u > 0 ? RIGHT : LEFT) : (v > 0 ? DOWN : UP));
        }
        assertEquals(x + "," + y, GameWorld.cursorX + "," + GameWorld.cursorY);
    }

    /** '0' on the exhibit (on an exhibit's water it selects the next one), then the item. */
    static void choose(Territory zone, int item) {
        // The first pass always runs. BACK and another '0' follow only while a different exhibit
        // got selected, for up to three tries.
        for (int i = 0; i == 0 || i < 3 && GameWorld.selectedZone != zone; i++) {
            if (i > 0) {
                GameHarness.press(BACK);
            }
            // '0' is key 48, command 25, so Engine.open(1) selects the exhibit at the cursor, or
            // shows text 169 if there is none.
            GameHarness.press('0');
            GameHarness.waitFor("the exhibit menu", 5000, () -> Engine.screenState == 0 && Engine.menu == 1);
        }
        assertSame(zone, GameWorld.selectedZone);
        select(item);
    }

    /** Walks the highlight to the item (left/right change column) and selects it. */
    static void select(int item) {
        while (Engine.selected != item) {
            int at = Engine.selected;
            // Items 0..3 sit on the left strip and 4..7 on the right, so bit 2 of at ^ item tells
            // whether they are on different sides. From 1 to 6, 1 ^ 6 = 7 presses RIGHT, which
            // sets bit 2 and gives 5; then 5 ^ 6 = 3 and DOWN reaches 6.
            GameHarness.press((at ^ item) >= 4 ? (item >= 4 ? RIGHT : LEFT) : (item > at ? DOWN : UP));
        }
        GameHarness.press(OK);
    }

    /** Chooses the item, which opens the ItemMenu2 list of the given mode and title. */
    static void list(Territory zone, int item, int mode, int rows, int title) {
        choose(zone, item);
        GameHarness.waitFor("list mode " + mode, 5000, () -> ItemMenu2.mode == mode);
        assertEquals(rows, ItemMenu2.itemCount);
        assertEquals(TextResources.getString(title), TitleBar.title);
    }

    /** Buys the list's row 'row', then waits for the map mode that places it. */
    static void buy(int row, int mode) {
        for (int i = 0; i < row; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(OK);
        GameHarness.waitFor("placing (mode " + mode + ")", 5000, () -> GameWorld.mode == mode);
    }

    /** Opens Place items on the page of the given tier and starts placing its row. */
    static void placeItem(Territory zone, int tier, int row) {
        // Item 2 runs choose(10), list mode 3, which gets no title of its own there; the title
        // follows the page, string 87 + tier.
        choose(zone, 2);
        GameHarness.waitFor("the item list", 5000, () -> ItemMenu2.mode == 3);
        while (ItemMenu2.tier != tier) {
            GameHarness.press(RIGHT);
        }
        assertEquals(TextResources.getString(87 + tier), TitleBar.title);
        buy(row, 1);
    }

    /** Waits for the modal box; checks its title and the fixed parts of its text. */
    static void assertDialog(int titleId, int textId) {
        GameHarness.waitFor("dialog " + textId, 5000, Dialog2::isVisible);
        assertEquals(TextResources.getString(titleId), GameHarness.dialogField("title"));
        String text = GameHarness.dialogText();
        // White space and literal backslash-n breaks are removed, then the template is split at
        // ^1, ^2 and so on. "Spent ^1 on ^2" gives "Spent" and "on", and each piece must appear in
        // the shown text.
        for (String part : TextResources.getString(textId).replaceAll("\\s+|\\\\n", "").split("\\^\\d")) {
            assertTrue(text + " should contain " + part, text.contains(part));
        }
    }

    /** Runs the keys with the world's clock stopped, so no visitor pays meanwhile; their cost. */
    static int spent(int... keys) {
        int before = GameWorld.funds;
        // While paused no visitor pays, so the difference is only what the keys cost; a negative
        // result is money gained.
        canvas.paused = true;
        GameHarness.press(keys);
        canvas.paused = false;
        return before - GameWorld.funds;
    }

    /** Adopts the animal of list row 'row' at the cell: list, BUY, Place, name prompt OK. */
    static void adopt(Territory zone, int row, int x, int y) {
        // Item 0 runs choose(8), list mode 1 with 7 rows. Buying a row switches the map to mode 8,
        // where OK places the animal and asks for its name.
        list(zone, 0, 1, 7, 66);
        buy(row, 8);
        moveTo(x, y);
        GameHarness.press(OK);
        assertDialog(66, 193);
        GameHarness.press(OK);
    }

    @Test
    public void adoptAnimalUntilTheExhibitIsFull() {
        Territory zone = exhibit();
        int count = zone.units.length;
        list(zone, 0, 1, 7, 66);
        int gender = ItemMenu2.toggle;
        GameHarness.press(GameHarness.POUND);
        assertEquals("'#' toggles the gender", 1 - gender, ItemMenu2.toggle);
        buy(0, 8);
        moveTo(17, 22);
        // The two OKs place the animal and accept the name. The price is kindInfo[0 * 9 + 2], the
        // entry at offset 2 for kind 0.
        assertEquals("the price", LevelData.kindInfo[2], spent(OK, OK));
        assertEquals(count + 1, zone.units.length);
        assertEquals(0, zone.units[count].kind);
        assertEquals(1 - gender, zone.units[count].parity);
        while (zone.units.length < 4) {
            adopt(zone, 0, 17, 22);
        }
        choose(zone, 0);
        // One more adoption after the fourth is refused with text 191, and the count stays at 4.
        GameHarness.press(OK, OK);
        assertDialog(66, 191);
        assertEquals(4, zone.units.length);
    }

    @Test
    public void adoptionRefusesMissingFundsAndABadSpot() {
        Territory zone = exhibit();
        int count = zone.units.length;
        list(zone, 0, 1, 7, 66);
        GameWorld.funds = 10;
        GameHarness.press(OK);
        assertDialog(21, 183);
        GameHarness.press(OK);
        assertEquals("the list stays open", 1, ItemMenu2.mode);
        GameWorld.funds = 20000;
        buy(0, 8);
        // Cell 19 is one column east of the exhibit's cells 16..18.
        moveTo(19, 22);
        GameHarness.press(OK);
        assertDialog(11, 185);
        assertEquals(0, spent(OK));
        // After the refusal the map stays in mode 8, so the animal can still go elsewhere.
        assertEquals(8, GameWorld.mode);
        assertEquals(count, zone.units.length);
    }

    @Test
    public void modifyTerrainPaintsCellsForTheirPrice() {
        Territory zone = exhibit();
        // Item 1 runs choose(9), list mode 5; row 0 starts map mode 3, which paints cells.
        list(zone, 1, 5, 5, 67);
        buy(0, 3);
        int rock = LevelData.floorCosts[0] - 59, rocks = zone.counts[rock];
        moveTo(16, 22);
        int paid = spent(OK);
        moveTo(16, 21);
        // The cursor move between the two OKs runs unpaused, so only the two painting steps are
        // summed.
        assertEquals(2 * LevelData.floorCosts[2], paid + spent(OK));
        // The low 3 bits of a tileGrid cell hold its type, and zone.counts tallies the exhibit's
        // cells per type.
        assertEquals(rock, GameWorld.tileGrid[16][22] & 7);
        assertEquals(rock, GameWorld.tileGrid[16][21] & 7);
        assertEquals(rocks + 2, zone.counts[rock]);
    }

    @Test
    public void placeItemsPagesToRocksAndPlacesOne() {
        Territory zone = exhibit();
        placeItem(zone, 1, 0);
        moveTo(18, 22);
        // Index 2 of getUnitStat is the price charged for a placed building, here kind 38.
        assertEquals(GameWorld.getUnitStat(38, 2), spent(OK));
        assertEquals(38, GameWorld.getBuildingKind(18, 22));
    }

    @Test
    public void placeItemsRefusesAFilterInTheWaterAndASecondProp() {
        Territory zone = exhibit();
        placeItem(zone, 0, 0);
        moveTo(17, 22);
        GameHarness.press(OK);
        assertDialog(11, 187);
        // OK closes the refusal box and BACK leaves placing.
        GameHarness.press(OK, BACK);
        placeItem(zone, 2, 0);
        moveTo(16, 23);
        GameHarness.press(OK);
        assertEquals(34, GameWorld.getBuildingKind(16, 23));
        placeItem(zone, 2, 0);
        moveTo(17, 22);
        GameHarness.press(OK);
        // A second tier 2 row 0 item in the same exhibit is refused with text 189, so nothing is
        // built at 17, 22.
        assertDialog(11, 189);
        GameHarness.press(OK);
        assertEquals(0, GameWorld.getBuildingKind(17, 22));
    }

    @Test
    public void swimWithDolphinsEntranceGoesAtTheRightCorner() {
        Territory zone = exhibit();
        placeItem(zone, 2, 3);
        assertEquals(37, GameWorld.selectedKind);
        moveTo(17, 22);
        GameHarness.press(OK);
        assertDialog(11, 188);
        GameHarness.press(OK);
        // After the middle cell is refused, the entrance is accepted at maxX, minY, here 18, 21.
        moveTo(zone.maxX, zone.minY);
        assertEquals(GameWorld.getUnitStat(37, 2), spent(OK));
        assertEquals(37, GameWorld.getBuildingKind(zone.maxX, zone.minY));
    }

    @Test
    public void switchExhibitSelectsTheNextOne() {
        Territory zone = exhibit();
        // Item 3 runs choose(11), which selects the next exhibit through GraphicsUtil.nextIndex
        // and keeps the menu open.
        choose(GameWorld.zones[0], 3);
        assertSame(zone, GameWorld.selectedZone);
        assertEquals("the menu stays open", 0, Engine.screenState);
        assertEquals("17,22", GameWorld.cursorX + "," + GameWorld.cursorY);
        // The highlight is still on item 3, so OK wraps from the last of the two exhibits back to
        // zones[0].
        select(3);
        assertSame(GameWorld.zones[0], GameWorld.selectedZone);
    }

    @Test(timeout = 120000)
    public void placeFoodInTheExhibit() {
        Territory zone = exhibit();
        // Item 4 runs choose(12), list mode 4; row 0 places building kind 47.
        list(zone, 4, 4, 6, 70);
        buy(0, 1);
        moveTo(17, 23);
        assertEquals(GameWorld.getUnitStat(47, 2), spent(OK));
        assertEquals(47, GameWorld.getBuildingKind(17, 23));

        // An animal finds its way to a building at the end of a winding way of 152 steps.
        Unit shark = GameWorld.zones[0].units[0];
        int mask = LevelData.kindInfo[shark.kind * 9 + 4], x = shark.tileX, y = shark.tileY;
        canvas.paused = true;
        // windingWay hands back the grid it replaces. The finally block restores that grid, the
        // shark's cell and its route whatever the assertion does.
        byte[][] map = GameHarness.windingWay(7, Integer.numberOfTrailingZeros(mask), Integer.numberOfTrailingZeros(~mask));
        try {
            // The far cell gets bit 8, and the route is asked for the building kind read at that
            // cell.
            GameWorld.tileGrid[GameWorld.mapWidth - 1][12] |= 8;
            shark.tileX = shark.tileY = 0;
            AiController.pathToTileType(shark, GameWorld.getBuildingKind(GameWorld.mapWidth - 1, 12));
            // Example: with mapWidth 20 the route must hold 7 * 19 + 12 + 1 = 146 cells.
            assertEquals(7 * (GameWorld.mapWidth - 1) + 12 + 1, shark.route.length);
        } finally {
            GameWorld.tileGrid = map;
            shark.tileX = x;
            shark.tileY = y;
            shark.route = null;
        }
    }

    @Test
    public void cleanFilterOffersToBuyOneThenNeedsNothing() {
        Territory zone = exhibit();
        // A new exhibit starts with buildProgress 0. Item 5 runs choose(13), which keeps the menu
        // open.
        assertEquals(0, zone.buildProgress);
        choose(zone, 5);
        assertDialog(71, 175);
        GameHarness.press(OK);
        GameHarness.waitFor("the filter page", 5000, () -> ItemMenu2.mode == 3 && ItemMenu2.tier == 0);
        buy(0, 1);
        // Cell 15, 22 is just west of the exhibit. Placing there sets the exhibit's kind to 1 and
        // records x 15 in coords[18].
        moveTo(15, 22);
        assertEquals(GameWorld.getUnitStat(30, 2), spent(OK));
        assertEquals(1, zone.kind);
        assertEquals(15, zone.coords[18]);
        choose(zone, 5);
        assertDialog(71, 177);
        assertTrue(GameHarness.dialogText().contains(GameWorld.getNameOf(30)));

        // A second filter, placed from the menu of the mission's exhibit at 60%: selling this
        // exhibit's filter refunds half its price, as this exhibit's filter is at 100%.
        GameHarness.press(OK);
        Territory mission = GameWorld.zones[0];
        int progress = mission.buildProgress, price = GameWorld.getUnitStat(30, 2);
        // buildProgress counts 512 per percent: 60 << 9 = 30720 is 60 percent, and 51200 is 100.
        mission.buildProgress = 60 << 9;
        placeItem(mission, 0, 0);
        moveTo(15, 23);
        GameHarness.press(OK);
        assertDialog(173, 174);
        // Example: a price of 300 gives 300 - 150 = 150.
        assertEquals(price - price / 2, spent(OK));
        assertEquals(30, GameWorld.getBuildingKind(15, 23));
        mission.buildProgress = progress;
    }

    @Test
    public void cleanFilterCleansOrRepairsTheMissionsFilterForItsPrice() {
        Territory zone = GameWorld.zones[0];
        // coords[18] and coords[19] hold the cell of the exhibit's filter.
        int kind = GameWorld.getBuildingKind(zone.coords[18], zone.coords[19]);
        int price = GameWorld.getUnitStat(kind, 2);
        assertEquals("the filter the mission starts with", 31, kind);
        zone.buildProgress = 60 << 9;
        choose(zone, 5);
        assertDialog(71, 176);
        // At 60 percent the 40 missing percent are charged, so a price of 300 costs 40 * 300 / 300
        // = 40.
        assertEquals(40 * price / 300, spent(OK));
        assertEquals(51200, zone.buildProgress);
        zone.buildProgress = 1;
        choose(zone, 5);
        assertDialog(71, 178);
        // A progress of 1 takes the path of text 178 instead, two thirds of the price (200 of
        // 300), and the filter kind is kept.
        assertEquals(price * 2 / 3, spent(OK));
        assertEquals(51200, zone.buildProgress);
        assertEquals(kind, GameWorld.getBuildingKind(zone.coords[18], zone.coords[19]));
    }

    @Test
    public void performDesignsAShowThatIsPerformedForVisitors() {
        Territory zone = GameWorld.zones[0];
        // Item 6 runs choose(14); while totalRating() is 0 it shows text 212 instead of the show
        // list.
        choose(zone, 6);
        assertDialog(72, 212);
        GameHarness.press(OK);
        GameWorld.clearFlag(3);
        adopt(zone, 3, 10, 10);
        Unit dolphin = zone.units[zone.units.length - 1];
        assertEquals(3, dolphin.kind);
        dolphin.slots[2] = 1;
        list(zone, 6, 9, 8, 72);
        // '#' then OK saves the show, storing the dolphin's slot and 2 in the exhibit's first two
        // slots.
        GameHarness.press(GameHarness.POUND, OK);
        GameHarness.waitFor("the show saved", 5000, () -> ItemMenu2.mode == 0);
        assertEquals(dolphin.slot, zone.slots[0]);
        assertEquals(2, zone.slots[1]);
        // Setup: the next show may start at once, with the banner free and no random news for
        // 199 frames; a visitor reaching the exhibit starts it. Retried if a visitor came late.
        for (int i = 0; i < 3 && !TextResources.getText(227).equals(Banner.text); i++) {
            // Moves the counter to the next value that leaves 21 after division by 200. From 1050,
            // 221 - 50 = 171 gives 1221.
            GameWorld.frameCounter += 221 - GameWorld.frameCounter % 200;
            int open = zone.lastTick = GameWorld.frameCounter - 513;
            Banner.clear();
            GameHarness.waitFor("a visitor at the show", 60000, () -> zone.lastTick != open);
            GameHarness.within(1000, () -> TextResources.getText(227).equals(Banner.text));
        }
        assertEquals(TextResources.getText(227), Banner.text);
    }

    @Test
    public void demolishSellsTheExhibitAfterConfirming() {
        Territory zone = exhibit();
        choose(zone, 7);
        assertDialog(73, 112);
        // Item 7 runs choose(15), which keeps the menu open until the sale is confirmed. Declining
        // with BACK costs nothing and keeps both exhibits.
        assertEquals(0, spent(BACK));
        assertEquals(2, GameWorld.zones.length);
        choose(zone, 7);
        GameHarness.waitFor("the confirmation", 5000, Dialog2::isVisible);
        // Confirming refunds money, so spent is negative, and the exhibit's cells return to tile
        // type 0.
        assertTrue(spent(OK) < 0);
        assertEquals(1, GameWorld.zones.length);
        assertEquals(0, GameWorld.getTileType(17, 22));
    }
}
