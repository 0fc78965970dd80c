/*
 * Holds the whole state of a tile-map building and management game in static fields and runs it:
 * it builds each level's map, saves and restores games as records, simulates each frame, draws the
 * isometric view and acts on the player's commands. startLevel clears the state, then either
 * restores a saved game through loadState or builds the level with loadLevel. After that, runFrame
 * advances zones, units, money and goals once per tick, and render draws the map in four layers.
 * Each tileGrid byte keeps a tile type in its low three bits and a building code in the upper
 * five, and most checks read it through isWall, getTileType and getBuildingKind. The mode field
 * decides what the cursor does, and refreshView must run after every cursor or mode change so that
 * selectionFlags, hintId and the preview match what handleCommand will accept. The units array
 * stays packed from index 0 and ordered for drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
	/**
	 * Indexed [x][y]. The low three bits hold the tile type 0..7: types 2..7 count as wall, and
	 * types 5 and 6 also count as passage. Bits 3..7 hold a building code, stored as kind - 19 on
	 * non-wall cells and kind - 32 on wall cells.
	 */
	public static byte[][] tileGrid;
	/**
	 * Has 300 slots, filled from index 0 with no gaps: removeUnit shifts later entries down, and
	 * most loops stop at the first null. reorderUnit keeps the entries in the order render walks
	 * them.
	 */
	public static Unit[] units;
	/**
	 * The unit acted on in modes 6 and 7; removeUnit clears it and leaves those modes.
	 */
	public static Unit selectedUnit;
	/**
	 * The unit followed in mode 11.
	 */
	public static Unit focusUnit;
	/**
	 * Rectangular areas of wall cells, added by buildZones and by the mode-5 confirm and removed
	 * by sellZone; level scripts and getZoneAt ties depend on their order.
	 */
	public static Territory[] zones;
	/**
	 * Count per building kind at index kind - 20; loadState rebuilds it from tileGrid and
	 * setBuildingAt keeps it in step.
	 */
	public static int[] buildingCounts;
	/**
	 * Saved with the game; its value plus one ends the suggested name of a newly placed unit.
	 */
	public static int animalsCreated;
	/**
	 * removeUnit lowers it for each group-1 unit removed; updateRating spawns kind-7 units while
	 * it is below its limits.
	 */
	public static int visitorCount;
	/**
	 * Recomputed by updateRating; it feeds getIncome and limits how many visitors spawn.
	 */
	public static int rating;
	/**
	 * Set when zones or units change so that the next updateRating recomputes rating.
	 */
	public static boolean needsRefresh;
	/**
	 * Makes runFrame delete the save and return to the menu.
	 */
	public static boolean exitRequested;
	/**
	 * Zone or Unit named by the last random banner, kept for focusPicked.
	 */
	public static Object pickedTarget;
	/**
	 * Output of updateCamera: the screen pixel position of (cameraX, cameraY).
	 */
	public static int screenX;
	public static int screenY;
	/**
	 * World units, 256 per tile, the same scale as unit posX/posY.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Pixel scroll of the view; runFrame eases it toward targetOffsetX/Y.
	 */
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int targetOffsetX;
	public static int targetOffsetY;
	/**
	 * Cursor tile; each coordinate is the world cursor rounded to the nearest tile, (world + 128)
	 * >> 8.
	 */
	public static int cursorX;
	public static int cursorY;
	/**
	 * Cursor in world units; scrollMap moves it by fractions of a tile.
	 */
	public static int worldCursorX;
	public static int worldCursorY;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * mapWidth / 2, the entrance column; cells below the map in this column read as type 1 and
	 * accept placement.
	 */
	public static int centerColumn;
	/**
	 * Set as follows: 1 by selectBuildingType and command 13, 3 by selectBuildKind, 4 by
	 * beginNewZone and 5 after its first confirm, 6 by selectUnitAt, 7 by beginMove, 8 by
	 * beginPlaceUnit, 9 by beginPath, 10 by enterPreview and 11 by pickNearestUnit. In mode 0 the
	 * cursor shows building info.
	 */
	public static int mode;
	/**
	 * The mode seen by the last runFrame pass; a difference fires the events for leaving a mode
	 * and a refreshView.
	 */
	public static int previousMode;
	/**
	 * Bits set by refreshView and passed to SoftKeyBar by updateCursorIcon; zero means command 9
	 * refuses the action at the cursor and shows hintId instead.
	 */
	public static int selectionFlags;
	/**
	 * The building kind, tile type or unit kind that the current mode places; which of these it is
	 * depends on mode.
	 */
	public static int selectedKind;
	/**
	 * Its meaning depends on mode: in mode 4 an offset from the cursor, in mode 5 the fixed
	 * corner, in modes 1 and 7 the cell the item came from, in mode 9 the last cell of the path;
	 * -1 means none.
	 */
	public static int anchorX;
	public static int anchorY;
	/**
	 * Set by loadKindStats from buildingStats entry 4; it is shared, so every loadKindStats call
	 * replaces it.
	 */
	public static int allowedMask;
	/**
	 * The buildProgress that setBuildingAt gives a paired-kind building: 51200 for a new purchase,
	 * or the value saved when command 13 picked one up.
	 */
	public static int defaultProgress;
	/**
	 * Label drawn over the building at the cursor in mode 0; set by refreshView.
	 */
	public static String hoverText;
	/**
	 * Frames since the game began, 512 per day. runFrame and startLevel read 0 as a new or
	 * finished game.
	 */
	public static int frameCounter;
	public static int funds;
	/**
	 * Change in funds since the previous tickEconomy call.
	 */
	public static int fundsChange;
	public static int fundsPrevious;
	public static int visitorHappiness;
	public static int levelIndex;
	/**
	 * Frames left before a reached goal ends the level; 0 while no goal has been reached.
	 */
	public static int victoryTimer;
	/**
	 * 64 bits tested by isFlagSet and isLocked; set from LayoutTables masks when a level starts.
	 */
	public static long flags;
	public static Territory selectedZone;
	/**
	 * Price of the rectangle in modes 4 and 5 (20 per cell), or of the last painted tile in mode
	 * 3.
	 */
	public static int pendingCost;
	/**
	 * Holds 1 on each cell of the path planned by planPath; null while no plan is shown.
	 */
	public static byte[][] pathMask;
	/**
	 * Text id that command 9 shows when the action is refused; refreshView resets it to 185 before
	 * its checks may change it.
	 */
	public static int hintId;
	public static int mapStyle;
	public static int extraValue;
	public static boolean fastForward;
	/**
	 * Extra simulation passes still owed in the current runFrame call.
	 */
	public static int extraFrames;
	/**
	 * Time of the last cursor move; the view starts easing back 200 ms after it.
	 */
	public static long lastScrollTime;
	/**
	 * Ranges 0..8; each scrollMap step adds one while a direction is held, and handleKeyScroll
	 * resets it.
	 */
	public static int scrollSpeed;

	/**
	 * saveState writes levelIndex as the first byte, so this returns the level of a saved campaign
	 * game, or Settings.level when no such record exists.
	 */
	public static final int readCompletedLevel() {
		byte[] data;
		if ((data = GraphicsUtil.loadRecord("game_comp")) != null) {
			return data[0];
		}
		return Settings.level;
	}

	/**
	 * Leaves tileGrid and the map size alone, since loadLevel and loadState set those. Units get a
	 * fresh 300-slot array and zones an empty one.
	 */
	public static final void resetState() {
		mapStyle = -1;
		extraFrames = 0;
		fastForward = false;
		Banner.clear();
		exitRequested = false;
		flags = 0L;
		visitorHappiness = 0;
		needsRefresh = true;
		rating = 0;
		visitorCount = 0;
		frameCounter = 0;
		fundsChange = 0;
		funds = 20000;
		fundsPrevious = funds;
		victoryTimer = 0;
		animalsCreated = 0;
		mode = 0;
		units = new Unit[300];
		zones = new Territory[0];
		selectedUnit = null;
		focusUnit = null;
		selectedZone = null;
		buildingCounts = new int[33];
	}

	/**
	 * A new grid is all zero: type 0 with no building, so every cell starts as non-wall.
	 */
	public static final void allocateMap(int width, int height) {
		mapWidth = width;
		mapHeight = height;
		tileGrid = new byte[width][height];
		centerColumn = width / 2;
	}

	/**
	 * Writes raw 1 (type 1, no building) to cells (from..to, fixed), both ends included, replacing
	 * any building code there.
	 */
	public static final void fillColumnSpan(int from, int to, int fixed) {
		for (int i = from; i <= to; ++i) {
			tileGrid[i][fixed] = 1;
		}
	}

	/**
	 * Same as fillColumnSpan, but along y: cells (fixed, from..to).
	 */
	public static final void fillRowSpan(int from, int to, int fixed) {
		for (int i = from; i <= to; ++i) {
			tileGrid[fixed][i] = 1;
		}
	}

	/**
	 * Writes raw 5 over the inclusive rectangle; type 5 counts as both wall and passage, so
	 * buildZones turns each such rectangle into a zone.
	 */
	public static final void fillRectTiles(int x1, int x2, int y1, int y2) {
		for (int x = x1; x <= x2; ++x) {
			for (int y = y1; y <= y2; ++y) {
				tileGrid[x][y] = 5;
			}
		}
	}

	public static final void loadLevel() {
		// Campaign levels take their starting funds from LevelData; free play (-1) keeps the 20000
		// set by resetState.
		if (levelIndex >= 0) {
			int goal = LevelData.startFunds[levelIndex];
			TitleBar.shownFunds = goal;
			funds = goal;
			fundsPrevious = goal;
		}
		// Each layout runs in a fixed order: rectangles first so that buildZones can find them,
		// then buildings, because kinds 27 and up look up their zone, and the path cells last.
		if (levelIndex == 0) {
			allocateMap(21, 25);
			fillRectTiles(5, 15, 5, 15);
			buildZones();
			GameWorld.setBuildingAt(2, 3, 26);
			GameWorld.setBuildingAt(2, 8, 25);
			GameWorld.setBuildingAt(2, 11, 20);
			GameWorld.setBuildingAt(2, 13, 26);
			GameWorld.setBuildingAt(3, 18, 26);
			GameWorld.setBuildingAt(4, 7, 26);
			GameWorld.setBuildingAt(4, 11, 25);
			GameWorld.setBuildingAt(5, 2, 25);
			GameWorld.setBuildingAt(5, 16, 26);
			GameWorld.setBuildingAt(6, 19, 22);
			GameWorld.setBuildingAt(6, 22, 26);
			GameWorld.setBuildingAt(9, 2, 25);
			GameWorld.setBuildingAt(9, 4, 31);
			GameWorld.setBuildingAt(9, 20, 25);
			GameWorld.setBuildingAt(11, 18, 26);
			GameWorld.setBuildingAt(13, 22, 25);
			GameWorld.setBuildingAt(14, 4, 25);
			GameWorld.setBuildingAt(14, 19, 23);
			GameWorld.setBuildingAt(15, 2, 25);
			GameWorld.setBuildingAt(15, 16, 26);
			GameWorld.setBuildingAt(16, 8, 25);
			GameWorld.setBuildingAt(16, 14, 25);
			GameWorld.setBuildingAt(16, 19, 25);
			GameWorld.setBuildingAt(18, 6, 25);
			GameWorld.setBuildingAt(18, 11, 21);
			GameWorld.setBuildingAt(18, 13, 26);
			GameWorld.setBuildingAt(18, 17, 25);
			fillRowSpan(3, 17, 3);
			fillColumnSpan(4, 17, 3);
			fillColumnSpan(4, 17, 17);
			fillRowSpan(18, 21, 5);
			fillColumnSpan(6, 15, 21);
			fillRowSpan(18, 20, 15);
			fillRowSpan(4, 16, 17);
			Unit unit;
			(unit = GameWorld.createUnit(0)).setName(TextResources.getString(110));
			// World units are 256 per tile, so (3328, 1792) is tile (13, 7).
			unit.setPosition(3328, 1792);
			unit.idleTicks = 5120;
			return;
		}
		if (levelIndex == 1) {
			allocateMap(30, 20);
			buildZones();
			GameWorld.setBuildingAt(1, 3, 26);
			GameWorld.setBuildingAt(1, 7, 25);
			GameWorld.setBuildingAt(1, 10, 26);
			GameWorld.setBuildingAt(3, 13, 25);
			GameWorld.setBuildingAt(4, 16, 26);
			GameWorld.setBuildingAt(5, 3, 25);
			GameWorld.setBuildingAt(6, 11, 25);
			GameWorld.setBuildingAt(7, 1, 26);
			GameWorld.setBuildingAt(8, 17, 25);
			GameWorld.setBuildingAt(9, 14, 26);
			GameWorld.setBuildingAt(11, 3, 25);
			GameWorld.setBuildingAt(11, 13, 25);
			GameWorld.setBuildingAt(14, 7, 25);
			GameWorld.setBuildingAt(14, 13, 21);
			GameWorld.setBuildingAt(14, 14, 23);
			GameWorld.setBuildingAt(14, 16, 25);
			GameWorld.setBuildingAt(16, 4, 20);
			GameWorld.setBuildingAt(16, 11, 26);
			GameWorld.setBuildingAt(16, 17, 22);
			GameWorld.setBuildingAt(20, 4, 26);
			GameWorld.setBuildingAt(21, 17, 26);
			GameWorld.setBuildingAt(22, 4, 25);
			GameWorld.setBuildingAt(23, 15, 25);
			GameWorld.setBuildingAt(24, 1, 26);
			GameWorld.setBuildingAt(26, 4, 25);
			GameWorld.setBuildingAt(26, 11, 25);
			GameWorld.setBuildingAt(28, 8, 26);
			GameWorld.setBuildingAt(28, 16, 26);
			fillColumnSpan(2, 15, 2);
			fillRowSpan(3, 12, 2);
			fillColumnSpan(3, 5, 12);
			fillRowSpan(13, 16, 5);
			fillColumnSpan(6, 10, 16);
			fillColumnSpan(10, 15, 12);
			fillRowSpan(13, 15, 10);
			fillRowSpan(3, 11, 15);
			fillRowSpan(13, 16, 15);
			fillColumnSpan(16, 21, 5);
			fillColumnSpan(16, 27, 16);
			fillColumnSpan(21, 27, 2);
			fillRowSpan(3, 4, 21);
			fillRowSpan(3, 15, 27);
			return;
		}
		if (levelIndex == 2) {
			allocateMap(23, 20);
			fillRectTiles(4, 18, 4, 11);
			buildZones();
			GameWorld.setBuildingAt(1, 2, 26);
			GameWorld.setBuildingAt(1, 5, 25);
			GameWorld.setBuildingAt(1, 10, 26);
			GameWorld.setBuildingAt(1, 14, 25);
			GameWorld.setBuildingAt(3, 8, 25);
			GameWorld.setBuildingAt(5, 3, 25);
			GameWorld.setBuildingAt(5, 17, 25);
			GameWorld.setBuildingAt(6, 15, 26);
			GameWorld.setBuildingAt(7, 1, 26);
			GameWorld.setBuildingAt(9, 14, 20);
			GameWorld.setBuildingAt(10, 3, 31);
			GameWorld.setBuildingAt(10, 14, 23);
			GameWorld.setBuildingAt(12, 3, 25);
			GameWorld.setBuildingAt(12, 17, 22);
			GameWorld.setBuildingAt(13, 14, 21);
			GameWorld.setBuildingAt(14, 1, 26);
			GameWorld.setBuildingAt(15, 17, 26);
			GameWorld.setBuildingAt(16, 15, 25);
			GameWorld.setBuildingAt(19, 1, 25);
			GameWorld.setBuildingAt(19, 4, 26);
			GameWorld.setBuildingAt(19, 13, 26);
			GameWorld.setBuildingAt(20, 17, 26);
			GameWorld.setBuildingAt(21, 7, 25);
			GameWorld.setBuildingAt(21, 11, 26);
			fillColumnSpan(2, 20, 2);
			fillRowSpan(3, 16, 2);
			fillColumnSpan(3, 7, 16);
			fillColumnSpan(7, 15, 13);
			fillRowSpan(14, 15, 7);
			fillRowSpan(14, 16, 11);
			fillRowSpan(14, 16, 15);
			fillColumnSpan(16, 20, 16);
			fillRowSpan(3, 15, 20);
			Unit unit;
			(unit = GameWorld.createUnit(3)).setName(TextResources.getString(111));
			// (4096, 2560) is tile (16, 10).
			unit.setPosition(4096, 2560);
			return;
		}
		if (levelIndex == 3) {
			allocateMap(23, 33);
			fillRectTiles(9, 18, 19, 26);
			fillRectTiles(4, 14, 4, 15);
			// buildZones scans x first, so zones[0] is the rectangle at x 4..14 and zones[1] the
			// one at x 9..18; the zone settings after the units rely on this.
			buildZones();
			GameWorld.setBuildingAt(1, 5, 26);
			GameWorld.setBuildingAt(1, 14, 26);
			GameWorld.setBuildingAt(3, 8, 32);
			GameWorld.setBuildingAt(3, 10, 25);
			GameWorld.setBuildingAt(4, 3, 25);
			GameWorld.setBuildingAt(4, 18, 25);
			GameWorld.setBuildingAt(6, 18, 21);
			GameWorld.setBuildingAt(6, 21, 26);
			GameWorld.setBuildingAt(6, 27, 25);
			GameWorld.setBuildingAt(7, 1, 26);
			GameWorld.setBuildingAt(8, 25, 25);
			GameWorld.setBuildingAt(8, 28, 20);
			GameWorld.setBuildingAt(10, 18, 26);
			GameWorld.setBuildingAt(11, 28, 23);
			GameWorld.setBuildingAt(12, 3, 25);
			GameWorld.setBuildingAt(12, 16, 26);
			GameWorld.setBuildingAt(12, 30, 22);
			GameWorld.setBuildingAt(15, 1, 26);
			GameWorld.setBuildingAt(15, 8, 26);
			GameWorld.setBuildingAt(15, 16, 20);
			GameWorld.setBuildingAt(15, 29, 21);
			GameWorld.setBuildingAt(16, 27, 25);
			GameWorld.setBuildingAt(17, 6, 25);
			GameWorld.setBuildingAt(17, 12, 25);
			GameWorld.setBuildingAt(18, 16, 26);
			GameWorld.setBuildingAt(19, 24, 31);
			GameWorld.setBuildingAt(19, 25, 25);
			GameWorld.setBuildingAt(20, 29, 26);
			GameWorld.setBuildingAt(21, 21, 25);
			fillRowSpan(2, 17, 2);
			fillColumnSpan(3, 16, 2);
			fillColumnSpan(3, 20, 17);
			fillRowSpan(18, 29, 7);
			fillColumnSpan(8, 13, 29);
			fillColumnSpan(13, 20, 28);
			fillRowSpan(3, 16, 16);
			fillRowSpan(18, 27, 20);
			Unit unit;
			(unit = GameWorld.createUnit(4)).dirt = 4608;
			// The four units stand on tiles (8, 12), (9, 13), (4, 8) and (15, 25).
			unit.setPosition(2048, 3072);
			Unit unit2;
			(unit2 = GameWorld.createUnit(4)).dirt = 4608;
			unit2.setPosition(2304, 3328);
			Unit unit3;
			(unit3 = GameWorld.createUnit(4)).dirt = 4608;
			unit3.setPosition(1024, 2048);
			Unit unit4;
			(unit4 = GameWorld.createUnit(2)).dirt = 4608;
			unit4.setPosition(3840, 6400);
			GameWorld.zones[0].pressure = 51200;
			GameWorld.zones[0].buildProgress = 513;
			GameWorld.zones[1].pressure = 51200;
			GameWorld.zones[1].buildProgress = 513;
			return;
		}
		if (levelIndex == 4) {
			allocateMap(19, 25);
			fillRectTiles(2, 10, 2, 17);
			buildZones();
			GameWorld.setBuildingAt(2, 20, 26);
			GameWorld.setBuildingAt(5, 18, 25);
			GameWorld.setBuildingAt(8, 21, 23);
			GameWorld.setBuildingAt(10, 20, 20);
			GameWorld.setBuildingAt(10, 22, 25);
			GameWorld.setBuildingAt(11, 3, 26);
			GameWorld.setBuildingAt(11, 15, 26);
			GameWorld.setBuildingAt(13, 6, 25);
			GameWorld.setBuildingAt(13, 9, 26);
			GameWorld.setBuildingAt(13, 13, 25);
			GameWorld.setBuildingAt(13, 20, 21);
			GameWorld.setBuildingAt(13, 22, 25);
			GameWorld.setBuildingAt(15, 12, 25);
			GameWorld.setBuildingAt(15, 16, 22);
			GameWorld.setBuildingAt(15, 19, 26);
			GameWorld.setBuildingAt(17, 16, 26);
			GameWorld.setBuildingAt(17, 22, 25);
			fillColumnSpan(2, 12, 19);
			fillColumnSpan(9, 16, 21);
			fillRowSpan(2, 18, 12);
			fillColumnSpan(13, 16, 11);
			fillRowSpan(12, 20, 16);
			return;
		}
		if (levelIndex == 5) {
			allocateMap(34, 22);
			fillRectTiles(21, 29, 5, 13);
			fillRectTiles(4, 15, 10, 16);
			buildZones();
			// Tiles (24, 8) and (7, 10).
			GameWorld.createUnit(3).setPosition(6144, 2048);
			GameWorld.createUnit(3).setPosition(1792, 2560);
			return;
		}
		// Any other index, free play included, gets an empty 64 × 64 map with no zones.
		GameWorld.allocateMap(64, 64);
	}

	/**
	 * Deleting the record first means startLevel finds nothing to load and builds the level anew.
	 */
	public static final void restartLevel() {
		if (levelIndex < 0) {
			GraphicsUtil.deleteRecord("game_free");
		}
		else {
			GraphicsUtil.deleteRecord("game_comp");
		}
		GameWorld.startLevel(levelIndex);
	}

	public static final boolean startLevel(int level) {
		levelIndex = (byte)level;
		GameWorld.resetState();
		Engine.reset();
		// loadState returns false only when the stored game belongs to another level. It has then
		// set levelIndex to that level, which stays in place if the player declines to replace the
		// game.
		if (!GameWorld.loadState(GraphicsUtil.loadRecord(GameWorld.saveKey()))) {
			if (!Dialog2.confirm(TextResources.getString(165), TextResources.getString(166))) {
				return false;
			}
			levelIndex = (byte)level;
		}
		// frameCounter is still 0 when nothing was loaded, when the stored game was for another
		// level, or when reading failed, because loadState's catch zeroes it. A restored game has
		// a non-zero count and skips the rebuild.
		if (frameCounter == 0) {
			GameWorld.resetState();
			GameWorld.loadLevel();
			// open the entrance area at the bottom centre of the map
			for (int i = 0; i < 3; ++i) {
				// Row i spans centerColumn - i .. centerColumn + i at y = mapHeight - 3 + i, so
				// the rows are 1, 3 and 5 cells wide toward the bottom edge; setTileType keeps any
				// building bits.
				for (int j = -i; j <= i; ++j) {
					GameWorld.setTileType(centerColumn + j, mapHeight - 3 + i, 1);
				}
			}
			// Campaign flags come from bitMasks; for free play, loadState applies bitMasksAlt
			// instead.
			if (level >= 0) {
				GameWorld.clearAllFlags();
				GameWorld.setFlags(LayoutTables.bitMasks[level]);
			}
			// Called with null, it recomputes each zone and places the camera for the new map.
			GameWorld.loadState(null);
			return true;
		}
		return true;
	}

	/**
	 * Only the low six bits of bit matter, because Java masks shift counts for long values.
	 */
	public static final boolean isFlagSet(int bit) {
		if ((flags & 1L << bit) != 0L) {
			return true;
		}
		return false;
	}

	public static final void clearFlag(int bit) {
		// -1L ^ mask is the complement of the mask, so only that bit is cleared.
		flags &= -1L ^ 1L << bit;
	}

	public static final boolean isLocked(int bit) {
		return GameWorld.isFlagSet(bit);
	}

	public static final void clearAllFlags() {
		for (int i = 0; i < 64; ++i) {
			GameWorld.clearFlag(i);
		}
	}

	public static final void setFlags(long mask) {
		flags |= mask;
	}

	/**
	 * Only -1 uses the free-play record; every other level index shares game_comp.
	 */
	public static final String saveKey() {
		if (levelIndex == -1) {
			return "game_free";
		}
		return "game_comp";
	}

	/**
	 * Reads the layout that saveState writes, field for field, so any change to one side must be
	 * mirrored in the other. Returns false only on a level mismatch. A read failure is caught and
	 * reported as true with frameCounter 0, which startLevel treats as nothing loaded.
	 */
	public static final boolean loadState(byte[] data) {
		try {
			if (data != null) {
				DataInputStream stream;
				byte savedLevel;
				// saveState writes the level with write(), so -1 is stored as 0xFF; readByte gives
				// it back as -1 for the comparison.
				if ((savedLevel = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte()) != levelIndex) {
					levelIndex = savedLevel;
					return false;
				}
				// The sizes were written as single bytes, so they read back as 0..255.
				mapWidth = stream.read();
				mapHeight = stream.read();
				EventTrigger.stage = stream.readInt();
				EventTrigger.mask = stream.readInt();
				frameCounter = stream.readInt();
				funds = TitleBar.shownFunds = stream.readInt();
				fundsChange = stream.readInt();
				fundsPrevious = stream.readInt();
				rating = stream.readInt();
				int savedActions = stream.readInt();
				visitorHappiness = stream.readInt();
				mapStyle = stream.read();
				extraValue = stream.readInt();
				flags = stream.readLong();
				// Each column tileGrid[i] was written as mapHeight raw bytes.
				tileGrid = new byte[mapWidth][mapHeight];
				for (int i = 0; i < tileGrid.length; ++i) {
					stream.readFully(tileGrid[i]);
				}
				// The zone count is a single unsigned byte.
				zones = new Territory[stream.read()];
				for (int i = 0; i < zones.length; ++i) {
					Territory zone = new Territory();
					zones[i] = zone;
					zone.minX = stream.read();
					zone.maxX = stream.read();
					zone.minY = stream.read();
					zone.maxY = stream.read();
					zone.pressure = stream.readInt();
					zone.buildProgress = stream.readInt();
					zone.kind = stream.read();
					zone.freeSlot = stream.read();
					stream.readFully(zone.slots);
					zone.spare = stream.readInt();
					zone.focusId = stream.readInt();
					zone.swimState = stream.readInt();
				}
				int slot;
				// Unit records follow until the byte 255 that saveState writes after the last one.
				while ((slot = stream.read()) != 255) {
					Unit unit;
					(unit = GameWorld.createUnit(slot)).slot = stream.read();
					// createUnit gave the unit a fresh slot number; the saved number replaces it.
					unit.posX = stream.readInt();
					unit.posY = stream.readInt();
					unit.action = stream.readInt();
					unit.actionIndex = stream.readInt();
					unit.spriteId = stream.readInt();
					unit.flipped = stream.readInt();
					unit.parity = (byte)stream.read();
					unit.dirt = stream.readInt();
					unit.progress = stream.readInt();
					unit.charge = stream.readInt();
					unit.rating = stream.readInt();
					unit.idleTicks = stream.readInt();
					unit.timeA = stream.readInt();
					unit.timeB = stream.readInt();
					unit.trouble = stream.readInt();
					unit.bonusTimer = stream.readInt();
					unit.routeIndex = stream.readInt();
					unit.actionType = stream.readByte();
					int labelLength;
					// A length of 0 means the unit had no slots array.
					if ((labelLength = stream.read()) > 0) {
						unit.slots = new byte[labelLength];
						stream.readFully(unit.slots);
					}
					unit.setName(stream.readUTF());
					unit.setPosition(unit.posX, unit.posY);
					if (unit.zone == null) {
						unit.setPosition(unit.posX, unit.posY);
					}
				}
				for (int i = 0; i < zones.length; ++i) {
					zones[i].recompute();
				}
				// Assigned only after units and zones are rebuilt, so the saved value is what
				// remains even if those steps change animalsCreated.
				animalsCreated = savedActions;
				stream.close();
			}
			else {
				for (int i = 0; i < zones.length; ++i) {
					zones[i].recompute();
				}
			}
			// Both paths reset the view: the cursor goes to row mapHeight - 3 of the centre
			// column, and the camera is aimed 20 tiles (5120 world units) further along y.
			targetOffsetY = 0;
			targetOffsetX = 0;
			viewOffsetY = 0;
			viewOffsetX = 0;
			centerColumn = mapWidth / 2;
			cursorX = centerColumn;
			cursorY = mapHeight - 3;
			worldCursorX = cursorX << 8;
			worldCursorY = cursorY << 8;
			cameraX = worldCursorX;
			cameraY = worldCursorY + 5120;
			GameWorld.updateCamera();
			// updateCamera ran with zero offsets, so adding screenX - centerX shifts that camera
			// point to the centre of the canvas.
			viewOffsetX += screenX - canvas.centerX;
			viewOffsetY += screenY - canvas.centerY;
			// The counts are rebuilt from the grid rather than saved; each building's kind indexes
			// buildingCounts at kind - 20.
			buildingCounts = new int[33];
			for (int i = 0; i < mapWidth; ++i) {
				for (int j = 0; j < mapHeight; ++j) {
					int code;
					if ((code = GameWorld.getBuildingKind(i, j)) != 0) {
						buildingCounts[code - 20]++;
					}
				}
			}
			// Free play replaces the flags with the bitMasksAlt row for the highest level reached,
			// when the table has such a row.
			if (levelIndex < 0) {
				GameWorld.clearAllFlags();
				if (Settings.level < LayoutTables.bitMasksAlt.length) {
					GameWorld.setFlags(LayoutTables.bitMasksAlt[Settings.level]);
				}
			}
			GameWorld.refreshView();
			return true;
		}
		catch (Throwable ignored) {
			frameCounter = 0;
		}
		return true;
	}

	/**
	 * Writes the layout that loadState reads, in the same order, under saveKey(); any error drops
	 * the save without notice.
	 */
	public static final void saveState() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(stream)).write(levelIndex);
			// write() keeps only the low 8 bits, so the sizes must stay under 256, and levelIndex
			// -1 is stored as 0xFF.
			out.write(mapWidth);
			out.write(mapHeight);
			out.writeInt(EventTrigger.stage);
			out.writeInt(EventTrigger.mask);
			out.writeInt(frameCounter);
			out.writeInt(funds);
			out.writeInt(fundsChange);
			out.writeInt(fundsPrevious);
			out.writeInt(rating);
			out.writeInt(animalsCreated);
			out.writeInt(visitorHappiness);
			out.write(mapStyle);
			out.writeInt(extraValue);
			out.writeLong(flags);
			// Each column is written as mapHeight bytes with no length prefix; loadState relies on
			// the sizes written above.
			for (int i = 0; i < tileGrid.length; ++i) {
				out.write(tileGrid[i]);
			}
			out.write(zones.length);
			for (int i = 0; i < zones.length; ++i) {
				Territory zone = zones[i];
				out.write(zone.minX);
				out.write(zone.maxX);
				out.write(zone.minY);
				out.write(zone.maxY);
				out.writeInt(zone.pressure);
				out.writeInt(zone.buildProgress);
				out.write(zone.kind);
				out.write(zone.freeSlot);
				out.write(zone.slots);
				out.writeInt(zone.spare);
				out.writeInt(zone.focusId);
				out.writeInt(zone.swimState);
			}
			// Kind-8 units are not saved, so they are missing after a reload.
			for (int i = 0; i < 300; ++i) {
				Unit unit;
				if ((unit = units[i]) != null && unit.kind != 8) {
					out.write(unit.kind);
					out.write(unit.slot);
					out.writeInt(unit.posX);
					out.writeInt(unit.posY);
					out.writeInt(unit.action);
					out.writeInt(unit.actionIndex);
					out.writeInt(unit.spriteId);
					out.writeInt(unit.flipped);
					out.write(unit.parity);
					out.writeInt(unit.dirt);
					out.writeInt(unit.progress);
					out.writeInt(unit.charge);
					out.writeInt(unit.rating);
					out.writeInt(unit.idleTicks);
					out.writeInt(unit.timeA);
					out.writeInt(unit.timeB);
					out.writeInt(unit.trouble);
					out.writeInt(unit.bonusTimer);
					out.writeInt(unit.routeIndex);
					out.write(unit.actionType);
					// A one-byte length comes before the slots array; 0 stands for null.
					if (unit.slots != null) {
						out.write(unit.slots.length);
						out.write(unit.slots);
					}
					else {
						out.write(0);
					}
					out.writeUTF(unit.getName());
				}
			}
			// The end marker that loadState stops at.
			out.write(255);
			byte[] bs = stream.toByteArray();
			stream.close();
			GraphicsUtil.saveRecord(GameWorld.saveKey(), bs);
			return;
		}
		catch (Throwable ignored) {
			return;
		}
	}

	/**
	 * Finds each block of wall cells not yet covered by a zone and turns it into a zone, scanning
	 * x and then y. A new zone's extent is measured along its first row and first column only, so
	 * the blocks are expected to be rectangles. Example: a type-5 rectangle over 5..15 × 5..15 is
	 * first met at (5, 5); the row scan stops at x 16 and the column scan at y 16, giving 5..15 ×
	 * 5..15 with centre (10, 10).
	 */
	public static final void buildZones() {
		for (int x = 0; x < mapWidth; ++x) {
			for (int y = 0; y < mapHeight; ++y) {
				if (GameWorld.isWall(x, y)) {
					int k;
					for (k = 0; k < zones.length; ++k) {
						Territory zone = zones[k];
						if (GraphicsUtil.inRange(x, zone.minX, zone.maxX) && GraphicsUtil.inRange(y, zone.minY, zone.maxY)) {
							// Inside a known zone, jump to its bottom row so that the rest of this
							// column of the zone is skipped.
							y = zone.maxY;
							break;
						}
					}
					if (k == zones.length) {
						Territory[] grown;
						Territory zone;
						(zone = new Territory()).minX = x;
						zone.minY = y;
						int e;
						// isWall is false off the map, so these scans stop at the border.
						for (e = x + 1; GameWorld.isWall(e, y); ++e) {}
						zone.maxX = e - 1;
						while (GameWorld.isWall(x, y)) {
							++y;
						}
						zone.maxY = y - 1;
						zone.centerX = (zone.minX + zone.maxX) / 2;
						zone.centerY = (zone.minY + zone.maxY) / 2;
						// Zones live in a plain array that grows by one element for each new zone.
						grown = new Territory[zones.length + 1];
						System.arraycopy(zones, 0, grown, 0, zones.length);
						grown[zones.length] = zone;
						zone.recompute();
						zones = grown;
					}
				}
			}
		}
	}

	/**
	 * Types 2..7 count as wall (bit 1 or bit 2 set); types 0 and 1 do not, and neither do off-map
	 * cells.
	 */
	public static final boolean isWall(int x, int y) {
		try {
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				if ((tileGrid[x][y] & 6) != 0) {
					return true;
				}
				return false;
			}
		}
		catch (Throwable ignored) {}
		return false;
	}

	public static final void setTileType(int x, int y, int type) {
		try {
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				// -8 keeps bits 3..7, the building code, and replaces the type; type is expected
				// in 0..7.
				tileGrid[x][y] = (byte)(tileGrid[x][y] & -8 | type);
				return;
			}
		}
		catch (Throwable ignored) {}
	}

	public static final int getTileType(int x, int y) {
		// Off the map the result is 7, except in the entrance column below the map, which gives 1.
		if (x == centerColumn && y >= mapHeight) {
			return 1;
		}
		try {
			int type;
			int d;
			// While painting in mode 3, the cursor cell reports the type being painted so the
			// preview shows it. For passage types 5 and 6 on a wall cell, an existing 5 or 6 wins;
			// otherwise the type of the first passage among the four GraphicsUtil.direction
			// neighbours is used, and failing that selectedKind. On a non-wall cell the real type
			// is returned.
			if (mode == 3 && x == cursorX && y == cursorY) {
				if (selectedKind != 6 && selectedKind != 5) {
					return selectedKind;
				}
				if (GameWorld.isWall(x, y)) {
					if ((type = tileGrid[x][y] & 7) == 6 || type == 5) {
						return type;
					}
					for (d = 0; d < 4; ++d) {
						int nx = x + GraphicsUtil.direction(d);
						int ny = y + GraphicsUtil.direction(d + 1);
						if (!GameWorld.isPassage(nx, ny)) continue;
						return GameWorld.getTileType(nx, ny);
					}
					return selectedKind;
				}
			}
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				return tileGrid[x][y] & 7;
			}
		}
		catch (Throwable ignored) {}
		return 7;
	}

	/**
	 * LevelData.kindInfo holds 9 entries per unit kind. Entry 4 is a bitmask of allowed tile types; a
	 * mask of 0x60 would allow types 5 and 6. Off-map cells in the entrance column are always
	 * allowed.
	 */
	public static final boolean canPlace(int x, int y, int kind) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			if ((LevelData.kindInfo[kind * 9 + 4] & 1 << (tileGrid[x][y] & 7)) != 0) {
				return true;
			}
			return false;
		}
		if (x == centerColumn && y >= mapHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Types 5 and 6 are passages, and both are also walls. This goes through getTileType, so the
	 * mode-3 preview counts.
	 */
	public static final boolean isPassage(int x, int y) {
		int type;
		if ((type = GameWorld.getTileType(x, y)) != 6 && type != 5) {
			return false;
		}
		return true;
	}

	/**
	 * Depth in 16-pixel steps by which render lowers the cell: 1 for type 6, 2 for type 5, 0
	 * otherwise.
	 */
	public static final int getTileBonus(int x, int y) {
		int type;
		if ((type = GameWorld.getTileType(x, y)) == 6) {
			return 1;
		}
		if (type == 5) {
			return 2;
		}
		return 0;
	}

	/**
	 * render draws these kinds with a small random shake.
	 */
	public static final boolean isTowerKind(int kind) {
		switch (kind) {
		case 30:
		case 31:
		case 32: {
			return true;
		}
		}
		return false;
	}

	/**
	 * A non-zero result marks a paired kind: 27 and 30 give 1, 28 and 31 give 2, 29 and 32 give 4.
	 * The bit is stored in zone.kind, and repairBuilding maps it to codes 11, 12 and 13.
	 */
	public static final int kindCategoryBit(int kind) {
		switch (kind) {
		case 27:
		case 30: {
			return 1;
		}
		case 28:
		case 31: {
			return 2;
		}
		case 29:
		case 32: {
			return 4;
		}
		}
		return 0;
	}

	/**
	 * When the selected kind is a paired kind and the zone under the cursor already holds one
	 * (buildProgress > 0), asks to sell that one first. The refund is half its price, scaled by
	 * that zone's progress percent, but never below a tenth of that half: a price of 1000 at
	 * 40% gives max(50, 200) = 200. Returns false only when the player declines.
	 */
	public static final boolean upgradeSelected() {
		Territory zone;
		if (GameWorld.kindCategoryBit(selectedKind) > 0 && (zone = GameWorld.getZoneAt(cursorX, cursorY)).buildProgress > 0) {
			int code;
			int cost;
			int bonus = Math.max((cost = GameWorld.getUnitStat(code = GameWorld.getBuildingKind(zone.coords[18], zone.coords[19]), 2) / 2) / 10, cost * zone.getProgressLevel() / 100);
			TextResources.appendMessage(TextResources.getString(GameWorld.getUnitStat(code, 3)));
			TextResources.appendCode(bonus);
			if (Dialog2.confirm(TextResources.getString(173), TextResources.getText(174))) {
				GameWorld.funds += bonus;
				GameWorld.setBuildingAt(zone.coords[18], zone.coords[19], 0);
				zone.buildProgress = 0;
				return true;
			}
			return false;
		}
		return true;
	}

	public static final void setBuildingAt(int x, int y, int kind) {
		try {
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				// kind > 0 places a building and kind 0 removes one; both update buildingCounts.
				// Kinds 27 and up also change the zone that getZoneAt finds for the cell.
				if (kind > 0) {
					if (kind >= 27) {
						Territory zone = GameWorld.getZoneAt(x, y);
						int mask;
						// A paired kind records its cell in coords[18] and coords[19], takes
						// buildProgress from defaultProgress and raises Settings flag 13.
						if (GameWorld.kindCategoryBit(kind) > 0) {
							Settings.setFlag(13);
							zone.buildProgress = defaultProgress;
							zone.coords[18] = (byte)x;
							zone.coords[19] = (byte)y;
							zone.kind = GameWorld.kindCategoryBit(kind);
						}
						else if (GameWorld.isWall(x, y)) {
							// Kinds 38..46 are counted in zone.counts[17..25]. Every other kind
							// adds status 169 to units whose kind bit is in stat 5. Before that,
							// kinds 47 and up clear the marked flag, and the remaining kinds
							// record their position in each coords pair whose stageInfo row names them.
							// handleCommand 13 undoes each of these steps.
							if (kind < 38 || kind > 46) {
								if (kind >= 47) {
									for (int i = 0; i < zone.units.length; ++i) {
										zone.units[i].facilitiesChecked = false;
									}
								}
								else {
									for (int i = 0; i < 9; ++i) {
										if (kind != LevelData.stageInfo[13 * i + 3]) continue;
										zone.coords[i * 2] = (byte)x;
										zone.coords[i * 2 + 1] = (byte)y;
									}
								}
								mask = GameWorld.getUnitStat(kind, 5);
								for (int i = 0; i < zone.units.length; ++i) {
									if ((1 << zone.units[i].kind & mask) == 0) continue;
									zone.units[i].addStatus(169);
								}
							}
							else {
								zone.counts[kind - 38 + 17]++;
								zone.recalcShares();
							}
						}
					}
					// The encoding depends on the cell: a wall cell stores kind - 32, any other
					// cell kind - 19. Example: kind 25 on a type-1 cell stores code 6, the byte (6
					// << 3) | 1 = 49, and getBuildingKind reads back 6 + 19 = 25.
					buildingCounts[kind - 20]++;
					kind = (tileGrid[x][y] & 6) != 0 ? kind - 32 : kind - 19;
				}
				else {
					int old;
					// & 31 cuts off the sign extension of a negative byte, so codes 16..31 decode
					// correctly too.
					if ((old = tileGrid[x][y] >> 3 & 31) != 0) {
						old = (tileGrid[x][y] & 6) != 0 ? old + 32 : old + 19;
						buildingCounts[old - 20]--;
					}
				}
				// Keeps the type bits; kind now holds the code, or 0 when removing.
				tileGrid[x][y] = (byte)(tileGrid[x][y] & 7 | kind << 3);
				return;
			}
		}
		catch (Throwable ignored) {}
	}

	/**
	 * Inverse of the encoding in setBuildingAt: code + 32 on wall cells, code + 19 elsewhere, and
	 * 0 for an empty or off-map cell.
	 */
	public static final int getBuildingKind(int x, int y) {
		try {
			int code;
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && (code = tileGrid[x][y] >> 3 & 31) != 0) {
				if ((tileGrid[x][y] & 6) != 0) {
					return code + 33 - 1;
				}
				return code + 20 - 1;
			}
		}
		catch (Throwable ignored) {}
		return 0;
	}

	/**
	 * Puts a new unit in the first empty slot, which is the end of the packed array, and gives it
	 * the smallest slot number no other unit holds, counting from 1 for kinds up to 6 and from 35
	 * for the others. With numbers 1, 2 and 4 taken, a kind-3 unit gets 3. Returns null when all
	 * 300 slots are used. The new unit is not reordered here.
	 */
	public static final Unit createUnit(int kind) {
		for (int i = 0; i < 300; ++i) {
			if (units[i] != null) continue;
			Unit unit = new Unit(kind);
			units[i] = unit;
			int side = kind <= 6 ? 1 : 35;
			// find the first number not used by another unit
			while (true) {
				int k;
				for (k = 0; k < 300 && (units[k] == null || units[k].slot != side); ++k) {}
				if (k == 300) {
					unit.slot = side;
					return unit;
				}
				++side;
			}
		}
		return null;
	}

	/**
	 * One insertion-sort step: floatUnit moves the unit toward the front while the unit before it
	 * orders after it. Only if the unit did not move and reposition is set does sinkUnit move it
	 * toward the back.
	 */
	public static final void reorderUnit(Unit unit, boolean reposition) {
		for (int i = 0; i < 300; ++i) {
			if (units[i] != unit) continue;
			GameWorld.floatUnit(i);
			if (reposition && units[i] == unit) {
				GameWorld.sinkUnit(i);
			}
			return;
		}
	}

	/**
	 * Swaps forward while the next unit compares as -1 against this one, stopping at the end of
	 * the array or at the first null.
	 */
	public static final void sinkUnit(int index) {
		int i = index + 1;
		while (true) {
			if (i >= 300) return;
			if (units[i] == null) return;
			if (units[i].compareOrder(units[index]) != -1) break;
			Unit tmp = units[i];
			units[i] = units[index];
			units[index] = tmp;
			index = i;
			++i;
		}
	}

	/**
	 * Swaps backward while the previous unit compares as 1; it assumes every earlier slot is
	 * filled, which the packed array guarantees.
	 */
	public static final void floatUnit(int index) {
		if (units[index] != null) {
			for (int i = index - 1; i >= 0; --i) {
				if (units[i].compareOrder(units[index]) != 1) {
					return;
				}
				Unit tmp = units[i];
				units[i] = units[index];
				units[index] = tmp;
				index = i;
			}
			return;
		}
	}

	public static final void render(Graphics graphics) {
		// graphics may be null: command 17 calls render(null) between ByteBuffer.reset and
		// ByteBuffer.toByteArray, and the direct fill and text calls below check for null. Nothing
		// is drawn while PhotoStore.photoData is set.
		if (PhotoStore.photoData != null) {
			return;
		}
		int gateFlag = 0;
		// Engine.getMargin narrows the 240-pixel-wide map area on both sides.
		int left = 0 + Engine.getMargin();
		int right = 240 - Engine.getMargin();
		int isoX = left + viewOffsetX;
		int isoY = 9 + viewOffsetY;
		// Inverse of updateCamera: world x = 8·sx + 16·sy and world y = 16·sy - 8·sx, with the low
		// 8 bits cleared to land on a whole tile. startX/startY give that tile's screen position
		// and baseCol/baseRow its coordinates.
		int px = ~0xff & (isoX << 3) + (isoY << 4);
		int py = ~0xff & (isoY << 4) - (isoX << 3);
		int startX = (px - py >> 4) - viewOffsetX;
		int startY = (px + py >> 5) - viewOffsetY;
		int baseCol = px >> 8;
		int baseRow = py >> 8;
		// unitIdx and unitIdx2 are declared once for all layers, so each layer's unit walk
		// continues from where the previous layer's walk stopped.
		int unitIdx = 0;
		int unitIdx2 = 0;
		int hoverX = 0;
		int hoverY = 0;
		if (graphics != null) {
			graphics.setColor(6128795);
			graphics.fillRect(left, 41, right - left, 250);
		}
		// layers are drawn from 3 down to 0: cursor shadow, raised sides, floor, walls and objects
		for (int j = 3; j >= 0; --j) {
			if (j != 3) {
				int rowY = startY;
				int rowIdx = 0;
				while (true) {
					// Screen row rowIdx (8 pixels each) holds the tiles with tileX + tileY =
					// baseCol + baseRow + rowIdx, and odd rows start half a tile (16 px) to the
					// left. Rows 0, 1 and 2 start at (baseCol, baseRow), (baseCol, baseRow + 1)
					// and (baseCol + 1, baseRow + 1).
					int rowX = startX - (rowIdx & 1) * 32 / 2;
					int tileX = baseCol + (rowIdx >> 1);
					int tileY = baseRow + (rowIdx + 1 >> 1);
					// Layers 0 and 1 skip the first three rows.
					if (j >= 2 || rowIdx > 2) {
						while (true) {
							if (j == 0) {
								// Edge frames go where the wall state differs from the neighbour
								// at y - 1 or at x - 1.
								if (GameWorld.isWall(tileX, tileY) != GameWorld.isWall(tileX, tileY - 1)) {
									SpriteTable.drawFrame(graphics, 68, rowX, rowY);
								}
								if (GameWorld.isWall(tileX, tileY) != GameWorld.isWall(tileX - 1, tileY)) {
									SpriteTable.drawFrame(graphics, 67, rowX, rowY);
								}
								// Border frames run along x = 0 and x = mapWidth, and along y = 0
								// and y = mapHeight except at the entrance cell.
								if ((tileX == 0 || tileX == mapWidth) && tileY >= 0 && tileY < mapHeight) {
									SpriteTable.drawFrame(graphics, 72, rowX, rowY);
								}
								if ((tileY == mapHeight || tileY == 0) && tileX >= 0 && tileX < mapWidth && (tileY != mapHeight || tileX != centerColumn)) {
									SpriteTable.drawFrame(graphics, 73, rowX, rowY);
									// gateFlag is set at the cell left of the entrance and cleared
									// at the cell right of it, which lies on a later row. If the
									// walk ends between the two, the flag stays 1 and frame 75 is
									// drawn after the layers.
									if (tileY == mapHeight) {
										if (tileX == centerColumn - 1) {
											SpriteTable.drawFrame(graphics, 74, rowX, rowY);
											gateFlag = 1;
										}
										if (tileX == centerColumn + 1) {
											SpriteTable.drawFrame(graphics, 75, rowX, rowY);
											gateFlag = 0;
										}
									}
								}
								int code;
								// Codes below 38 are drawn here on the floor; 38 and up belong to
								// sunken cells and are drawn in layer 2.
								if ((code = GameWorld.getBuildingKind(tileX, tileY)) != 0 && code < 38) {
									// Kinds 30..32 are offset by randomInt(2) - 1 on each axis
									// while no overlay is shown.
									if (GameWorld.isTowerKind(code) && !canvas.hasOverlay()) {
										SpriteTable.drawFrame(graphics, code, rowX + (canvas.randomInt(2) - 1), rowY + (canvas.randomInt(2) - 1));
									}
									else if (code != 36 && code != 35 && code != 34) {
										SpriteTable.drawFrame(graphics, code, rowX, rowY);
									}
									else {
										// LayoutTables.codes holds (y offset, frame) pairs, and
										// frameCounter picks one in turn. If codes had 8 entries,
										// frameCounter 10 would give pair 10 % 4 = 2, at index 4.
										int codeIdx = 2 * (frameCounter % (LayoutTables.codes.length / 2));
										byte yOffset = LayoutTables.codes[codeIdx];
										SpriteTable.drawFrame(graphics, LayoutTables.codes[codeIdx + 1], rowX, rowY);
										// Kind 36 takes its y offset from LayoutTables.table
										// instead when a unit of its zone is in action 68 with
										// actionType 7.
										if (code == 36) {
											Territory zone = GameWorld.getZoneAt(tileX, tileY);
											for (int k2 = 0; k2 < zone.units.length; ++k2) {
												Unit unit;
												if ((unit = zone.units[k2]).action != 68 || unit.actionType != 7) continue;
												yOffset = LayoutTables.table[(unit.actionIndex - 2) / 3];
												break;
											}
										}
										SpriteTable.drawFrame(graphics, code, rowX, rowY + yOffset);
									}
									// Remember where to put the hover label; it is drawn last,
									// above everything else.
									if (hoverText != null && tileX == cursorX && tileY == cursorY) {
										hoverX = rowX + 0;
										hoverY = rowY + 5;
									}
									// Two bars for the paired building at the cursor in mode 0:
									// 100 minus the pressure level, then the progress level, both
									// taken from selectedZone, which refreshView set to this
									// cell's zone.
									if (mode == 0 && GameWorld.kindCategoryBit(code) > 0 && graphics != null && tileX == cursorX && tileY == cursorY) {
										int barX = rowX - 16;
										int barY = rowY - 29;
										GraphicsUtil.drawBar(graphics, barX, barY, 32, 2, 100 - selectedZone.getPressureLevel());
										GraphicsUtil.drawBar(graphics, barX, barY + 5, 32, 2, selectedZone.getProgressLevel());
									}
								}
								Unit unit;
								// Walks the ordered units in step with the tiles: units on earlier
								// diagonals are passed over, units on this cell are drawn, and the
								// walk stops at the first unit that comes later. Units with
								// flipped 1 are left for layer 2, and the unit carried in mode 7
								// is drawn as the cursor ghost instead.
								while (unitIdx < 300 && (unit = units[unitIdx]) != null) {
									if (unit.flipped == 1) {
										++unitIdx;
										continue;
									}
									if (mode == 7 && unit == selectedUnit) {
										++unitIdx;
										continue;
									}
									if (unit.tileX == tileX && unit.tileY == tileY) {
										unit.draw(graphics);
										++unitIdx;
										// A unit in action 13 on a kind-35 cell gets frame 33
										// drawn over it.
										if (unit.action == 13 && GameWorld.getBuildingKind(tileX, tileY) == 35) {
											SpriteTable.drawFrame(graphics, 33, rowX, rowY);
										}
										continue;
									}
									if (unit.tileX + unit.tileY < tileX + tileY) {
										++unitIdx;
										continue;
									}
									if (unit.tileX + unit.tileY != tileX + tileY || unit.tileX >= tileX) {
										break;
									}
									++unitIdx;
								}
								Unit unit2;
								// A second walk in the same order draws the overlays of units
								// whose flipped is non-zero.
								while (unitIdx2 < 300 && (unit2 = units[unitIdx2]) != null) {
									if (unit2.tileX == tileX && unit2.tileY == tileY) {
										++unitIdx2;
										if (unit2.flipped != 0) {
											unit2.drawOverlay(graphics);
										}
										continue;
									}
									if (unit2.tileX + unit2.tileY < tileX + tileY) {
										++unitIdx2;
										continue;
									}
									if (unit2.tileX + unit2.tileY != tileX + tileY || unit2.tileX >= tileX) {
										break;
									}
									++unitIdx2;
								}
							}
							else if (j == 1) {
								// The floor frame is 59 + the tile type, for cells that are not
								// passages; passages get their sides in layer 2.
								if (!GameWorld.isPassage(tileX, tileY)) {
									SpriteTable.drawFrame(graphics, GameWorld.getTileType(tileX, tileY) + 59, rowX, rowY);
									// Cells on the planned path are marked with 77 when the cursor
									// itself lies on the path and 80 when it does not; a plan left
									// over after the anchor was cleared is dropped here.
									if (mode == 9 && pathMask != null && tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight && pathMask[tileX][tileY] != 0) {
										if (anchorX < 0) {
											pathMask = null;
										}
										else if (pathMask[cursorX][cursorY] == 0) {
											SpriteTable.drawFrame(graphics, 80, rowX, rowY);
										}
										else {
											SpriteTable.drawFrame(graphics, 77, rowX, rowY);
										}
									}
								}
								// Mode 4 spans cursor .. cursor + anchor, since anchor is an
								// offset there; mode 5 spans cursor .. anchor, since anchor is
								// absolute there. 77 marks an allowed rectangle and 80 a refused
								// one.
								if (mode == 4) {
									if (GraphicsUtil.inRange(tileX, cursorX, cursorX + anchorX) && GraphicsUtil.inRange(tileY, cursorY, cursorY + anchorY)) {
										if (selectionFlags != 0) {
											SpriteTable.drawFrame(graphics, 77, rowX, rowY);
										}
										else {
											SpriteTable.drawFrame(graphics, 80, rowX, rowY);
										}
									}
								}
								else if (mode == 5) {
									if (GraphicsUtil.inRange(tileX, cursorX, anchorX) && GraphicsUtil.inRange(tileY, cursorY, anchorY)) {
										if (selectionFlags != 0) {
											SpriteTable.drawFrame(graphics, 77, rowX, rowY);
										}
										else {
											SpriteTable.drawFrame(graphics, 80, rowX, rowY);
										}
									}
								}
								else if (tileX == cursorX && tileY == cursorY) {
									// Frame 82 marks a refused path or paint target and 78 the
									// ordinary cursor; preview mode 10 shows neither.
									if (mode == 9 && selectionFlags == 0) {
										SpriteTable.drawFrame(graphics, 82, rowX, rowY);
									}
									else if (mode == 3 && selectionFlags == 0) {
										SpriteTable.drawFrame(graphics, 82, rowX, rowY);
									}
									else if (mode != 10) {
										SpriteTable.drawFrame(graphics, 78, rowX, rowY);
									}
								}
							}
							else if (j == 2) {
								int slotCount;
								// Sunken cells: one side frame is drawn per 16 px of depth where
								// the neighbour at y - 1 or x - 1 is not a passage, with a
								// one-pixel line where the diagonal neighbour is a passage.
								if ((slotCount = GameWorld.getTileBonus(tileX, tileY)) != 0) {
									if (!GameWorld.isPassage(tileX, tileY - 1)) {
										for (int k2 = 1; k2 <= slotCount; ++k2) {
											SpriteTable.drawFrame(graphics, 71, rowX, rowY + k2 * 16);
										}
										if (graphics != null && GameWorld.isPassage(tileX - 1, tileY - 1)) {
											GraphicsUtil.resetClip(graphics);
											graphics.setColor(81257);
											graphics.fillRect(rowX + 1, rowY - 8, 1, slotCount * 16);
										}
									}
									if (!GameWorld.isPassage(tileX - 1, tileY)) {
										for (int k2 = 1; k2 <= slotCount; ++k2) {
											SpriteTable.drawFrame(graphics, 70, rowX, rowY + k2 * 16);
										}
										if (graphics != null && GameWorld.isPassage(tileX - 1, tileY - 1)) {
											GraphicsUtil.resetClip(graphics);
											graphics.setColor(76102);
											graphics.fillRect(rowX, rowY - 8, 1, slotCount * 16);
										}
									}
									// Cursor markers, frame 84 + depth - 1, at three points of the
									// sunken cell; another copy is drawn from the cell at (cursorX
									// + 1, cursorY + 1).
									if (mode != 10 && tileX == cursorX && tileY == cursorY) {
										SpriteTable.drawFrame(graphics, 84 + slotCount - 1, rowX, rowY);
										SpriteTable.drawFrame(graphics, 84 + slotCount - 1, rowX + 30 - 1, rowY);
										SpriteTable.drawFrame(graphics, 84 + slotCount - 1, rowX + 15, rowY - 8 - 1);
									}
									int code;
									// Buildings with code 38 and up sit on the sunken floor, 16 px
									// lower per depth step; lower codes on such a cell get frame
									// 69 at that depth.
									if ((code = GameWorld.getBuildingKind(tileX, tileY)) >= 38) {
										SpriteTable.drawFrame(graphics, code, rowX, rowY + 16 * slotCount);
										if (hoverText != null && tileX == cursorX && tileY == cursorY) {
											hoverX = rowX + 0;
											hoverY = rowY + 16 * slotCount + 5;
										}
									}
									else if (code != 0) {
										SpriteTable.drawFrame(graphics, 69, rowX, rowY + 16 * slotCount);
									}
									if (mode != 10 && tileX == cursorX + 1 && tileY == cursorY + 1 && GameWorld.isPassage(cursorX, cursorY)) {
										SpriteTable.drawFrame(graphics, 84 + slotCount - 1, rowX + 15 - 1, rowY - 8);
									}
								}
								Unit unit;
								// Units whose flipped is non-zero are drawn while the walk visits
								// the cell to their right (unit.tileX == tileX - 1), after that
								// cell's sunken sides; the walk stops at the first unit with
								// flipped 0.
								while (unitIdx < 300 && ((unit = units[unitIdx]) != null && unit.flipped != 0)) {
									if (mode == 7 && unit == selectedUnit) {
										++unitIdx;
										continue;
									}
									if (unit.tileX == tileX - 1 && unit.tileY == tileY) {
										unit.draw(graphics);
										if (slotCount != 0) {
											SpriteTable.drawFrame(graphics, 69, screenX, screenY + 16 * slotCount);
										}
										++unitIdx;
										continue;
									}
									if (unit.tileX + unit.tileY < tileX + tileY - 1) {
										++unitIdx;
										continue;
									}
									if (unit.tileX + unit.tileY != tileX + tileY - 1 || unit.tileX >= tileX) break;
									++unitIdx;
								}
							}
							// A row stops past x 224 and the map past y 299, the edges of the
							// drawn area.
							if (rowX >= 224) break;
							rowX += 32;
							++tileX;
							--tileY;
						}
					}
					if (rowY >= 299) break;
					rowY += 8;
					++rowIdx;
				}
			}
			else {
				int k;
				// Layer 3 draws the cursor's shadow, frame 83, at the cursor's projected position,
				// lowered by its depth.
				if (mode != 10 && (k = GameWorld.getTileBonus(cursorX, cursorY)) != 0) {
					SpriteTable.drawFrame(graphics, 83, (cursorX - cursorY << 4) - viewOffsetX, (cursorX + cursorY << 3) - viewOffsetY + 16 * k);
				}
			}
		}
		// Frame 75 at the projected cell right of the entrance, for the case described at
		// gateFlag.
		if (gateFlag != 0) {
			cameraX = centerColumn + 1 << 8;
			cameraY = mapHeight << 8;
			GameWorld.updateCamera();
			SpriteTable.drawFrame(graphics, 75, screenX, screenY);
		}
		if (mode == 10) {
			if (graphics != null) {
				GraphicsUtil.drawBackground(graphics);
			}
		}
		else {
			// Point the camera at the cursor so that screenX/screenY give its screen position for
			// the ghosts and markers below.
			cameraX = worldCursorX;
			cameraY = worldCursorY;
			GameWorld.updateCamera();
			if (mode == 7) {
				// Ghost of the unit being moved (mode 7) or placed (mode 8): kindInfo entry 1 is
				// its frame, drawn in the allowed style when canPlace accepts the cell.
				SpriteTable.drawCachedFrame(graphics, LevelData.kindInfo[selectedUnit.kind * 9 + 1], screenX, screenY, GameWorld.canPlace(cursorX, cursorY, selectedUnit.kind) ? 1 : 0);
				SpriteTable.drawFrame(graphics, 159, screenX, screenY);
			}
			else if (mode == 8) {
				SpriteTable.drawCachedFrame(graphics, LevelData.kindInfo[selectedKind * 9 + 1], screenX, screenY, GameWorld.canPlace(cursorX, cursorY, selectedKind) ? 1 : 0);
				SpriteTable.drawFrame(graphics, 159, screenX, screenY);
			}
			else if (mode == 1) {
				// Mode 1 draws the building ghost by its kind; a non-zero selectionFlags selects
				// the allowed style.
				SpriteTable.drawCachedFrame(graphics, selectedKind, screenX, screenY, selectionFlags != 0 ? 1 : 0);
				SpriteTable.drawFrame(graphics, 159, screenX, screenY);
			}
			else if (mode == 0 && GameWorld.getBuildingKind(cursorX, cursorY) != 0) {
				SpriteTable.drawFrame(graphics, 159, screenX, screenY);
			}
			else if (mode == 11) {
				if (focusUnit != null) {
					focusUnit.drawStats(graphics);
				}
			}
			else if (mode == 6) {
				if (graphics != null && !Engine.infoVisible) {
					GraphicsUtil.resetClip(graphics);
					int labelY = canvas.screenHeight - 14 - 29 - 5;
					graphics.setColor(0xFFFFFF);
					GameFont.bodyFont.drawText(graphics, selectedUnit.getName(), canvas.centerX, labelY, 33);
				}
			}
			else {
				SpriteTable.drawFrame(graphics, 160, screenX, screenY);
				if (graphics != null && mode == 5) {
					GraphicsUtil.resetClip(graphics);
					GraphicsUtil.drawIconText(graphics, pendingCost, screenX + 3, screenY - 3 - GameFont.bodyFont.getLineHeight(), -1);
				}
			}
			if (hoverText != null && hoverX != 0 && mode == 0 && graphics != null) {
				GraphicsUtil.resetClip(graphics);
				graphics.setColor(0xFFFFFF);
				GameFont.bodyFont.drawText(graphics, hoverText, hoverX, hoverY, 17);
			}
		}
		// Cover the margins and the strip below y 291 so that nothing drawn outside the map area
		// stays visible.
		if (graphics != null) {
			GraphicsUtil.resetClip(graphics);
			graphics.setColor(81257);
			if (left != 0) {
				graphics.fillRect(0, 41, left, 265);
				graphics.fillRect(240 - left, 41, left, 265);
			}
			graphics.fillRect(left, 291, right - left, 15);
		}
	}

	/**
	 * Projects world (cameraX, cameraY) onto the screen: x moves 16 px per tile of (x - y), and y
	 * moves 8 px per tile of (x + y). Camera (4096, 1024) with zero offsets gives screenX 3072 >>
	 * 4 = 192 and screenY 5120 >> 5 = 160.
	 */
	public static final void updateCamera() {
		screenX = (cameraX - cameraY >> 4) - viewOffsetX;
		screenY = (cameraX + cameraY >> 5) - viewOffsetY;
	}

	/**
	 * Daily cost: the count of each kind times entry 6 of its buildingStats row. Three buildings
	 * of a kind whose entry 6 is 10 add 30.
	 */
	public static final int computeUpkeep() {
		int total = 0;
		int i = 0;
		while (i < 33) {
			total += buildingCounts[i] * LevelData.buildingStats[i * 7 + 6];
			++i;
		}
		return total;
	}

	public static final void tickEconomy() {
		// Runs once per 512-frame day from runFrame; the sound plays on every fifth day.
		if ((frameCounter >> 9) % 5 == 4) {
			Sounds.requestSound(97);
		}
		funds -= GameWorld.computeUpkeep();
		fundsChange = funds - fundsPrevious;
		fundsPrevious = funds;
		// Going below zero in a campaign ends the game: frameCounter 0 makes runFrame delete the
		// save and return to the menu.
		if (funds < 0 && levelIndex >= 0) {
			frameCounter = 0;
			Dialog2.showSilently(ItemMenu.levelLabel(levelIndex), TextResources.getString(215));
		}
		// 186880 is 365 days of 512 frames, so award 6 comes at the end of day 365.
		if (frameCounter == 186880) {
			GameWorld.grantAward(6);
		}
	}

	public static final void checkLevelGoals() {
		String s2;
		int i;
		int n2;
		// While a reached goal waits out its delay, no goals are checked. At zero the level ends
		// through frameCounter 0, in the same way as in tickEconomy.
		if (victoryTimer > 0) {
			--victoryTimer;
			if (victoryTimer == 0) {
				frameCounter = 0;
				String s1 = ItemMenu.levelLabel(levelIndex);
				// Levels below 9 get text 213, and the last level gets 214.
				if (levelIndex < 9) {
					s2 = TextResources.getString(213);
					int firstNew;
					// name the first unit type that the next level unlocks
					if (levelIndex < LayoutTables.bitMasksAlt.length - 1 && levelIndex == Settings.level && (firstNew = GraphicsUtil.lowestSetBit((int)(LayoutTables.bitMasksAlt[levelIndex] & (-1L ^ LayoutTables.bitMasksAlt[levelIndex + 1])))) >= 0) {
						// firstNew is the lowest bit set in this level's mask but clear in the
						// next level's: masks 0b1110 and 0b1100 leave 0b0010, so kind 1 is named.
						TextResources.appendMessage(TextResources.getString(LevelData.kindInfo[firstNew * 9 + 3]));
						s2 = new StringBuffer(String.valueOf(s2)).append('\n').append(TextResources.getText(217)).toString();
					}
				}
				else {
					s2 = TextResources.getString(214);
				}
				Dialog2.showTimed(s1, s2, 1, 96);
				// Only the first completion raises Settings.level; finishing level 9 for the first
				// time also grants award 3.
				if (Settings.level <= levelIndex) {
					Settings.level = levelIndex + 1;
					if (levelIndex == 9) {
						GameWorld.grantAward(3);
					}
					Settings.save();
				}
			}
			return;
		}
		// Goals by level. Any exception, for example from an empty zone or zone list, simply ends
		// this check until the next frame.
		try {
			// Level 0: the first unit of zone 0 reaches rating 97.
			if (levelIndex == 0) {
				if (GameWorld.zones[0].units[0].rating >= 97) {
					victoryTimer = 50;
				}
				return;
			}
			if (levelIndex == 1) {
				if (GameWorld.zones.length > 1) {
					// Bits 1 and 2 of i stand for unit kinds 1 and 2. Each zone clears at most one
					// bit per check, so the level ends when two different zones each hold a unit
					// of one of those kinds rated 96 or more.
					i = 6;
					for (int i2 = 0; i2 < GameWorld.zones.length; ++i2) {
						for (n2 = 0; n2 < zones[i2].units.length; ++n2) {
							if (GameWorld.zones[i2].units[n2].rating >= 96 && (1 << GameWorld.zones[i2].units[n2].kind & i) != 0) {
								i &= -1 ^ 1 << GameWorld.zones[i2].units[n2].kind;
								break;
							}
						}
					}
					if (i == 0) {
						victoryTimer = 50;
					}
					return;
				}
				return;
			}
			// Level 2: any zone unit whose first nine slots hold at least three positive values.
			if (levelIndex == 2) {
				for (int i2 = 0; i2 < GameWorld.zones.length; ++i2) {
					for (n2 = 0; n2 < zones[i2].units.length; ++n2) {
						Unit unit;
						if ((unit = GameWorld.zones[i2].units[n2]).slots == null) continue;
						int count = 3;
						for (int k = 0; k < 9; ++k) {
							if (unit.slots[k] <= 0) continue;
							--count;
						}
						if (count > 0) continue;
						victoryTimer = 50;
						return;
					}
				}
			}
			// Level 3: the first four units met, zone by zone, must all be rated 92 or more. A
			// lower rating before the fourth ends the check, and fewer than four units never wins.
			if (levelIndex == 3) {
				i = 4;
				for (int i2 = 0; i2 < GameWorld.zones.length; ++i2) {
					for (n2 = 0; n2 < zones[i2].units.length; ++n2) {
						if (GameWorld.zones[i2].units[n2].rating < 92) {
							return;
						}
						if (--i != 0) continue;
						victoryTimer = 50;
						return;
					}
				}
				return;
			}
			// Income goals end the level on the next frame (victoryTimer 1) rather than after 50
			// frames.
			if (levelIndex == 4) {
				if (GameWorld.getIncome() >= 400) {
					victoryTimer = 1;
				}
				return;
			}
			if (levelIndex == 5) {
				if (GameWorld.getIncome() >= 700) {
					victoryTimer = 1;
				}
				return;
			}
			// Same scheme as level 1, with mask 48: kinds 4 and 5 each need a unit with a running
			// bonusTimer, in different zones.
			if (levelIndex == 6) {
				i = 48;
				for (int i2 = 0; i2 < GameWorld.zones.length; ++i2) {
					for (n2 = 0; n2 < zones[i2].units.length; ++n2) {
						if (GameWorld.zones[i2].units[n2].bonusTimer == 0 || (1 << GameWorld.zones[i2].units[n2].kind & i) == 0) continue;
						i &= -1 ^ 1 << GameWorld.zones[i2].units[n2].kind;
						break;
					}
				}
				if (i == 0) {
					victoryTimer = 50;
				}
				return;
			}
			// Level 7 needs three zones, 45000 funds and an income of 1200.
			if (levelIndex == 7) {
				if (GameWorld.zones.length >= 3 && funds >= 45000 && GameWorld.getIncome() >= 1200) {
					victoryTimer = 1;
				}
				return;
			}
			if (levelIndex == 8) {
				if (visitorHappiness >= 95 && funds >= 55000 && GameWorld.getIncome() >= 2000) {
					victoryTimer = 50;
				}
				return;
			}
			if (levelIndex == 9) {
				if (visitorHappiness >= 100 && GameWorld.getIncome() >= 3000) {
					victoryTimer = 50;
				}
				return;
			}
		}
		catch (Throwable ignored) {
			return;
		}
	}

	public static final void startFastForward() {
		fastForward = true;
	}

	public static final void stopFastForward() {
		fastForward = false;
		extraFrames = 0;
	}

	public static final void runFrame() {
		int style;
		// While fastForward is set outside mode 10, one call simulates six frames: the do-while
		// runs once and then again while extraFrames-- is positive (5, 4, 3, 2, 1).
		if (fastForward && mode != 10) {
			extraFrames = 5;
		}
		do {
			// An overlay freezes the game, and the whole call returns.
			if (canvas.hasOverlay()) {
				return;
			}
			// Leaving path mode fires event 8; leaving paint or building mode fires event 2.
			if (previousMode != mode) {
				if (previousMode == 9) {
					EventTrigger.checkEvent(8, 0);
				}
				if (previousMode == 3 || previousMode == 1) {
					EventTrigger.checkEvent(2, 0);
				}
				previousMode = mode;
				GameWorld.refreshView();
			}
			++frameCounter;
			// Schedule by frame count: a random message at 20 mod 200, the rating at 1 mod 66 and
			// the economy every 512 frames.
			if (frameCounter % 200 == 20) {
				GameWorld.showRandomMessage();
			}
			if (frameCounter % 66 == 1) {
				GameWorld.updateRating();
			}
			if ((frameCounter & 0x1FF) == 0) {
				GameWorld.tickEconomy();
			}
			// Free play holds funds at 20000; only campaign levels check goals.
			if (levelIndex == -1) {
				funds = 20000;
			}
			else {
				GameWorld.checkLevelGoals();
			}
			// frameCounter becomes 0 here when tickEconomy or checkLevelGoals ended the game
			// during this pass; the save is deleted so that the game cannot be resumed.
			if (frameCounter == 0 || exitRequested) {
				GraphicsUtil.deleteRecord(GameWorld.saveKey());
				canvas.selectItem(50);
				ItemMenu.selectByOrdinal(Settings.level);
				return;
			}
			cameraX = worldCursorX;
			cameraY = worldCursorY;
			GameWorld.updateCamera();
			// With no direction key held and 200 ms since the last cursor move, or in mode 10, the
			// view eases until the cursor sits at (120, 166). Each pass moves half the remaining
			// gap and snaps once half rounds to 0: from 0 toward 7 the offset goes 3, 5, 6, 7.
			if (System.currentTimeMillis() - lastScrollTime > 200L && (canvas.actionMask & 0xF) == 0 || mode == 10) {
				targetOffsetX = viewOffsetX + (screenX - 120);
				targetOffsetY = viewOffsetY + (screenY - 166);
				if (viewOffsetX != targetOffsetX) {
					int step;
					viewOffsetX = (step = (targetOffsetX - viewOffsetX) / 2) != 0 ? viewOffsetX + step : targetOffsetX;
				}
				if (viewOffsetY != targetOffsetY) {
					int step;
					viewOffsetY = (step = (targetOffsetY - viewOffsetY) / 2) != 0 ? viewOffsetY + step : targetOffsetY;
				}
			}
			else {
				// While keys are held, the view moves only as much as needed to keep the cursor
				// within x 32..208 and y 73..259.
				if (screenX < 32) {
					viewOffsetX += screenX - 32;
					targetOffsetX = viewOffsetX;
					GameWorld.updateCamera();
				}
				if (screenX > 208) {
					viewOffsetX += screenX - 208;
					targetOffsetX = viewOffsetX;
					GameWorld.updateCamera();
				}
				if (screenY < 73) {
					viewOffsetY += screenY - 73;
					targetOffsetY = viewOffsetY;
					GameWorld.updateCamera();
				}
				if (screenY > 259) {
					viewOffsetY += screenY - 259;
					targetOffsetY = viewOffsetY;
					GameWorld.updateCamera();
				}
			}
			for (int i = 0; i < zones.length; ++i) {
				zones[i].updateGrowth();
			}
			// Units update in array order up to the first null; the unit carried in mode 7 is
			// frozen.
			for (int i = 0; i < 300 && units[i] != null; ++i) {
				if (mode == 7 && units[i] == selectedUnit) continue;
				units[i].update();
			}
			if (mode == 11) {
				// With no unit to follow, take one standing on the entrance cell (centerColumn,
				// mapHeight - 1) whose action is not 2; if there is none, park the cursor on that
				// cell.
				if (focusUnit == null) {
					int i = 0;
					while (i < 300) {
						Unit unit;
						if ((unit = units[i]) == null || unit.tileY != mapHeight - 1 || unit.tileX != centerColumn || unit.action == 2) {
							++i;
							continue;
						}
						focusUnit = unit;
						break;
					}
					if (focusUnit == null) {
						cursorX = centerColumn;
						worldCursorX = cursorX << 8;
						cursorY = mapHeight - 1;
						worldCursorY = cursorY << 8;
					}
				}
				else if (focusUnit.tileY >= mapHeight) {
					// The followed unit has left the map past the bottom edge.
					focusUnit = null;
				}
				else {
					Unit target;
					// The cursor tracks the unit in world units and rounds to its tile.
					worldCursorX = (target = GameWorld.pickFollowTarget()).posX;
					cursorX = worldCursorX + 128 >> 8;
					worldCursorY = target.posY;
					cursorY = worldCursorY + 128 >> 8;
				}
			}
			// Mode 6 keeps the cursor on the selected unit and plays a sound when its (action,
			// actionIndex) matches a row of actionSounds, three entries per row.
			if (mode != 6) continue;
			worldCursorX = GameWorld.selectedUnit.posX;
			cursorX = worldCursorX + 128 >> 8;
			worldCursorY = GameWorld.selectedUnit.posY;
			cursorY = worldCursorY + 128 >> 8;
			for (style = 0; style < LevelData.actionSounds.length; style += 3) {
				if (selectedUnit.action != LevelData.actionSounds[style + 0] || selectedUnit.actionIndex != LevelData.actionSounds[style + 1]) continue;
				Sounds.requestSound(LevelData.actionSounds[style + 2] == 0 ? 99 : 99);
				break;
			}
		} while (extraFrames-- > 0);
		// Key scrolling runs once per call, only on screen state 2, with no menu or dialog open
		// and more than 300 ms after the last key event.
		if (Engine.screenState != 2 || ItemMenu2.isActive() || Dialog2.isVisible() || System.currentTimeMillis() - canvas.keyTime <= 300L) {
			return;
		}
		GameWorld.scrollMap();
	}

	public static final Unit pickFollowTarget() {
		if (selectedUnit == null) {
			return focusUnit;
		}
		// In mode 11, selectedUnit takes over once the focus unit's zone has swimState at 3 or more.
		if (mode == 11 && focusUnit.zone != null && focusUnit.zone.swimState >= 3) {
			return selectedUnit;
		}
		return focusUnit;
	}

	public static final void cancelAction() {
		// Leaving mode 1 while holding a building picked up by command 13 puts it back at anchor;
		// for a paired kind, setBuildingAt restores buildProgress from defaultProgress, which
		// command 13 saved.
		if (mode == 1 && anchorX >= 0) {
			GameWorld.setBuildingAt(anchorX, anchorY, selectedKind);
		}
		mode = 0;
		GameWorld.refreshView();
	}

	public static final void handleCommand(int command) {
		// Commands handled: 10 sell, 0 drop the anchor, 17 photo, 2 cancel, 13 pick up a building,
		// 9 confirm, 14 and 15 lay a path; 16 and 2 in mode 0 open menu item 126.
		if (command == 10) {
			GameWorld.resetUnitOrSell();
			return;
		}
		if (command == 0) {
			anchorX = -1;
			GameWorld.refreshView();
			return;
		}
		if (command == 17) {
			// At most ten photos. The map is drawn with graphics null after ByteBuffer.reset, and
			// what ByteBuffer holds afterwards is stored.
			if (PhotoStore.listPhotoIds().length >= 10) {
				Dialog2.showSilently(TextResources.getString(63), TextResources.getString(168));
				return;
			}
			Sounds.requestSound(100);
			ByteBuffer.reset();
			GameWorld.render(null);
			PhotoStore.storePhoto(ByteBuffer.toByteArray());
			return;
		}
		// Enters this block unless the command is 16 or 2 in mode 0; those two fall through to
		// menu item 126.
		if (command != 16 && command != 2 || mode != 0) {
			// Cancel fires the leave event for path mode, paint mode or an unanchored building,
			// drops any planned path and returns to mode 0.
			if (command == 2) {
				if (mode == 9) {
					EventTrigger.checkEvent(8, 0);
				}
				if (mode == 3) {
					EventTrigger.checkEvent(2, 59 + selectedKind);
				}
				if (mode == 1 && anchorX == -1) {
					EventTrigger.checkEvent(2, selectedKind);
				}
				pathMask = null;
				GameWorld.cancelAction();
				GameWorld.refreshView();
				return;
			}
			// Picks up the building under the cursor: it removes the building from the grid and
			// undoes what setBuildingAt did to its zone, then continues in mode 1 with the origin
			// in anchor. A cell with no building leaves selectedKind 0 and does nothing more.
			if (command == 13) {
				selectedKind = GameWorld.getBuildingKind(cursorX, cursorY);
				if (selectedKind != 0) {
					mode = 1;
					anchorX = cursorX;
					anchorY = cursorY;
					if (selectedKind >= 27) {
						Territory zone = GameWorld.getZoneAt(anchorX, anchorY);
						if (GameWorld.kindCategoryBit(selectedKind) > 0) {
							// The zone's progress is kept in defaultProgress so that placing or
							// cancelling restores it; coords[18] is set to -1.
							defaultProgress = zone.buildProgress;
							zone.buildProgress = 0;
							zone.coords[18] = -1;
						}
						else if (selectedKind < 38 || selectedKind > 46) {
							for (int i3 = 0; i3 < 9; ++i3) {
								if (selectedKind != LevelData.stageInfo[13 * i3 + 3]) continue;
								// Clearing the x entry is enough, because isInBuildingFootprint
								// and canBuildHere ignore pairs whose x is 0 or less.
								zone.coords[i3 * 2] = 0;
							}
							int mask = GameWorld.getUnitStat(selectedKind, 5);
							for (int i3 = 0; i3 < zone.units.length; ++i3) {
								if ((1 << zone.units[i3].kind & mask) == 0) continue;
								zone.units[i3].addStatus(168);
							}
						}
						else {
							zone.counts[selectedKind - 38 + 17]--;
							zone.recalcShares();
						}
					}
					GameWorld.setBuildingAt(cursorX, cursorY, 0);
					// allowedMask now holds this kind's allowed tile types for canBuildHere.
					GameWorld.loadKindStats(selectedKind);
					GameWorld.refreshView();
					return;
				}
			}
			else if (command != 14 && command != 15) {
				if (command == 9) {
					// A refused action only explains itself; hint 189 names the kind in its text.
					if (selectionFlags == 0) {
						if (189 == hintId) {
							TextResources.appendMessage(GameWorld.getNameOf(selectedKind));
						}
						Dialog2.showSilently(TextResources.getString(11), TextResources.getText(hintId));
						return;
					}
					if (mode == 8) {
						if (GameWorld.canPlace(cursorX, cursorY, selectedKind)) {
							// A new unit is refused when the zone under the cursor already has
							// four or more.
							if (GameWorld.getZoneAt(cursorX, cursorY).units.length >= 4) {
								TextResources.appendInt(4);
								Dialog2.showSilently(TextResources.getString(66), TextResources.getText(191));
								return;
							}
							short textId;
							// The suggested name is the kind's label plus animalsCreated + 1. The
							// mode ends even if the prompt is cancelled.
							String name = TextResources.getString((textId = LevelData.kindInfo[selectedKind * 9 + 3]) + 7);
							TextResources.appendMessage(TextResources.getString(textId));
							String input;
							if ((input = Dialog2.showPrompt(TextResources.getString(66), TextResources.getText(193), 16, new StringBuffer(String.valueOf(name)).append(" ").append(animalsCreated + 1).toString())) != null) {
								selectedUnit = GameWorld.createUnit(selectedKind);
								if (selectedUnit != null) {
									selectedUnit.setName(input);
									selectedUnit.parity = ItemMenu2.toggle;
									selectedUnit.charge = 10240;
									// The price is not checked here; beginPlaceUnit refused the mode
									// when kindInfo's price exceeded funds.
									funds -= selectedUnit.getMaxHealth();
									selectedUnit.setPosition(cursorX << 8, cursorY << 8);
									EventTrigger.checkEvent(1, selectedKind);
									if (GameWorld.isPassage(cursorX, cursorY)) {
										Sounds.requestSound(selectedUnit.canSpawn() ? 99 : 99);
									}
								}
							}
							needsRefresh = true;
							mode = 0;
						}
					}
					else if (mode == 7) {
						if (GameWorld.canPlace(cursorX, cursorY, selectedUnit.kind)) {
							// Confirming on the starting cell changes nothing but ends the move; a
							// different zone must hold fewer than four units.
							if (anchorX != cursorX || anchorY != cursorY) {
								Territory zone;
								if ((zone = GameWorld.getZoneAt(cursorX, cursorY)) != selectedUnit.zone && zone.units.length >= 4) {
									TextResources.appendInt(4);
									Dialog2.showSilently(TextResources.getString(74), TextResources.getText(191));
									return;
								}
								selectedUnit.action = 0;
								selectedUnit.route = null;
								selectedUnit.setPosition(cursorX << 8, cursorY << 8);
								needsRefresh = true;
							}
							if (GameWorld.isPassage(cursorX, cursorY)) {
								Sounds.requestSound(selectedUnit.canSpawn() ? 99 : 99);
							}
							mode = 0;
						}
					}
					else if (mode == 1) {
						// upgradeSelected may sell a paired building already in the zone, and
						// declining keeps mode 1. With an anchor this is a relocation at no
						// charge. Without one it is a purchase charged at buildingStats entry 2;
						// kinds 30..37 end the mode after one placement, and other kinds stay for
						// more.
						if (GameWorld.upgradeSelected()) {
							if (anchorX >= 0) {
								mode = 0;
							}
							else {
								int cost;
								if ((cost = GameWorld.getUnitStat(selectedKind, 2)) > funds) {
									Dialog2.showSilently(TextResources.getString(68), TextResources.getString(184));
									return;
								}
								funds -= cost;
								EventTrigger.checkEvent(1, selectedKind);
								if (30 <= selectedKind && selectedKind <= 37) {
									mode = 0;
								}
							}
							GameWorld.setBuildingAt(cursorX, cursorY, selectedKind);
							Sounds.requestSound(98);
						}
					}
					else if (mode == 3) {
						// Painting a cell with the type it already has costs nothing and does
						// nothing.
						if ((tileGrid[cursorX][cursorY] & 7) == selectedKind) {
							return;
						}
						pendingCost = GameWorld.getCost(selectedKind);
						if (funds < pendingCost) {
							Dialog2.showSilently(TextResources.getString(67), TextResources.getString(184));
							return;
						}
						EventTrigger.checkEvent(1, 59 + selectedKind);
						Settings.setFlag(15);
						funds -= pendingCost;
						Territory zone = GameWorld.getZoneAt(cursorX, cursorY);
						int kind = tileGrid[cursorX][cursorY] & 7;
						// Types 6 and 5 convert every passage cell of the zone to the chosen type
						// and set zone.owner to 1 or 2; switching from the other passage type also
						// ends the mode.
						if (selectedKind == 6 || selectedKind == 5) {
							Sounds.requestSound(99);
							if (kind != selectedKind && (kind == 6 || kind == 5)) {
								mode = 0;
								EventTrigger.checkEvent(2, 59 + selectedKind);
							}
							zone.owner = selectedKind == 6 ? 1 : 2;
							for (int a1 = zone.minX; a1 <= zone.maxX; ++a1) {
								for (int b1 = zone.minY; b1 <= zone.maxY; ++b1) {
									if (!GameWorld.isPassage(a1, b1)) continue;
									GameWorld.setTileType(a1, b1, selectedKind);
								}
							}
						}
						else {
							Sounds.requestSound(98);
						}
						// The cursor cell moves from the old type's count to the new type's count;
						// removeFromZone then drops any resident unit standing on the cell.
						zone.counts[kind]--;
						GameWorld.setTileType(cursorX, cursorY, selectedKind);
						zone.counts[selectedKind]++;
						GameWorld.removeFromZone();
						zone.recalcShares();
					}
					else if (mode == 4) {
						// The first confirm fixes one corner: the offset anchor becomes an
						// absolute cell, and moving the cursor now drags the other corner.
						mode = 5;
						anchorX += cursorX;
						anchorY += cursorY;
						GameWorld.refreshView();
					}
					else if (mode == 5 && selectionFlags != 0) {
						int minX = Math.min(cursorX, anchorX);
						int maxX = Math.max(cursorX, anchorX);
						int minY = Math.min(cursorY, anchorY);
						int maxY = Math.max(cursorY, anchorY);
						// Spans with a difference over 20 (wider than 21 cells) are refused,
						// matching updateAreaCost.
						if (maxY - minY > 20 || maxX - minX > 20) {
							Dialog2.showSilently(TextResources.getString(59), TextResources.getString(190));
							return;
						}
						if (funds < pendingCost) {
							Dialog2.showSilently(TextResources.getString(59), TextResources.getString(184));
							return;
						}
						mode = 0;
						funds -= GameWorld.pendingCost;
						// The new area is painted type 6 and added as a zone directly, not through
						// buildZones.
						for (int i2 = minX; i2 <= maxX; ++i2) {
							for (int j = minY; j <= maxY; ++j) {
								GameWorld.setTileType(i2, j, 6);
							}
						}
						Territory[] grown;
						Territory zone;
						(zone = new Territory()).minX = minX;
						zone.maxX = maxX;
						zone.minY = minY;
						zone.maxY = maxY;
						zone.centerX = (zone.minX + zone.maxX) / 2;
						zone.centerY = (zone.minY + zone.maxY) / 2;
						grown = new Territory[zones.length + 1];
						System.arraycopy(zones, 0, grown, 0, zones.length);
						grown[zones.length] = zone;
						zone.recompute();
						zones = grown;
						EventTrigger.checkEvent(3, 0);
						Sounds.requestSound(99);
						GameWorld.needsRefresh = true;
					}
					GameWorld.refreshView();
				}
			}
			else if (mode == 9) {
				// Commands 14 and 15 lay the planned path; they are refused when refreshView found
				// no target.
				if (selectionFlags == 0) {
					Dialog2.showSilently(TextResources.getString(anchorX >= 0 && selectedKind != 1 ? 17 : 16), TextResources.getString(186));
					return;
				}
				Settings.setFlag(20);
				if (anchorX >= 0) {
					for (int i2 = 0; i2 < mapWidth; ++i2) {
						for (int j = 0; j < mapHeight; ++j) {
							int code;
							// Only non-wall cells on the path are painted, and a cell with a
							// building only if that building's allowedMask accepts selectedKind.
							if (pathMask[i2][j] == 0 || GameWorld.isWall(i2, j)) continue;
							if ((code = GameWorld.getBuildingKind(i2, j)) != 0) {
								GameWorld.loadKindStats(code);
								if ((allowedMask & 1 << selectedKind) == 0) continue;
							}
							GameWorld.setTileType(i2, j, selectedKind);
						}
					}
					pathMask = null;
				}
				else if (!GameWorld.canPlaceHere()) {
					return;
				}
				// The cursor cell becomes the next anchor so that the path can continue from it;
				// otherwise the path starts over.
				if (GameWorld.canPlaceHere()) {
					GameWorld.setTileType(cursorX, cursorY, selectedKind);
					anchorX = cursorX;
					anchorY = cursorY;
				}
				else {
					anchorX = -1;
				}
				if (command == 14) {
					Sounds.requestSound(98);
				}
				GameWorld.refreshView();
				return;
			}
			return;
		}
		canvas.selectItem(126);
	}

	/**
	 * Prices the rectangle of modes 4 and 5 into pendingCost and sets selectionFlags to 512 when
	 * it may be built. Mode 5 also needs at least 3 cells each way, and a span over 20 only sets
	 * hint 190. The rectangle must stay one cell inside the map, hold no building, and have no
	 * wall cell inside it or in the ring around it. Example: corners (3, 4) and (7, 7) enclose 5 ×
	 * 4 cells and cost 400.
	 */
	public static final void updateAreaCost() {
		int minX;
		int maxX;
		int minY;
		int maxY;
		int i;
		int j;
		if (mode != 4 && mode != 5) {
			return;
		}
		pendingCost = 0;
		if (mode == 4) {
			minX = Math.min(cursorX, cursorX + anchorX);
			maxX = Math.max(cursorX, cursorX + anchorX);
			minY = Math.min(cursorY, cursorY + anchorY);
			maxY = Math.max(cursorY, cursorY + anchorY);
		}
		else {
			minX = Math.min(cursorX, anchorX);
			maxX = Math.max(cursorX, anchorX);
			minY = Math.min(cursorY, anchorY);
			if ((maxY = Math.max(cursorY, anchorY)) - minY < 2) {
				return;
			}
			if (maxX - minX < 2) {
				return;
			}
		}
		if (maxY - minY > 20 || maxX - minX > 20) {
			hintId = 190;
			return;
		}
		if (minX < 1) {
			return;
		}
		if (minY < 1) {
			return;
		}
		if (maxX > mapWidth - 1 - 1) {
			return;
		}
		if (maxY > mapHeight - 1 - 1) {
			return;
		}
		for (i = minX; i <= maxX; ++i) {
			for (j = minY; j <= maxY; ++j) {
				if (GameWorld.getBuildingKind(i, j) == 0) continue;
				return;
			}
		}
		// Checking the ring one cell outside keeps the new zone from touching an existing one.
		for (i = minX - 1; i <= maxX + 1; ++i) {
			for (j = minY - 1; j <= maxY + 1; ++j) {
				if (!GameWorld.isWall(i, j)) continue;
				return;
			}
		}
		pendingCost = 20 * (maxX - minX + 1) * (maxY - minY + 1);
		selectionFlags = 512;
	}

	/**
	 * An occupied cell accepts only a paired kind over another paired kind. For kinds with a stageInfo
	 * row, every cell in the row's footprint offsets must have an allowed type, and the zone may
	 * hold only one such building. No other footprint anchor may be within squared distance 8: an
	 * offset of (2, 1) is too close, (2, 2) is not. hintId records the reason shown on failure.
	 */
	public static final boolean canBuildHere() {
		// An occupied cell accepts only one paired kind replacing another.
		if (GameWorld.getBuildingKind(cursorX, cursorY) != 0) {
			if (GameWorld.kindCategoryBit(selectedKind) > 0 && GameWorld.kindCategoryBit(GameWorld.getBuildingKind(cursorX, cursorY)) > 0) {
				return true;
			}
			return false;
		}
		if (selectedKind == 37) {
			hintId = 188;
		}
		Territory zone;
		if (GameWorld.isWall(cursorX, cursorY) && (zone = GameWorld.getZoneAt(cursorX, cursorY)) != null) {
			int k;
			for (int i = 0; i < 9; ++i) {
				if (selectedKind != LevelData.stageInfo[13 * i + 3]) continue;
				// Footprint offsets come from stageInfo entries 4..7 as half-open ranges.
				for (int j = LevelData.stageInfo[13 * i + 4]; j < LevelData.stageInfo[13 * i + 5]; ++j) {
					for (k = LevelData.stageInfo[13 * i + 6]; k < LevelData.stageInfo[13 * i + 7]; ++k) {
						if ((allowedMask & 1 << GameWorld.getTileType(cursorX + j, cursorY + k)) != 0) continue;
						return false;
					}
				}
				if (zone.coords[i * 2] > 0) {
					hintId = 189;
					return false;
				}
				for (int j = 0; j < 9; ++j) {
					if (GraphicsUtil.lengthSquared(zone.coords[j * 2] - cursorX, zone.coords[j * 2 + 1] - cursorY) >= 8) continue;
					if (selectedKind == 37) {
						hintId = 185;
					}
					return false;
				}
				break;
			}
		}
		if (GameWorld.kindCategoryBit(selectedKind) > 0) {
			hintId = 187;
		}
		if ((allowedMask & 1 << GameWorld.getTileType(cursorX, cursorY)) == 0) {
			return false;
		}
		// A paired kind must also touch a wall cell of the same zone at one of the four direction
		// offsets.
		if (GameWorld.kindCategoryBit(selectedKind) > 0) {
			for (int i = 0; i < 4; ++i) {
				if (!GameWorld.isWall(cursorX + GraphicsUtil.direction(i), cursorY + GraphicsUtil.direction(i + 1)) || GameWorld.getZoneAt(cursorX + GraphicsUtil.direction(i), cursorY + GraphicsUtil.direction(i + 1)) != GameWorld.getZoneAt(cursorX, cursorY)) continue;
				return true;
			}
			return false;
		}
		// Kind 37 needs a non-wall cell above it and a passage to its left.
		if (selectedKind == 37) {
			if (GameWorld.isWall(cursorX, cursorY - 1)) {
				return false;
			}
			if (!GameWorld.isPassage(cursorX - 1, cursorY)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Half-open ranges from stageInfo entries 4..7 around each recorded anchor; anchors with x of 0 or
	 * less are unused.
	 */
	public static final boolean isInBuildingFootprint(int x, int y) {
		Territory zone = GameWorld.getZoneAt(x, y);
		for (int i = 0; i < 9; ++i) {
			byte bx;
			// An anchor at x 6 with entries 4 and 5 of -1 and 2 covers x 5, 6 and 7.
			if ((bx = zone.coords[i * 2]) <= 0 || x < bx + LevelData.stageInfo[13 * i + 4] || x >= bx + LevelData.stageInfo[13 * i + 5]) continue;
			byte by = zone.coords[i * 2 + 1];
			if (y < by + LevelData.stageInfo[13 * i + 6] || y >= by + LevelData.stageInfo[13 * i + 7]) continue;
			return true;
		}
		return false;
	}

	/**
	 * Paint check for mode 3: only wall cells qualify. A building there must allow the new type in
	 * its allowedMask, and except for types 5 and 6 the cell must lie outside every building
	 * footprint.
	 */
	public static final boolean canMoveHere() {
		if (GameWorld.isWall(cursorX, cursorY)) {
			int code;
			if ((code = GameWorld.getBuildingKind(cursorX, cursorY)) != 0) {
				GameWorld.loadKindStats(code);
				if ((allowedMask & 1 << selectedKind) == 0) {
					return false;
				}
			}
			if (selectedKind != 6 && selectedKind != 5 && GameWorld.isInBuildingFootprint(cursorX, cursorY)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Path check for mode 9: only non-wall cells qualify, and a building there must allow type 1
	 * (bit 1 of its mask), whatever selectedKind is.
	 */
	public static final boolean canPlaceHere() {
		if (GameWorld.isWall(cursorX, cursorY)) {
			return false;
		}
		int code;
		if ((code = GameWorld.getBuildingKind(cursorX, cursorY)) != 0) {
			GameWorld.loadKindStats(code);
			if ((allowedMask & 2) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recomputes selectionFlags, hintId and the preview for the current mode from the cursor.
	 * Every cursor move and mode change calls it, and it ends by asking the canvas to refresh
	 * input.
	 */
	public static final void refreshView() {
		hintId = 185;
		selectionFlags = 0;
		if (mode == 4 || mode == 5) {
			GameWorld.updateAreaCost();
		}
		else if (mode == 9) {
			// With no anchor, a type-1 non-wall cell selects erasing (kind 0), and any other
			// acceptable cell selects laying type 1.
			if (anchorX < 0) {
				if (GameWorld.getTileType(cursorX, cursorY) == 1) {
					if (!GameWorld.isWall(cursorX, cursorY)) {
						selectionFlags = 32768;
						selectedKind = 0;
					}
				}
				else if (GameWorld.canPlaceHere()) {
					selectionFlags = 16384;
					selectedKind = 1;
				}
			}
			else if (anchorX == cursorX && anchorY == cursorY) {
				selectionFlags = 1;
				pathMask = null;
			}
			else {
				// With an anchor, plan a path to the cursor; the kind chosen at the start decides
				// which flag is shown.
				GameWorld.planPath();
				if (GameWorld.canPlaceHere()) {
					selectionFlags = selectedKind == 1 ? 16384 : 32768;
				}
			}
		}
		else if (mode == 1) {
			// 1024 when the cursor is back on the cell the building came from, 512 when
			// canBuildHere accepts the cell.
			if (cursorX == anchorX && cursorY == anchorY) {
				selectionFlags = 1024;
			}
			else if (GameWorld.canBuildHere()) {
				selectionFlags = 512;
			}
		}
		else if (mode == 0 && GameWorld.getBuildingKind(cursorX, cursorY) != 0) {
			// On a building in mode 0, paired kinds label the zone and select it for the bars in
			// render, and other kinds show their name. Elsewhere hoverText keeps its old value,
			// but render shows it only over a building.
			if (GameWorld.kindCategoryBit(GameWorld.getBuildingKind(cursorX, cursorY)) > 0) {
				selectedZone = GameWorld.getZoneAt(cursorX, cursorY);
				hoverText = selectedZone.getKindLabel();
			}
			else {
				hoverText = GameWorld.getNameOf(GameWorld.getBuildingKind(cursorX, cursorY));
			}
			selectionFlags = 8192;
		}
		else if ((mode == 7 || mode == 8) && GameWorld.canPlace(cursorX, cursorY, selectedKind)) {
			selectionFlags = 512;
		}
		else if (mode == 3 && GameWorld.canMoveHere()) {
			selectionFlags = 512;
		}
		canvas.refreshInput();
	}

	public static final void updateCursorIcon() {
		if (mode == 11) {
			SoftKeyBar.setSoftKeys(4);
		}
		else if (mode == 10) {
			SoftKeyBar.setSoftKeys(131076);
		}
		else if (mode == 0) {
			SoftKeyBar.setSoftKeys(selectionFlags | 0x10000);
		}
		else if (selectionFlags == 1024) {
			SoftKeyBar.setSoftKeys(selectionFlags | 0x200);
		}
		else if (selectionFlags != 0) {
			SoftKeyBar.setSoftKeys(selectionFlags | 4);
		}
		else if (mode == 9) {
			SoftKeyBar.setSoftKeys((anchorX >= 0 && selectedKind != 1 ? 32768 : 16384) | 4);
		}
		else if (mode == 7 || mode == 8 || mode == 3 || mode == 5 || mode == 1 || mode == 4) {
			SoftKeyBar.setSoftKeys(516);
		}
		// LayoutTables.modeTitles holds a text id for each mode, or 0 for no title. Mode 1 without an
		// anchor uses mode 2's title.
		if (LayoutTables.modeTitles[mode] == 0) {
			TitleBar.setTitle(null);
			return;
		}
		if (mode == 1 && anchorX < 0) {
			TitleBar.setTitle(TextResources.getString(LayoutTables.modeTitles[2]));
			return;
		}
		TitleBar.setTitle(TextResources.getString(LayoutTables.modeTitles[mode]));
	}

	public static final void scrollMap() {
		if (mode == 11 || mode == 6) {
			return;
		}
		// Direction bits 1, 2, 4 and 8 move the cursor diagonally in world space so that it moves
		// straight on screen: bit 1 at speed 0 adds (-64, +64), a screen move of -128 >> 4 = -8 px
		// in x and none in y.
		if ((canvas.actionMask & 0xF) != 0) {
			int dx = 0;
			int dy = 0;
			// The step grows from 64 to 192 world units, a quarter to three quarters of a tile, as
			// scrollSpeed rises to 8.
			int stepX = 64 + scrollSpeed * 16;
			int stepY = 64 + scrollSpeed * 16;
			if ((canvas.actionMask & 1) != 0) {
				dx = 0 - stepX;
				dy = 0 + stepY;
			}
			if ((canvas.actionMask & 2) != 0) {
				dx += stepX;
				dy -= stepY;
			}
			if ((canvas.actionMask & 4) != 0) {
				dx -= stepX;
				dy -= stepY;
			}
			if ((canvas.actionMask & 8) != 0) {
				dx += stepX;
				dy += stepY;
			}
			if (dx != 0 || dy != 0) {
				if (scrollSpeed < 8) {
					++scrollSpeed;
				}
				// Clamped to the map, then rounded to the nearest tile.
				worldCursorX += dx;
				if (worldCursorX < 0) {
					worldCursorX = 0;
				}
				else if (worldCursorX > mapWidth - 1 << 8) {
					worldCursorX = mapWidth - 1 << 8;
				}
				cursorX = worldCursorX + 128 >> 8;
				worldCursorY += dy;
				if (worldCursorY < 0) {
					worldCursorY = 0;
				}
				else if (worldCursorY > mapHeight - 1 << 8) {
					worldCursorY = mapHeight - 1 << 8;
				}
				cursorY = worldCursorY + 128 >> 8;
				lastScrollTime = System.currentTimeMillis();
				GameWorld.refreshView();
			}
		}
	}

	public static final boolean handleKeyScroll(int key) {
		// A fresh key press restarts scrolling at the slowest step.
		GameWorld.scrollSpeed = 0;
		if (canvas.hasOverlay()) {
			return false;
		}
		if (mode == 11) {
			// In mode 11, left and right cycle the followed unit instead of scrolling.
			if (canvas.actionMask == 2) {
				GameWorld.cycleTarget(1);
			}
			if (canvas.actionMask == 1) {
				GameWorld.cycleTarget(-1);
			}
		}
		else {
			GameWorld.scrollMap();
		}
		return true;
	}

	public static final int getUnitStat(int kind, int field) {
		// buildingStats has seven entries per kind 20..52. Entry 1 is matched by loadKindStats, 2
		// is the price, 3 the name text id, 4 the allowed tile mask, 5 a mask of unit kinds, and 6
		// the daily amount summed by computeUpkeep. Other kinds give 0.
		if (kind >= 20 && kind < 53) {
			return LevelData.buildingStats[7 * (kind - 20) + field];
		}
		return 0;
	}

	public static final String getNameOf(int kind) {
		return TextResources.getString(GameWorld.getUnitStat(kind, 3));
	}

	public static final void loadKindStats(int kind) {
		// Takes the row whose entry 1 equals kind, or 0 when there is none; callers then test bits
		// of allowedMask by tile type.
		for (int i = 0; i < LevelData.buildingStats.length; i += 7) {
			if (LevelData.buildingStats[i + 1] != kind) continue;
			allowedMask = LevelData.buildingStats[i + 4];
			return;
		}
		allowedMask = 0;
	}

	public static final void selectBuildKind(int kind) {
		mode = 3;
		// Menu ids for tile types are offset by 59; getCost and the events use the same offset.
		selectedKind = kind - 59;
		GameWorld.refreshView();
	}

	public static final boolean selectBuildingType(int kind) {
		// Enters mode 1 to buy a building, with no anchor and full progress 51200. An unaffordable
		// kind shows its price and the funds and returns to mode 0; the result tells whether mode
		// 1 stayed.
		mode = 1;
		anchorX = -1;
		selectedKind = kind;
		defaultProgress = 51200;
		int cost;
		if ((cost = GameWorld.getUnitStat(selectedKind, 2)) > funds) {
			TextResources.appendMessage(GameWorld.getNameOf(selectedKind));
			TextResources.appendCode(cost);
			TextResources.appendCode(funds);
			Dialog2.showSilently(TextResources.getString(21), TextResources.getText(183));
			mode = 0;
		}
		else {
			GameWorld.loadKindStats(selectedKind);
		}
		GameWorld.refreshView();
		if (mode == 1) {
			return true;
		}
		return false;
	}

	public static final void beginNewZone() {
		mode = 4;
		// Anchor (0, 0) is an offset from the cursor in mode 4, so the rectangle starts as a
		// single cell.
		anchorX = 0;
		anchorY = 0;
		GameWorld.refreshView();
	}

	public static final void clearMode() {
		if (mode == 6) {
			mode = 0;
			GameWorld.refreshView();
		}
	}

	public static final void beginMove() {
		mode = 7;
		// The start cell is kept in anchor so that confirming there leaves the unit untouched.
		anchorY = cursorY;
		anchorX = cursorX;
		selectedKind = selectedUnit.kind;
		if (selectedUnit.kind == 3) {
			Sounds.requestSound(97);
		}
		if (selectedUnit.kind == 5) {
			Sounds.requestSound(97);
		}
		GameWorld.refreshView();
	}

	public static final boolean beginPlaceUnit(int kind) {
		mode = 8;
		selectedKind = kind;
		short cost;
		// kindInfo entry 2 is the price and entry 3 the name text id.
		if ((cost = LevelData.kindInfo[kind * 9 + 2]) > funds) {
			TextResources.appendMessage(TextResources.getString(LevelData.kindInfo[kind * 9 + 3]));
			TextResources.appendCode(cost);
			TextResources.appendCode(funds);
			Dialog2.showSilently(TextResources.getString(21), TextResources.getText(183));
			mode = 0;
		}
		GameWorld.refreshView();
		if (mode == 8) {
			return true;
		}
		return false;
	}

	public static final Unit selectUnitAt(int index) {
		// In mode 6, index 0 and 1 step to the next and previous unit of the same zone. Index 2,
		// and any other value, step the same way but move on to the next or previous zone holding
		// units when this zone's list runs out. Otherwise the group-0 unit nearest the world
		// cursor is picked, and any selection enters mode 6.
		if (mode == 6 && selectedUnit != null) {
			Territory zone = GameWorld.selectedUnit.zone;
			for (int i = 0; i < zone.units.length; ++i) {
				if (zone.units[i] != selectedUnit) continue;
				if (index == 0) {
					selectedUnit = zone.units[GraphicsUtil.nextIndex(i, zone.units.length)];
					break;
				}
				if (index == 1) {
					selectedUnit = zone.units[GraphicsUtil.prevIndex(i, zone.units.length)];
					break;
				}
				if (index == 2) {
					if (++i == zone.units.length) {
						i = 0;
						// Finds the current zone, moves one zone on, and restarts the scan (k =
						// -1) while that zone is empty, so empty zones are skipped; with only one
						// zone holding units it wraps back to that zone.
						for (int k = 0; k < GameWorld.zones.length; ++k) {
							if (zone != GameWorld.zones[k]) continue;
							if ((zone = GameWorld.zones[GraphicsUtil.nextIndex(k, GameWorld.zones.length)]).units.length > 0) break;
							k = -1;
						}
					}
					selectedUnit = zone.units[i];
					break;
				}
				if (--i < 0) {
					for (int k = 0; k < GameWorld.zones.length; ++k) {
						if (zone != GameWorld.zones[k]) continue;
						if ((zone = GameWorld.zones[GraphicsUtil.prevIndex(k, GameWorld.zones.length)]).units.length > 0) break;
						k = -1;
					}
					i = zone.units.length - 1;
				}
				selectedUnit = zone.units[i];
				break;
			}
		}
		else {
			selectedUnit = null;
			Territory zone = null;
			if (GameWorld.isWall(cursorX, cursorY)) {
				zone = GameWorld.getZoneAt(cursorX, cursorY);
			}
			long bestDist = -1L;
			int bestIndex = -1;
			for (int i = 0; i < 300; ++i) {
				if (units[i] == null || units[i].group != 0) continue;
				long dist = GraphicsUtil.lengthSquared(units[i].posX - worldCursorX, units[i].posY - worldCursorY);
				// units outside the zone under the cursor rank far behind
				if (units[i].zone != zone) {
					// Shifting by 16 multiplies by 65536: a unit in the zone at squared distance
					// 1,000,000 still beats one outside it at 100.
					dist <<= 16;
				}
				if (bestDist >= 0L && bestDist <= dist) continue;
				bestDist = dist;
				bestIndex = i;
			}
			if (bestIndex >= 0) {
				selectedUnit = units[bestIndex];
			}
		}
		if (GameWorld.selectedUnit != null) {
			mode = 6;
			if (selectedUnit.kind == 3) {
				Sounds.requestSound(97);
			}
			if (selectedUnit.kind == 5) {
				Sounds.requestSound(97);
			}
		}
		return selectedUnit;
	}

	/**
	 * A unit with health 1 counts toward visitorCount. Removal shifts the later units down one slot,
	 * so the list stays packed and keeps its order.
	 */
	public static final boolean removeUnit(Unit unit) {
		for (int i = 0; i < 300; ++i) {
			if (units[i] != unit) continue;
			if (unit.group == 1) {
				GameWorld.visitorCount--;
			}
			units[i] = null;
			unit.action = 0;
			// Removing the selected unit also leaves modes 6 and 7 and hides the info panel.
			if (unit == selectedUnit) {
				GameWorld.selectedUnit = null;
				if (mode == 6 || mode == 7) {
					mode = 0;
					Engine.hideInfo();
					Engine.infoVisible = false;
				}
			}
			if (GameWorld.focusUnit == unit) {
				GameWorld.focusUnit = null;
			}
			// Every later unit shifts down one slot until a null is copied, so the array stays
			// packed and keeps its order.
			while (i < 300) {
				if (i == 299) {
					units[i] = null;
				}
				else {
					units[i] = units[i + 1];
					if (units[i] == null) {
						return true;
					}
				}
				++i;
			}
			return true;
		}
		return false;
	}

	public static final boolean resetUnitOrSell() {
		int refund;
		// Mode 6 sells the selected unit for getSellValue after taking it out of its zone.
		if (mode == 6) {
			refund = selectedUnit.getSellValue();
			TextResources.appendMessage(selectedUnit.getName());
			TextResources.appendCode(refund);
			if (Dialog2.confirm(TextResources.getString(115), TextResources.getText(114))) {
				selectedUnit.zone.removeUnit(selectedUnit);
				if (GameWorld.removeUnit(selectedUnit)) {
					GameWorld.funds += refund;
					selectedUnit = null;
					mode = 0;
					needsRefresh = true;
					return true;
				}
			}
		}
		else if (mode == 1) {
			// Mode 1 sells the held building for half its price; a paired kind is further scaled
			// by defaultProgress >> 9 percent, with a tenth of that half as the floor. Price 1000
			// at defaultProgress 25600 (50%) gives max(50, 250) = 250.
			refund = GameWorld.getUnitStat(selectedKind, 2) / 2;
			if (GameWorld.kindCategoryBit(selectedKind) > 0) {
				refund = Math.max(refund / 10, refund * (defaultProgress >> 9) / 100);
			}
			TextResources.appendMessage(TextResources.getString(GameWorld.getUnitStat(selectedKind, 3)));
			TextResources.appendCode(refund);
			if (Dialog2.confirm(TextResources.getString(113), TextResources.getText(114))) {
				GameWorld.funds += refund;
				mode = 0;
				GameWorld.refreshView();
				return true;
			}
		}
		return false;
	}

	public static final void beginPath() {
		mode = 9;
		anchorX = -1;
		GameWorld.refreshView();
	}

	/**
	 * Removes the resident standing on the cursor cell of the first zone that contains the cursor.
	 * The last resident takes the removed one's place, so the order of residents changes.
	 */
	public static final void removeFromZone() {
		for (int i = 0; i < zones.length; ++i) {
			Territory zone = zones[i];
			if (!GraphicsUtil.inRange(cursorX, zone.minX, zone.maxX) || !GraphicsUtil.inRange(cursorY, zone.minY, zone.maxY)) continue;
			Unit[] residents = zone.residents;
			for (int j = 0; j < residents.length; ++j) {
				if (residents[j].tileX != cursorX || residents[j].tileY != cursorY) continue;
				removeUnit(residents[j]);
				Unit[] kept = new Unit[residents.length - 1];
				residents[j] = residents[residents.length - 1];
				System.arraycopy(residents, 0, kept, 0, kept.length);
				zone.residents = kept;
				return;
			}
			return;
		}
	}

	/**
	 * A zone containing the point wins, the first in array order. Otherwise the nearest zone by
	 * squared distance to the closest cell of its rectangle wins, earlier zones winning ties: for
	 * x 2..5, y 2..5 and point (8, 3) the distance is (5 - 8)² = 9. Returns null only when there
	 * are no zones.
	 */
	public static final Territory getZoneAt(int x, int y) {
		for (int i = 0; i < zones.length; ++i) {
			Territory zone = zones[i];
			if (!GraphicsUtil.inRange(x, zone.minX, zone.maxX) || !GraphicsUtil.inRange(y, zone.minY, zone.maxY)) continue;
			return zone;
		}
		// no zone contains the point: take the nearest one
		Territory nearest = null;
		int best = 0;
		for (int i = 0; i < zones.length; ++i) {
			Territory candidate;
			int dist = GraphicsUtil.lengthSquared(GraphicsUtil.clamp((candidate = zones[i]).minX, x, candidate.maxX) - x, GraphicsUtil.clamp(candidate.minY, y, candidate.maxY) - y);
			if (i != 0 && dist >= best) continue;
			best = dist;
			nearest = candidate;
		}
		return nearest;
	}

	public static final void centerOnZone() {
		// Leaves the cursor alone when it is inside the zone or on its paired building; otherwise
		// it moves the cursor to the zone's centre.
		if (selectedZone.minX <= cursorX && cursorX <= selectedZone.maxX && selectedZone.minY <= cursorY && cursorY <= selectedZone.maxY) {
			return;
		}
		if (cursorX == selectedZone.coords[18] && cursorY == selectedZone.coords[19]) {
			return;
		}
		// minX + maxX shifted left by 7 is their average in world units: 4 and 14 give 2304, so
		// the cursor tile is (2304 + 128) >> 8 = 9.
		worldCursorX = selectedZone.minX + selectedZone.maxX << 7;
		cursorX = worldCursorX + 128 >> 8;
		worldCursorY = selectedZone.minY + selectedZone.maxY << 7;
		cursorY = worldCursorY + 128 >> 8;
	}

	public static final void selectZone(int index) {
		selectedZone = zones[index];
		GameWorld.centerOnZone();
	}

	public static final boolean selectZoneAt(boolean cycle) {
		selectedZone = GameWorld.getZoneAt(cursorX, cursorY);
		if (selectedZone == null) {
			return false;
		}
		// With cycle set and more than one zone, a cursor already on a wall cell or on the paired
		// building moves on to the next zone.
		if ((GameWorld.isWall(cursorX, cursorY) || cursorX == selectedZone.coords[18] && cursorY == selectedZone.coords[19]) && cycle && zones.length > 1) {
			for (int i = 0; i < zones.length; ++i) {
				if (selectedZone != zones[i]) continue;
				selectZone(GraphicsUtil.nextIndex(i, zones.length));
				return true;
			}
		}
		centerOnZone();
		return true;
	}

	public static final int getCost(int kind) {
		int i = 0;
		// floorCosts rows have four entries: entry 0 is the tile type + 59 and entry 2 its price.
		// Every type passed in must have a row.
		while (LevelData.floorCosts[i + 0] != kind + 59) {
			i += 4;
		}
		return LevelData.floorCosts[i + 2];
	}

	public static final boolean sellZone() {
		// Offers the zone for its units' sell values, plus half of each building price and half of
		// each cell's floor cost, plus the paired building scaled by its progress. On accept,
		// every cell becomes type 0 with no building, the units and residents are removed, and the
		// zone leaves the array.
		Territory zone = selectedZone;
		int total = 0;
		for (int i = 0; i < zone.units.length; ++i) {
			total += zone.units[i].getSellValue();
		}
		for (int x = zone.minX; x <= zone.maxX; ++x) {
			for (int y = zone.minY; y <= zone.maxY; ++y) {
				total += GameWorld.getUnitStat(GameWorld.getBuildingKind(x, y), 2) / 2 + GameWorld.getCost(GameWorld.getTileType(x, y)) / 2;
			}
		}
		if (zone.buildProgress > 0) {
			total += GameWorld.getUnitStat(GameWorld.getBuildingKind(zone.coords[18], zone.coords[19]), 2) / 2 * zone.getProgressLevel() / 100;
		}
		TextResources.appendCode(total);
		if (Dialog2.confirm(TextResources.getString(73), TextResources.getText(112))) {
			GameWorld.funds += total;
			for (int x = zone.minX; x <= zone.maxX; ++x) {
				for (int y = zone.minY; y <= zone.maxY; ++y) {
					GameWorld.setBuildingAt(x, y, 0);
					GameWorld.setTileType(x, y, 0);
				}
			}
			if (zone.buildProgress > 0) {
				GameWorld.setBuildingAt(zone.coords[18], zone.coords[19], 0);
			}
			for (int i = 0; i < zone.units.length; ++i) {
				GameWorld.removeUnit(zone.units[i]);
			}
			for (int i = 0; i < zone.residents.length; ++i) {
				GameWorld.removeUnit(zone.residents[i]);
			}
			Territory[] kept = new Territory[GameWorld.zones.length - 1];
			int n = 0;
			for (int i = 0; i < GameWorld.zones.length; ++i) {
				if (GameWorld.zones[i] == zone) continue;
				kept[n++] = GameWorld.zones[i];
			}
			GameWorld.zones = kept;
			GameWorld.selectedZone = null;
			GameWorld.needsRefresh = true;
			return true;
		}
		return false;
	}

	public static final int averageRating() {
		// Mean rating of units across all zones, or -1 when there are none.
		int sum = 0;
		int count = 0;
		for (int i = 0; i < zones.length; ++i) {
			for (int j = 0; j < zones[i].units.length; ++j) {
				sum += zones[i].units[j].rating;
				++count;
			}
		}
		if (count == 0) {
			return -1;
		}
		return sum / count;
	}

	/**
	 * One day per 512 frames, starting at 1.
	 */
	public static final int currentDay() {
		return 1 + (frameCounter >> 9);
	}

	public static final void enterPreview() {
		mode = 10;
	}

	public static final boolean repairBuilding() {
		Territory zone;
		int kind;
		// Acts on the paired building of the zone under the cursor. With no progress it offers
		// ItemMenu2 mode 3. healthLeft is 100 minus the progress level: under 5 the repair is
		// refused with text 177; over 99 the building is rebuilt for two thirds of the price;
		// otherwise the repair costs healthLeft × price / 300, so price 900 at progress 40 costs
		// 60 × 900 / 300 = 180.
		String label = GameWorld.getNameOf(kind = GameWorld.getBuildingKind((zone = GameWorld.getZoneAt(cursorX, cursorY)).coords[18], zone.coords[19]));
		int baseCost = GameWorld.getUnitStat(kind, 2);
		int cost = 0;
		int healthLeft = 100 - zone.getProgressLevel();
		if (zone.buildProgress == 0) {
			if (Dialog2.confirm(TextResources.getString(71), TextResources.getText(175))) {
				ItemMenu2.tier = 0;
				ItemMenu2.setMode(3, null);
				return true;
			}
			return false;
		}
		if (healthLeft < 5) {
			TextResources.appendMessage(label);
			Dialog2.showSilently(TextResources.getString(71), TextResources.getText(177));
			return false;
		}
		TextResources.appendMessage(label);
		if (healthLeft > 99) {
			cost = baseCost * 2 / 3;
			if (funds < cost) {
				Dialog2.confirm(TextResources.getString(71), TextResources.getText(184));
				return false;
			}
			TextResources.appendCode(cost);
			if (!Dialog2.confirm(TextResources.getString(71), TextResources.getText(178))) {
				return false;
			}
			int newKind;
			if (zone.kind == 1) {
				newKind = 11;
			}
			else if (zone.kind == 2) {
				newKind = 12;
			}
			else {
				newKind = 13;
			}
			// The code becomes 11, 12 or 13 by zone.kind; getBuildingKind reads these as kinds 30,
			// 31 and 32 on a non-wall cell, or 43, 44 and 45 on a wall cell.
			tileGrid[zone.coords[18]][zone.coords[19]] = (byte)(tileGrid[zone.coords[18]][zone.coords[19]] & 7 | newKind << 3);
		}
		else {
			cost = healthLeft * baseCost / 300;
			if (funds < cost) {
				Dialog2.confirm(TextResources.getString(71), TextResources.getText(184));
				return false;
			}
			TextResources.appendInt(100 - healthLeft);
			TextResources.appendCode(cost);
			if (!Dialog2.confirm(TextResources.getString(71), TextResources.getText(176))) {
				return false;
			}
		}
		funds -= cost;
		// Success restores full progress 51200 and moves the cursor to the building.
		zone.buildProgress = 51200;
		GameWorld.cursorX = zone.coords[18];
		worldCursorX = cursorX << 8;
		cursorY = zone.coords[19];
		worldCursorY = cursorY << 8;
		GameWorld.refreshView();
		return true;
	}

	public static final int getIncome() {
		// Happiness 80 at rating 150 gives an income of 1200.
		return visitorHappiness * rating / 10;
	}

	public static final void updateRating() {
		// When needsRefresh is set, rebuilds rating from all zones; then it may spawn one visitor
		// and try one income or funds award.
		if (needsRefresh) {
			needsRefresh = false;
			int totalUnits = 0;
			int totalKinds = 0;
			int totalCapacity = 0;
			int kindSlots = 0;
			int equippedZones = 0;
			int kinds = 0;
			int uniqueKinds = 0;
			for (int i = 0; i < zones.length; ++i) {
				int zoneKinds = 0;
				int zoneKindSlots = 0;
				Unit[] zoneUnits = zones[i].units;
				int bit;
				for (int j = 0; j < zoneUnits.length; ++j) {
					bit = 1 << zoneUnits[j].kind;
					if ((zoneKinds & bit) == 0) {
						zoneKinds |= bit;
						++zoneKindSlots;
					}
					if ((kinds & bit) == 0) {
						kinds |= bit;
						++totalKinds;
					}
				}
				// A zone adds its unit count times its number of distinct kinds, at most 2; the
				// sum is capped at 60.
				totalUnits = Math.min(totalUnits + zoneUnits.length * Math.min(zoneKindSlots, 2), 60);
				int slotBits = 0;
				int slotUnique = 0;
				byte[] slotsOf = zones[i].slots;
				byte minLevel = 5;
				int slotCount = 0;
				// zone.slots holds eight 4-byte records, and a record counts when entry 0 > 0 and
				// entry 2 == 1. Entry 1 picks an index into each unit's slots; minLevel starts at
				// 5 for the zone and drops to the lowest value found among units whose slot equals
				// entry 0.
				for (int k = 0; k < 32; k += 4) {
					byte slotKind;
					if (slotsOf[k] <= 0 || slotsOf[k + 2] != 1) continue;
					++slotCount;
					slotKind = slotsOf[k + 1];
					for (int j = 0; j < zoneUnits.length; ++j) {
						if (zoneUnits[j].slot != slotsOf[k] || minLevel <= zoneUnits[j].slots[slotKind]) continue;
						minLevel = zoneUnits[j].slots[slotKind];
					}
					bit = 1 << slotKind;
					if ((slotBits & bit) == 0) {
						slotBits |= bit;
						++slotUnique;
					}
					if ((uniqueKinds & bit) != 0) continue;
					uniqueKinds |= bit;
					++kindSlots;
				}
				// A zone adds minLevel × counted records × distinct record kinds (at most 4); the
				// sum is capped at 640.
				totalCapacity = Math.min(totalCapacity + minLevel * slotCount * Math.min(slotUnique, 4), 640);
				// At most three zones with coords[16] above 0 count.
				if (zones[i].coords[16] <= 0 || equippedZones >= 3) continue;
				++equippedZones;
			}
			// A weighted sum on a base of 30. Two zones, 12 unit points, 3 kinds, 64 capacity, 2
			// record kinds and 1 zone counted by coords[16] give 30 + 20 + 16 + 30 + 13 + 20 + 10
			// = 139.
			int newRating = 30 + zones.length * 80 / 8 + totalUnits * 80 / 60 + totalKinds * 70 / 7 + totalCapacity * 1 * 130 / 640 + kindSlots * 1 * 80 / 8 + equippedZones * 30 / 3;
			// No banner on the first rating; at exactly 25 visitors the award takes the banner's
			// place.
			if (rating != 0) {
				if (visitorCount == 25) {
					GameWorld.grantAward(5);
				}
				else if (rating < newRating) {
					Banner.show(TextResources.getString(219));
				}
				else if (rating > newRating) {
					Banner.show(TextResources.getString(220));
				}
			}
			rating = newRating;
		}
		// Spawns a kind-7 unit while visitorCount is below both rating / 10 and frameCounter / 30.
		if (visitorCount < GameWorld.rating / 10 && visitorCount < GameWorld.frameCounter / 30) {
			GameWorld.createUnit(7);
			EventTrigger.checkEvent(9, visitorCount);
		}
		// Only the highest threshold met is tried on each call, and grantAward shows each award
		// only once.
		if (GameWorld.getIncome() >= 2500) {
			GameWorld.grantAward(8);
		}
		else if (GameWorld.getIncome() >= 1500) {
			GameWorld.grantAward(7);
		}
		else if (GameWorld.funds >= 50000) {
			GameWorld.grantAward(4);
		}
	}

	public static final int zoneIndexOfKind(int kind) {
		// Index of the first zone whose freeSlot equals kind, or -1.
		for (int i = 0; i < zones.length; ++i) {
			if (zones[i].freeSlot != kind) continue;
			return i;
		}
		return -1;
	}

	public static final void showRandomMessage() {
		try {
			// When the banner is free, shows the warning of a random zone or zone unit that has
			// one and keeps it in pickedTarget for focusPicked. More than 40 candidates throws and
			// is caught, so nothing is shown that time. With none, pickedTarget is cleared, and
			// free play processes event messages instead.
			if (!Banner.isIdle()) {
				return;
			}
			Object[] candidates = new Object[40];
			int count = 0;
			for (int i = 0; i < zones.length; ++i) {
				Territory zone;
				if ((zone = zones[i]).getWarningId() > 0) {
					candidates[count++] = zone;
				}
				for (int j = 0; j < zone.units.length; ++j) {
					Unit unit;
					if ((unit = zone.units[j]).getWarningId() <= 0) continue;
					candidates[count++] = unit;
				}
			}
			if (count == 0) {
				pickedTarget = null;
				if (levelIndex < 0) {
					EventTrigger.processMessages();
				}
				return;
			}
			int warning;
			pickedTarget = candidates[canvas.randomInt(count)];
			if (pickedTarget instanceof Unit) {
				Unit picked;
				warning = (picked = (Unit)pickedTarget).getWarningId();
				TextResources.appendMessage(picked.getName());
			}
			else {
				Territory picked;
				warning = (picked = (Territory)pickedTarget).getWarningId();
				TextResources.appendMessage(picked.getKindLabel());
			}
			Banner.show(TextResources.getText(warning));
			return;
		}
		catch (Throwable ignored) {
			return;
		}
	}

	public static final void resetProgress() {
		// Deletes both saves and resets campaign progress to level 0.
		GraphicsUtil.deleteRecord("game_free");
		GraphicsUtil.deleteRecord("game_comp");
		Settings.level = 0;
		Settings.save();
	}

	public static final boolean focusPicked() {
		try {
			// Moves the cursor to the last banner target, whose position may have changed since;
			// with no target it shows text 218, and refreshView runs either way.
			if (pickedTarget != null) {
				if (pickedTarget instanceof Unit) {
					Unit picked;
					worldCursorX = (picked = (Unit)pickedTarget).posX;
					cursorX = worldCursorX + 128 >> 8;
					worldCursorY = picked.posY;
					cursorY = worldCursorY + 128 >> 8;
					GameWorld.refreshView();
					return true;
				}
				selectedZone = (Territory)pickedTarget;
				GameWorld.centerOnZone();
				GameWorld.refreshView();
				return true;
			}
		}
		catch (Throwable ignored) {}
		Dialog2.showSilently(TextResources.getString(65), TextResources.getString(218));
		GameWorld.refreshView();
		return false;
	}

	/**
	 * Award bits live at 32 + bit in Settings, and their text ids step by 2 per bit from 254.
	 */
	public static final void grantAward(int bit) {
		if (Settings.isFlagSet(32 + bit)) {
			return;
		}
		Settings.setFlag(32 + bit);
		Settings.save();
		Dialog2.showTimed(TextResources.getString(252), new StringBuffer(String.valueOf(TextResources.getString(253))).append(TextResources.getString(254 + bit * 2)).toString(), 5, 96);
	}

	public static final void cycleTarget(int direction) {
		// In mode 11, steps to the group-1 unit inside the map whose slot number comes next in the
		// given direction, wrapping at 300; otherwise it picks the nearest unit and enters mode
		// 11.
		if (mode == 11 && focusUnit != null) {
			Unit best = focusUnit;
			int bestDelta = 0;
			for (int i = 0; i < 300; ++i) {
				Unit unit;
				if ((unit = units[i]) == null || unit == focusUnit || unit.tileY >= mapHeight || unit.group != 1) continue;
				// Java's % keeps the sign, so direction -1 gives values 0..-299 and the most
				// negative wins. With the followed slot 40 and others at 38 and 45: +1 gives 298
				// and 5 and picks 45; -1 gives -298 and -5 and picks 38.
				int delta = direction * (unit.slot - focusUnit.slot + 300) % 300;
				if (bestDelta != 0 && delta >= bestDelta) continue;
				bestDelta = delta;
				best = unit;
			}
			focusUnit = best;
			return;
		}
		GameWorld.pickNearestUnit();
	}

	public static final void pickNearestUnit() {
		// Picks the group-1 unit inside the map nearest the cursor tile, stopping early at
		// distance 0. Mode 11 is entered even when no unit is found.
		int bestDist = 0;
		for (int i = 0; i < 300; ++i) {
			Unit unit;
			if ((unit = units[i]) == null || unit.tileY >= mapHeight || unit.group != 1) continue;
			int dist = GraphicsUtil.lengthSquared(cursorX - unit.tileX, cursorY - unit.tileY);
			if (bestDist != 0 && dist >= bestDist) continue;
			bestDist = dist;
			focusUnit = unit;
			if (bestDist != 0) continue;
			break;
		}
		mode = 11;
	}

	public static final void planPath() {
		// Breadth-first search from the anchor over non-wall cells whose building, if any, allows
		// selectedKind, keeping the reached cell closest to the cursor; a walk back from that cell
		// to the anchor then marks pathMask.
		GameWorld.pathMask = null;
		// visited holds the step count, 1 at the anchor; -2 marks cells that were seen and
		// rejected.
		byte[][] visited = new byte[mapWidth][mapHeight];
		// A ring of x,y byte pairs advanced with GraphicsUtil.nextIndex; coordinates pass through
		// 0xFF so they read back as 0..255.
		byte[] queue = new byte[mapWidth * mapHeight / 8 * 2];
		int bestX = anchorX;
		int bestY = anchorY;
		int bestDist = GraphicsUtil.lengthSquared(cursorX - bestX, cursorY - bestY);
		int head = 0;
		int tail = 2;
		visited[bestX][bestY] = 1;
		queue[0] = (byte)bestX;
		queue[1] = (byte)bestY;
		// breadth-first search from the anchor towards the cursor
		while (head != tail) {
			int qx = 0xFF & queue[head++];
			int qy = 0xFF & queue[head];
			head = GraphicsUtil.nextIndex(head, queue.length);
			int nextStep;
			// The search stops once a step count would reach 255, the largest value one byte holds
			// here.
			if ((nextStep = (0xFF & visited[qx][qy]) + 1) == 255) break;
			for (int d = 0; d < 4; ++d) {
				int nx = qx + GraphicsUtil.direction(d);
				int ny;
				if ((ny = qy + GraphicsUtil.direction(d + 1)) >= mapHeight || nx >= mapWidth || ny < 0 || nx < 0) continue;
				if (visited[nx][ny] == 0) {
					visited[nx][ny] = -2;
					if (GameWorld.isWall(nx, ny)) continue;
					int code;
					if ((code = GameWorld.getBuildingKind(nx, ny)) != 0) {
						GameWorld.loadKindStats(code);
						if ((allowedMask & 1 << selectedKind) == 0) continue;
					}
					visited[nx][ny] = (byte)nextStep;
					int dist;
					if ((dist = GraphicsUtil.lengthSquared(cursorX - nx, cursorY - ny)) < bestDist) {
						bestDist = dist;
						bestX = nx;
						bestY = ny;
					}
					// Reaching the cursor itself stops any further cells from being queued, so the
					// search ends once the queue drains.
					if (bestDist == 0) break;
					queue[tail++] = (byte)nx;
					queue[tail] = (byte)ny;
					tail = GraphicsUtil.nextIndex(tail, queue.length);
				}
				if (bestDist != 0) continue;
				break;
			}
		}
		// walk back from the closest reached tile to the anchor
		GameWorld.pathMask = new byte[mapWidth][mapHeight];
		GameWorld.pathMask[bestX][bestY] = 1;
		while (bestX != anchorX || bestY != anchorY) {
			// Steps to a neighbour whose count is one less, marking it, until the anchor is
			// reached.
			int prev = 0xFF & visited[bestX][bestY];
			if (--prev == 0) {
				prev = 255;
			}
			for (int d = 0; d < 4; ++d) {
				int nx = bestX + GraphicsUtil.direction(d);
				int ny = bestY + GraphicsUtil.direction(d + 1);
				if (nx < 0 || ny < 0 || nx >= mapWidth || ny >= mapHeight || (0xFF & visited[nx][ny]) != prev) continue;
				bestX = nx;
				bestY = ny;
				GameWorld.pathMask[bestX][bestY] = 1;
				break;
			}
		}
	}

	public static final int scaleByDifficulty(int v) {
		// Unchanged when Settings flag 2 is set; doubled otherwise.
		if (Settings.isFlagSet(2)) {
			return v;
		}
		return v * 2 / 1;
	}
}
