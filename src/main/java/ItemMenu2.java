/*
 * Drives a full-screen list menu whose state lives entirely in static fields, with mode 0 meaning
 * closed. setMode picks where the rows come from: a short table walked by stride and dataOffset,
 * photo ids, wrapped labels, a unit's slot bitmask or a per-zone slot map. It then sets itemCount
 * and cellSize and resets the selection, after which refresh sets the soft keys and title. paint
 * keeps the selected row in view and calls drawItem for each visible row, which branches on mode.
 * moveSelection and handleKey change the selection or act on it, and most confirming actions end
 * in resetAll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu2 {

	/**
	 * Setting mode to 0 is what closes the menu, because paint, drawItem, handleKey and refresh
	 * all return early on it; the arrays are dropped so the next setMode rebuilds them.
	 */
	public static final void resetAll() {
		mode = 0;
		canvas.refreshInput();
		itemData = null;
		title = null;
		entries = null;
		slotIndexes = null;
		cellMap = null;
		cellTypes = null;
		board = null;
		labels = null;
	}

	public static final void releaseAndReset() {
		resetAll();
		ClipStack.initClipStack();
	}

	public static final void paint(Graphics g) {
		// Nothing is drawn while the menu is closed or while a Dialog2 is showing.
		if (mode == 0) {
			return;
		}
		if (Dialog2.isVisible()) {
			return;
		}
		// setMode sets flashFrames to 1, so the first paint after opening resets the panel.
		if (canvas.flashFrames > 0) {
			GraphicsUtil.initPanel(canvas.backGraphics);
		}
		canvas.drawBackdrop(g);
		// Keeps the selected row fully inside the clip by clamping scrollOffset between the offset
		// that puts the row at the bottom and the one that puts it at the top. Example: cellSize
		// 59, clipHeight 200 and selected 5 give the range 154 to 295, so an offset of 0 becomes
		// 154.
		scrollOffset = GraphicsUtil.clamp(selected * cellSize - GraphicsUtil.clipHeight + cellSize, scrollOffset, selected * cellSize);
		int i = cellSize * itemCount;
		// The scrollbar's returned width is taken off clipWidth while the rows draw and added back
		// afterwards, so the rows do not cover it.
		int j = GraphicsUtil.drawScrollbar(g, GraphicsUtil.clipX + GraphicsUtil.clipWidth, GraphicsUtil.clipY, GraphicsUtil.clipHeight, scrollOffset, i);
		GraphicsUtil.clipWidth -= j;
		for (int k = 0; k < itemCount; k++) {
			int m;
			// m is the row's top relative to the clip; rows wholly above are skipped, and the loop
			// stops at the first row that starts below the bottom.
			if (((m = k * cellSize - scrollOffset) >= -cellSize)) {
				if (m >= GraphicsUtil.clipHeight) {
					break;
				}
				// A throw while drawing one row is caught, so the remaining rows still draw and
				// clipWidth is still restored.
				try {
					drawItem(g, GraphicsUtil.clipY + m, k);
				} catch (Throwable ignored) {
				}
			}
		}
		GraphicsUtil.clipWidth += j;
	}

	public static final boolean isLocked(int index) {
		// Only mode 1 rows can be locked; the lock decides the padlock frame in drawItem and the
		// bare soft keys in refresh.
		if (mode == 1) {
			return GameWorld.isLocked(index);
		}
		return false;
	}

	/**
	 * Draws a small yellow arrow of four one-pixel columns, each centred on y and 4 pixels taller
	 * than the last. A dir of 1 puts the 1-pixel tip at x+3, pointing right, and -1 mirrors it to
	 * point left.
	 */
	public static final void drawCursor(Graphics g, int x, int y, int dir) {
		
		g.setColor(0x00FFFF00);
		int i = x + dir * 3;
		for (int j = 0; j < 4; j++) {
			g.fillRect(i - j * dir, y - j * 2, 1, 1 + j * 4);
		}
	}

	public static final void drawItem(Graphics g, int row, int index) {
		if (mode == 0) {
			return;
		}
		GraphicsUtil.applyClip(g);
		boolean highlighted;
		if ((highlighted = ((index == selected)))) {
			GraphicsUtil.drawSelectionBox(g, GraphicsUtil.clipX, row, GraphicsUtil.clipWidth, cellSize);
		}
		boolean locked = isLocked(index);
		// The text width left after the icon column. Example: clipWidth 176, cellSize 59 gives 113.
		int textWidth = GraphicsUtil.clipWidth - (cellSize + 2 + 1) - 1;
		if (itemData != null) {
			int iconSize = cellSize - 5;
			int textX = GraphicsUtil.clipX + cellSize + 2;
			// From here on, index is the record's start in itemData: the row plus dataOffset,
			// times stride. Fields used are +0 pattern, +1 frame, +2 cost, +3 text id, +5 extra
			// icon and +6 second value in mode 2, and +8 badge flag in mode 1.
			index = (index + dataOffset) * stride;
			drawIconTile(g, GraphicsUtil.clipX + 2, row + 2, iconSize, itemData, index, mode == 1);
			// In mode 1 a highlighted, unlocked row also gets frame 389 or 390, chosen by toggle,
			// which handleAltKey flips, plus one extra line of text.
			if ((highlighted && ((mode == 1)) && !locked)) {
				SpriteTable.drawFrameAligned(g, ((toggle != 0 ? 390 : 389)), GraphicsUtil.clipX + 2 + iconSize - 2, row + 2 + iconSize - 2, 40);
				GraphicsUtil.applyClip(g);
				g.setColor(0x00FFFFFF);
				canvas.drawScrollingText(g, TextResources.getString(0x99), 3, textX, row + iconSize + 2 - 11 - 6, textWidth, highlighted);
			}
			// Centres two text lines in mode 5 and three otherwise. Example: cellSize 59 gives 59
			// minus 33, halved to 13; mode 5 with cellSize 35 gives 6.
			int unlockY = row + (cellSize - 11 * ((mode == 5 ? 2 : 3))) / 2;
			g.setColor(0x00FFFFFF);
			canvas.drawScrollingText(g, TextResources.getString(itemData[index + 3]), 2, textX, unlockY - 4, textWidth, highlighted);
			int valueY = unlockY + 13;
			if (mode == 5) {
				valueY -= 3;
			}
			GraphicsUtil.applyClip(g);
			short cost = itemData[index + 2];
			short secondValue = 0;
			short extraIcon = 0;
			if (mode == 2) {
				secondValue = itemData[index + 6];
				extraIcon = itemData[index + 5];
			}
			// Frame 37 forces extra icon 40, and mode 1 then overrides any value with 5.
			if (itemData[index + 1] == 37) {
				extraIcon = 40;
			}
			if (mode == 1) {
				extraIcon = 5;
			}
			// Difficulty scaling applies to the icon value; the null-Graphics drawIconText calls
			// that follow are used only for their returned widths.
			int refreshIcon = GameWorld.scaleByDifficulty(extraIcon);
			// when all values do not fit, only one of them is shown at a time, cycling by blinkPhase
			boolean wrapped = GraphicsUtil.drawIconText(null, cost, 0, 0, 164) + ((secondValue > 0 ? (3 + GraphicsUtil.drawIconText(null, secondValue, 0, 0, 163)) : 0)) + ((refreshIcon > 0 ? (3 + GraphicsUtil.drawIconText(null, refreshIcon, 0, 0, 0)) : 0)) > textWidth;
			// Phase 0 shows the cost, the next phase shows secondValue if present, and the last
			// shows refreshIcon. phases counts those in use.
			if (!wrapped || (blinkPhase == 0) || !highlighted) {
				textX += (GraphicsUtil.drawIconText(g, cost, textX, valueY, 164) + 3);
			}
			// Example: when cost, second value and icon are all present and too wide, phases ends
			// at 3. The highlighted row then shows the cost, the second value and the icon for one
			// second each through updateBlink. Without a second value, the icon takes phase 1.
			int phases = 1;
			if (secondValue != 0) {
				if (!wrapped || ((blinkPhase == 1) && highlighted)) {
					textX += (GraphicsUtil.drawIconText(g, secondValue, textX, valueY, 163) + 3);
				}
				phases++;
			}
			if (refreshIcon != 0) {
				if (!wrapped || ((blinkPhase == phases) && highlighted)) {
					GraphicsUtil.drawIconText(g, refreshIcon, textX, valueY, 0);
				}
				phases++;
			}
			// Only the highlighted row's phase count is kept, since it is the only row that
			// blinks.
			if (highlighted) {
				phaseCount = phases;
			}
			// Other rows that do not fit show just the cost followed by an ellipsis.
			if (wrapped && ((!highlighted && phases > 1))) {
				g.setColor(0x00FFFFFF);
				GameFont.bodyFont.drawText(g, "...", textX, valueY, 20);
			}
		}
		if (mode == 6) {
			SpriteTable.drawFrameAligned(g, 369, GraphicsUtil.clipX + 3, row + 3, 20);
			g.setColor(0x00FFFFFF);
			GraphicsUtil.applyClip(g);
			// Rows list the photo ids in reverse order of listPhotoIds; handleKey uses the same
			// itemCount-1-index mapping, so the photo it loads matches the row.
			GameFont.bodyFont.drawText(g, new StringBuffer().append(TextResources.getString(0x39)).append(entries[itemCount - 1 - index]).toString(), GraphicsUtil.clipX + 2 + SpriteTable.getFrameWidth(369) + 4, row + cellSize / 2, 6);
		}
		if (mode == 7) {
			// Settings flag 24 plus the row picks frame 369 or 368, and refresh reads the same
			// flag to choose the soft keys.
			SpriteTable.drawFrameAligned(g, ((Settings.isFlagSet((24 + index))) ? 369 : 368), GraphicsUtil.clipX + 3, row + cellSize / 2, 6);
			drawLines(g, labels[index], GraphicsUtil.clipX + 2 + SpriteTable.getFrameWidth(369) + 4, row);
		}
		if (mode == 10) {
			// Same layout as mode 7, with flag 32 plus the row choosing frame 116 or 117, and a
			// fixed 20-pixel icon column for the text offset.
			SpriteTable.drawFrameAligned(g, ((Settings.isFlagSet((32 + index))) ? 116 : 117), GraphicsUtil.clipX + 3, row + cellSize / 2, 6);
			drawLines(g, labels[index], GraphicsUtil.clipX + 2 + 20 + 4, row);
		}
		if (mode == 8) {
			int boxSize = cellSize - 5;
			drawPattern(g, GraphicsUtil.clipX + 2, row + 2, boxSize, boxSize, 65);
			g.setColor(0);
			g.drawRect(GraphicsUtil.clipX + 2, row + 2, boxSize, boxSize);
			short frame;
			// stageInfo holds 13 shorts per slot; field +2 is a frame, and a negative value means
			// no picture.
			if ((((frame = LevelData.stageInfo[((slotIndexes[index]) * 13 + 2)])) >= 0)) {
				g.clipRect(GraphicsUtil.clipX + 2, row + 2, boxSize, boxSize);
				SpriteTable.drawFrameAligned(g, frame, GraphicsUtil.clipX + cellSize / 2, row + cellSize / 2, 3);
			}
			GraphicsUtil.applyClip(g);
			g.setColor(GraphicsUtil.dimColor(0x00FFFFFF, locked));
			// The text comes from stageInfo field +1, and the drawn number from field +0, the same
			// field that handleKey charges as the entry fee.
			String costStr = TextResources.getString(LevelData.stageInfo[(slotIndexes[index] * 13 + 1)]);
			short level = LevelData.stageInfo[(slotIndexes[index] * 13 + 0)];
			row += 3;
			// The bars show the selected unit's current level in this slot.
			drawBars(g, GameWorld.selectedUnit.slots[slotIndexes[index]], GraphicsUtil.clipX + cellSize + 3, row, textWidth);
			row += (SpriteTable.getFrameHeight(19) + 2);
			g.setColor(0x00FFFFFF);
			canvas.drawScrollingText(g, costStr, 2, GraphicsUtil.clipX + cellSize + 2, row - 2, textWidth, (highlighted));
			GraphicsUtil.applyClip(g);
			GraphicsUtil.drawIconText(g, level, GraphicsUtil.clipX + cellSize + 3, row + 11 + 2, 164);
		}
		if (mode == 9) {
			int boxSize = cellSize - 5;
			Unit localUnit = null;
			byte slotType = -1;
			// Each of the 8 rows owns four bytes of cellMap: +0 a row of cellTypes, +1 a column
			// within it, +2 a flag and +3 the cost left by recalcCosts. cellTypes row 0 is the
			// empty choice, with unit index -1.
			int base = index * 4;
			byte unitIndex;
			if ((((unitIndex = cellTypes[cellMap[base + 0]][0])) >= 0)) {
				localUnit = board.units[unitIndex];
				slotType = cellTypes[cellMap[base + 0]][cellMap[base + 1]];
			}
			GraphicsUtil.applyClip(g);
			if (localUnit != null) {
				drawSlot(g, localUnit.kind, GraphicsUtil.clipX + 2, row + 2, boxSize);
				int value = 0;
				// A zero flag draws frame 14 in the box's corner and leaves value at 0; otherwise
				// value matches what recalcCosts adds to totalValue.
				if (cellMap[base + 2] == 0) {
					GraphicsUtil.applyClip(g);
					SpriteTable.drawFrameAligned(g, 14, GraphicsUtil.clipX + cellSize - 3, row + 3, 24);
				} else {
					value = cellMap[base + 3] * GameWorld.scaleByDifficulty(3);
				}
				int unitX = GraphicsUtil.clipX + cellSize + 3 + 5;
				int unitY = row + 3;
				GraphicsUtil.applyClip(g);
				drawFrame(g, slotType, unitX, unitY);
				// Arrows appear only where moveSelection can still step: left while the column is
				// above 1, right while it is below the last slot column.
				if (highlighted) {
					if (cellMap[base + 1] > 1) {
						drawCursor(g, unitX - 4, unitY + 15, -1);
					}
					if (cellMap[base + 1] < (cellTypes[cellMap[base + 0]].length - 1)) {
						drawCursor(g, unitX + 30 + 3, unitY + 15, 1);
					}
				}
				GraphicsUtil.applyClip(g);
				drawBars(g, board.units[unitIndex].slots[slotType], unitX + 41, unitY + 7, textWidth - 45 - 2);
				if (value > 0) {
					int valueWidth = GraphicsUtil.drawIconText(null, value, 0, 0, 0);
					GraphicsUtil.drawIconText(g, value, GraphicsUtil.clipX + GraphicsUtil.clipWidth - valueWidth, row + 4 + 30, 0);
				}
				GraphicsUtil.applyClip(g);
				g.setColor(0x00FFFFFF);
				GameFont.bodyFont.drawText(g, localUnit.getName(), GraphicsUtil.clipX + cellSize + 3, row + 4 + 30, 20);
			} else {
				g.setColor(0);
				g.fillRect(GraphicsUtil.clipX + 2, row + 2, boxSize, boxSize);
				g.setColor(0x00FF8080);
				canvas.drawScrollingText(g, TextResources.getString(151), 2, GraphicsUtil.clipX + cellSize + 3, row + cellSize / 2 - 11, textWidth, (highlighted));
				if (highlighted) {
					g.setColor(0x00FFFFFF);
					canvas.drawScrollingText(g, TextResources.getString(152), 3, GraphicsUtil.clipX + cellSize + 3, row + cellSize / 2 + 4, textWidth, true);
				}
			}
			GraphicsUtil.applyClip(g);
			g.setColor(0x00FFFFFF);
			g.drawRect(GraphicsUtil.clipX + 2, row + 2, boxSize, boxSize);
			// The box is labelled with the 1-based row number.
			GameFont.bodyFont.drawText(g, Integer.toString(index + 1), GraphicsUtil.clipX + 4, row + 3, 20);
		}
		if (locked) {
			GraphicsUtil.applyClip(g);
			SpriteTable.drawFrameAligned(g, 14, GraphicsUtil.clipX + 3, row + 3, 20);
		}
	}

	public static final void drawLines(Graphics g, String[] lines, int x, int y) {
		GraphicsUtil.applyClip(g);
		g.setColor(0x00FFFFFF);
		// Centres the lines vertically in the cell. Example: cellSize 38, a line height of 13 and
		// two lines start 6 pixels down.
		int i = y + (cellSize - GameFont.bodyFont.getLineHeight() * lines.length) / 2;
		for (int j = 0; j < lines.length; j++) {
			GameFont.bodyFont.drawText(g, lines[j], x, i + GameFont.bodyFont.getLineHeight() * j, 20);
		}
	}

	public static final void drawIconTile(Graphics g, int x, int y, int size, short[] data, int offset, boolean showBadge) {
		drawPattern(g, x, y, size, size, data[(offset + 0)]);
		int i;
		// A negative frame at +1 leaves only the pattern and the border. The frame is centred
		// vertically but never placed above the box top when it is taller than the box.
		if ((((i = data[(offset + 1)])) >= 0)) {
			if (mode == 4) {
				i += 6;
			}
			int j = Math.max((size - SpriteTable.getFrameHeight(i)) / 2, 0);
			g.clipRect(x, y, size, size);
			SpriteTable.drawFrameAligned(g, i, x + size / 2, y + j, 17);
			// The badge needs showBadge, which drawItem passes only in mode 1, and a nonzero field
			// +8.
			if ((showBadge && ((data[(offset + 8)] != 0)))) {
				GraphicsUtil.applyClip(g);
				SpriteTable.drawFrameAligned(g, 161, x + size - 1, y + 2, 24);
			}
		}
		GraphicsUtil.applyClip(g);
		g.setColor(0);
		g.drawRect(x, y, size, size);
	}

	public static final void drawSlot(Graphics g, int slot, int x, int y, int size) {
		int base;
		short[] colors = LevelData.kindInfo;
		// kindInfo holds 9 shorts per kind: +0 pattern, +1 frame, +8 the slot bitmask read by
		// setMode.
		drawPattern(g, x, y, size, size, colors[(base = slot * 9)]);
		short val;
		if ((((val = colors[(base + 1)])) >= 0)) {
			g.clipRect(x, y, size, size);
			SpriteTable.drawFrameAligned(g, colors[(base + 1)], x + cellSize / 2, y + cellSize / 2, 3);
			g.setClip(0, 0, GraphicsUtil.clipWidth, GraphicsUtil.clipHeight);
		}
	}

	// tiles the frame over the box, every other row shifted by half a tile
	public static final void drawPattern(Graphics g, int x, int y, int width, int height, int patternIndex) {
		// The caller's clip is saved here and restored after the tiling.
		ClipStack.pushClip(g);
		int rowIndex = 0;
		int row = y;
		// Tiles are 32 pixels wide and rows 8 apart, and both loops run past the box so its edges
		// are covered. Example: a 54 by 54 box takes 8 rows of 3 tiles.
		while (row <= (y + height + 8)) {
			for (int drawX = x; drawX < (x + width + 16); drawX += 32) {
				int tileX = drawX;
				if ((rowIndex & 0x1) == 0) {
					tileX += 16;
				}
				// The clip is reset to the box before every tile.
				ClipStack.applyClip(g, x, y, width, height);
				SpriteTable.drawFrameAligned(g, patternIndex, tileX, row, 3);
			}
			row += 8;
			rowIndex++;
		}
		ClipStack.popClip(g);
	}

	/**
	 * Wraps one label per row from every other text id starting at firstText, and returns the
	 * tallest label's height, which setMode uses for cellSize. handleKey reads the ids in between:
	 * mode 7 labels start at 279 and its dialogs use 280 plus twice the row, while mode 10 labels
	 * start at 254 and its dialogs use 255 plus twice the row.
	 */
	public static final int layoutLabels(int firstText, int maxWidth) {
		int i = 0;
		labels = new String[itemCount][];
		for (int j = 0; j < itemCount; j++) {
			labels[j] = GraphicsUtil.wrapLines(TextResources.getString(firstText + j * 2), GameFont.bodyFont, maxWidth, null);
			i = Math.max(i, labels[j].length * GameFont.bodyFont.getLineHeight());
		}
		return i;
	}

	/**
	 * Returns false only when mode 6 finds no photos; the menu is then closed, with a notice
	 * dialog shown only if no menu was open before.
	 */
	public static final boolean setMode(int newMode, String newTitle) {
		// Clearing these first means each mode sets only what it needs; anything left at zero gets
		// the defaults near the end.
		itemData = null;
		dataOffset = (itemCount = cellSize = 0);
		if (newMode == 1) {
			itemData = LevelData.kindInfo;
			itemCount = 7;
			stride = 9;
			// toggle starts from the parity of animalsCreated.
			toggle = (byte) (GameWorld.animalsCreated & 1);
		}
		if (newMode == 2) {
			dataOffset = 0;
			itemCount = 7;
			itemData = LevelData.buildingStats;
			stride = 7;
		}
		if (newMode == 3) {
			itemData = LevelData.buildingStats;
			stride = 7;
			// Tier picks a window of buildingStats: tier 0 covers rows 10-12, tier 1 rows 18-26 and tier 2
			// rows 14-17.
			if (tier == 0) {
				dataOffset = 10;
				itemCount = 3;
			}
			if (tier == 1) {
				dataOffset = 18;
				itemCount = 9;
			}
			if (tier == 2) {
				dataOffset = 14;
				itemCount = 4;
			}
			// In mode 3 the given title is replaced by the tier's own string.
			newTitle = TextResources.getString(0x57 + tier);
		}
		if (newMode == 4) {
			dataOffset = 27;
			itemCount = 6;
			itemData = LevelData.buildingStats;
			stride = 7;
		}
		if (newMode == 5) {
			itemData = LevelData.floorCosts;
			stride = 4;
			cellSize = 35;
		}
		if (newMode == 6) {
			entries = PhotoStore.listPhotoIds();
			itemCount = entries.length;
			cellSize = SpriteTable.getFrameHeight(369) + 6;
			if (itemCount == 0) {
				if (mode == 0) {
					Dialog2.showSilently(TextResources.getString(154), TextResources.getString(167));
				}
				mode = 0;
				return false;
			}
			labels = new String[itemCount][];
		}
		if (newMode == 7) {
			itemCount = 8;
			// initPanel runs first because the label width is derived from clipWidth.
			GraphicsUtil.initPanel(null);
			cellSize = Math.max(SpriteTable.getFrameHeight(369), layoutLabels(279, GraphicsUtil.clipWidth - 42)) + 6;
		}
		if (newMode == 10) {
			itemCount = 12;
			GraphicsUtil.initPanel(null);
			cellSize = Math.max(20, layoutLabels(254, GraphicsUtil.clipWidth - 32)) + 6;
		}
		if (newMode == 8) {
			slotIndexes = new int[9];
			short i;
			// Rows are the slots whose bits are set in field +8 of the unit's kind. Example: a
			// mask of 5 gives slots 0 and 2, so itemCount is 2.
			i = LevelData.kindInfo[(GameWorld.selectedUnit.kind * 9 + 8)];
			itemCount = 0;
			for (int slotIdx = 0; slotIdx < 9; slotIdx++) {
				if ((i & 1 << slotIdx) != 0) {
					slotIndexes[itemCount] = slotIdx;
					itemCount++;
				}
			}
			cellSize = 59;
		}
		if (newMode == 9) {
			board = GameWorld.selectedZone;
			Vector vector = new Vector();
			// cellTypes gets the empty choice first, then one row per unit with any used slot: the
			// unit's index, followed by each slot number whose level is above 0.
			vector.addElement(new byte[] { -1 });
			int count;
			for (int unitIdx = 0; unitIdx < board.units.length; unitIdx++) {
				if ((count = board.units[unitIdx].getUsedSlots()) != 0) {
					byte[] arrayOfByte;
					(arrayOfByte = new byte[1 + count])[0] = (byte) unitIdx;
					int j = 1;
					for (int k = 0; k < 9; k++) {
						if (board.units[unitIdx].slots[k] > 0) {
							arrayOfByte[(j++)] = (byte) k;
						}
					}
					vector.addElement(arrayOfByte);
				}
			}
			cellTypes = new byte[vector.size()][];
			vector.copyInto(cellTypes);
			cellMap = new byte[32];
			// cellMap is seeded from the zone's 8 groups of four in board.slots: +0 is matched to
			// that unit's cellTypes row, +1 to the column holding that slot type, and +2 is
			// copied. Bytes with no match stay 0.
			for (int i = 0; i < 32; i += 4) {
				int unitId = board.indexOfUnit(board.slots[(i + 0)]);
				for (int row = 0; row < cellTypes.length; row++) {
					byte[] unit;
					if ((unit = cellTypes[row])[0] != unitId) {
						continue;
					}
					cellMap[(i + 0)] = (byte) row;
					for (int col = 1; col < unit.length; col++) {
						if (board.slots[(i + 1)] == (unit[col])) {
							cellMap[(i + 1)] = (byte) col;
						}
					}
					cellMap[(i + 2)] = board.slots[(i + 2)];
				}
			}
			itemCount = 8;
			cellSize = 59;
			cellSize = 59;
			recalcCosts();
		}
		// Table modes that set no count or size get length divided by stride rows and 59-pixel
		// cells; mode 5 relies on this for its row count.
		if (itemData != null) {
			if (itemCount == 0) {
				itemCount = itemData.length / stride;
			}
			if (cellSize == 0) {
				cellSize = 59;
			}
		}
		// Selection and scroll restart at the top, and flashFrames makes the next paint reset the
		// panel.
		canvas.flashFrames = 1;
		selected = (scrollOffset = 0);
		mode = newMode;
		title = newTitle;
		canvas.refreshInput();
		return true;
	}

	public static final void updateBlink() {
		if (mode == 0) {
			return;
		}
		if (phaseCount != 0) {
			// Advances one phase per second of frameTime. Example: a phaseCount of 3 at 7500 ms
			// gives phase 1.
			blinkPhase = (int) ((canvas.frameTime / 1000L) % phaseCount);
		}
	}

	public static final boolean isActive() {
		if (mode != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true for every key while the menu is open, so keys are consumed even when nothing
	 * matches.
	 */
	public static final boolean handleKey(int key) {
		if (mode == 0) {
			return false;
		}
		if (key == 19) {
			// Mode 1 uses field +3 minus 96 as the unit to place, and closes the menu only if
			// placement begins.
			if ((mode == 1) && GameWorld.beginPlaceUnit(itemData[selected * stride + 3] - 96)) {
				resetAll();
			}
			short towerKind;
			// Modes 2 to 4 select field +1 as the building type; on success a per-mode settings
			// flag is set, and the menu closes before the event fires.
			if (((mode == 2) || (mode == 3) || (mode == 4)) && GameWorld.selectBuildingType((towerKind = itemData[(selected + dataOffset) * stride + 1]))) {
				if (mode == 2) {
					Settings.setFlag(18);
				}
				if (mode == 4) {
					Settings.setFlag(17);
				}
				if (mode == 3) {
					Settings.setFlag(19);
				}
				resetAll();
				EventTrigger.checkEvent(0, towerKind);
			}
		}
		if (key == 3) {
			if (mode == 5) {
				short buildKind;
				GameWorld.selectBuildKind((buildKind = itemData[(selected + dataOffset) * 4 + 0]));
				resetAll();
				EventTrigger.checkEvent(0, buildKind);
			}
			if (mode == 8) {
				Territory zone = GameWorld.selectedUnit.zone;
				int slot = slotIndexes[selected];
				// Refusals come in this order: the zone lacks support for the slot (the message
				// names it from stageInfo +1 and +3), the level is already 5, or the entry fee
				// from stageInfo +0 exceeds funds. Otherwise TrackScreen gets the stage, the next
				// level and the unit, and screen 6 opens.
				if (!zone.hasSlotSupport(slot)) {
					TextResources.appendMessage(TextResources.getString(LevelData.stageInfo[(13 * slot + 1)]));
					TextResources.appendMessage(GameWorld.getNameOf(LevelData.stageInfo[(13 * slot + 3)]));
					Dialog2.showSilently(TextResources.getString(78), TextResources.getText(207));
				} else {
					TrackScreen.level = GameWorld.selectedUnit.slots[slotIndexes[selected]];
					if (TrackScreen.level == 5) {
						Dialog2.showSilently(TextResources.getString(78), TextResources.getString(211));
					} else {
						TrackScreen.entryFee = LevelData.stageInfo[(slotIndexes[selected] * 13 + 0)];
						if (TrackScreen.entryFee > GameWorld.funds) {
							Dialog2.showSilently(TextResources.getString(23), TextResources.getString(184));
						} else {
							TrackScreen.stage = slotIndexes[selected];
							TrackScreen.level++;
							TrackScreen.player = GameWorld.selectedUnit;
							canvas.setScreen(6);
							resetAll();
						}
					}
				}
			}
		}
		if (key == 23) {
			if (mode == 6) {
				PhotoStore.loadPhoto(entries[itemCount - 1 - selected], 1);
			}
			if (mode == 7) {
				PhotoStore.loadPhoto(1 + selected, 2);
			}
		}
		if (key == 22) {
			if (mode == 10) {
				TextResources.appendCode(50000);
				Dialog2.showTyped(TextResources.getString(83), TextResources.getText(255 + selected * 2), 5);
			}
			if (mode == 7) {
				Dialog2.showTyped(TextResources.getString(83), TextResources.getString(280 + selected * 2), 3);
			}
		}
		// Writes each cellMap row back into board.slots: empty rows clear +0, and the others store
		// the unit's slot, the chosen slot type, the flag and the cost. The count of filled rows
		// goes to event 11 before the visit fee is recalculated.
		if (key == 18) {
			int i = 0;
			for (int j = 0; j < 32; j += 4) {
				if (cellTypes[cellMap[j + 0]][0] < 0) {
					board.slots[(j + 0)] = 0;
				} else {
					board.slots[(j + 0)] = (byte) board.units[cellTypes[cellMap[(j + 0)]][0]].slot;
					board.slots[(j + 1)] = (cellTypes[cellMap[j + 0]][cellMap[j + 1]]);
					board.slots[(j + 2)] = cellMap[(j + 2)];
					board.slots[(j + 3)] = cellMap[(j + 3)];
					i++;
				}
			}
			EventTrigger.checkEvent(11, i);
			board.recalcVisitFee();
			resetAll();
		}
		if (key == 2) {
			// Closes the menu with no action.
			resetAll();
		}
		return true;
	}

	public static final boolean refresh() {
		if (mode == 0) {
			return false;
		}
		// A locked row shows only the 4 bit; otherwise each mode picks one soft-key set, with mode
		// 7 choosing by flag 24 plus the row, as drawItem does.
		SoftKeyBar.setSoftKeys((isLocked(selected) ? 0 : (mode == 9 ? 262144
				: (mode >= 1) && (mode <= 4) ? 524288 : mode == 10 ? 4194304 : mode == 6 ? 8388608
						: mode == 7 ? (Settings.isFlagSet((24 + selected)) ? 8388608 : 4194304) : 8)) | 4);
		// In mode 9 a positive total is appended to the title in parentheses.
		TitleBar.setTitle(((mode == 9) && (totalValue > 0) ? new StringBuffer().append(title).append(" (")
				.append(TextResources.formatCode(totalValue)).append(")").toString() : title));
		// Blinking and text scrolling restart, so a new selection begins at its first phase.
		blinkPhase = 0;
		canvas.resetScroll(2);
		canvas.resetScroll(3);
		canvas.clearKeys();
		return true;
	}

	/**
	 * Fills cellMap +3 for mode 9 and derives totalValue from it.
	 */
	public static final void recalcCosts() {
		for (int i = 0; i < 32; i += 4) {
			byte[] types;
			byte unitIdx;
			// First pass: each row's cost is the chosen unit's level in the chosen slot, or 0 for
			// the empty choice.
			if ((((unitIdx = (types = cellTypes[cellMap[i + 0]])[0])) >= 0)) {
				byte typeIdx = types[cellMap[i + 1]];
				byte costValue = board.units[unitIdx].slots[typeIdx];
				cellMap[i + 3] = costValue;
			} else {
				cellMap[i + 3] = 0;
			}
		}
		// Second pass counts each cellTypes row and column pair once. For row i, that row and
		// every later row with the same pair are zeroed, and the first with the highest cost gets
		// its value back; since a pair always yields the same cost, the first row keeps it.
		// Example: rows 0 and 3 pick the same slot at level 2, so row 3 ends at 0.
		for (int i = 0; i < 8; i++) {
			int bestPos = -1;
			int bestUnit = -1, bestType = -1, bestCost = -1;
			for (int j = i * 4; j < 32; j += 4) {
				int unit = cellMap[j + 0],
						typeV = cellMap[j + 1],
						cost = cellMap[j + 3];
				if ((bestPos < 0) || ((unit == bestUnit) && (typeV == bestType))) {
					cellMap[j + 3] = 0;
					if (cost > bestCost) {
						bestPos = j;
						bestUnit = unit;
						bestType = typeV;
						bestCost = cost;
					}
				}
			}
			if (bestPos >= 0) {
				cellMap[bestPos + 3] = (byte) bestCost;
			}
		}
		totalValue = 0;
		// Only flagged rows count, each cost times the difficulty-scaled 3, matching the value
		// that drawItem shows.
		for (int i = 0; i < 32; i += 4) {
			if (cellMap[i + 2] != 0) {
				totalValue += cellMap[i + 3] * GameWorld.scaleByDifficulty(3);
			}
		}
		canvas.refreshInput();
	}

	public static final boolean moveSelection() {
		if (mode == 0) {
			return false;
		}
		int i = selected;
		if (mode == 9) {
			byte unitIdx = cellMap[selected * 4 + 0];
			int base = selected * 4;
			boolean changed = false;
			// Action 128 moves the selected row to the next cellTypes row, wrapping to the empty
			// choice, and restarts at column 1; actions 1 and 2 step the column within its row.
			// Every change sets the flag to 2.
			if (canvas.gameAction == 128) {
				cellMap[base + 0] = (byte) ((unitIdx + 1) % cellTypes.length);
				cellMap[base + 1] = 1;
				cellMap[base + 2] = 2;
				changed = true;
			}
			if (canvas.gameAction == 1 && (cellMap[base + 1] > 1)) {
				cellMap[base + 1]--;
				cellMap[base + 2] = 2;
				changed = true;
			}
			if ((canvas.gameAction == 2) && (cellMap[base + 1] < (cellTypes[unitIdx].length - 1))) {
				cellMap[base + 1]++;
				cellMap[base + 2] = 2;
				changed = true;
			}
			if (changed) {
				canvas.clearKeys();
				recalcCosts();
				refresh();
			}
		} else if (mode == 3) {
			// In mode 3, actions 1 and 2 cycle tier through three values and rebuild the list,
			// which also moves the selection back to 0.
			if (canvas.gameAction == 1) {
				tier = (byte) GraphicsUtil.prevIndex(tier, 3);
				setMode(3, title);
			}
			if (canvas.gameAction == 2) {
				tier = (byte) GraphicsUtil.nextIndex(tier, 3);
				setMode(3, title);
			}
		} else {
			// In the other modes actions 1 and 2 jump three rows at a time.
			if (canvas.gameAction == 1) {
				selected -= 3;
			}
			if (canvas.gameAction == 2) {
				selected += 3;
			}
		}
		// Actions 4 and 8 step one row in every mode, and the clamp keeps the result in range.
		// Example: row 1 with action 1 goes to -2 and is clamped to 0.
		if (canvas.gameAction == 4) {
			selected--;
		}
		if (canvas.gameAction == 8) {
			selected++;
		}
		selected = GraphicsUtil.clamp(0, selected, itemCount - 1);
		if (selected != i) {
			refresh();
		}
		return true;
	}

	/**
	 * Key 35 in mode 1 only flips toggle; all other keys go to moveSelection, which reads
	 * canvas.gameAction rather than key.
	 */
	public static final boolean handleAltKey(int key) {
		if ((mode == 1) && ((key == 35))) {
			toggle = (byte) (toggle ^ 0x1);
			return true;
		}
		return moveSelection();
	}

	/**
	 * Draws one frame-19 bar per level, 10 pixels apart, and nothing for 0. width estimates one
	 * bar plus the number, and a narrower w shifts the start left. When w is below 57 and value is
	 * at least 2, only one bar is drawn, followed by the number. Example: value 4 with w 40 draws
	 * one bar, then 4 at 18 pixels to the right.
	 */
	public static final void drawBars(Graphics g, int value, int x, int y, int w) {
		ClipStack.pushClip(g);
		int width;
		width = 18 + GameFont.bodyFont.stringWidth(new StringBuffer().append(value).toString());
		if (w < width) {
			x += w - width;
		}
		for (int i = 0; i < value; i++) {
			ClipStack.restoreClip(g);
			if ((i == 1) && (w < 57)) {
				x += 8;
				y += 2;
				g.setColor(16777215);
				GameFont.bodyFont.drawText(g, new StringBuffer().append(value).toString(), x, y, 20);
				break;
			}
			SpriteTable.drawFrameAligned(g, 19, x, y, 20);
			x += 10;
		}

		ClipStack.popClip(g);
	}

	/**
	 * Fills a 30 by 30 box with a 2 by 2 grid of frame 76 clipped to the box, then centres one
	 * frame: 15 plus frame below 4, otherwise 368 plus frame, so 2 gives 17 and 5 gives 373. The
	 * white border sits one pixel outside the box.
	 */
	public static final void drawFrame(Graphics g, int frame, int x, int y) {
		ClipStack.pushClip(g);
		for (int i = 0; i < 30; i += 20) {
			for (int j = 0; j < 30; j += 20) {
				g.clipRect(x, y, 30, 30);
				SpriteTable.drawFrameAligned(g, 76, x + i, y + j, 20);
				ClipStack.restoreClip(g);
			}
		}
		SpriteTable.drawFrameAligned(g, ((frame < 4 ? 15 + frame : 368 + frame)), x + 15, y + 15, 3);
		ClipStack.popClip(g);
		g.setColor(16777215);
		g.drawRect(x - 1, y - 1, 31, 31);
	}

	/**
	 * Building window used by mode 3, from 0 to 2.
	 */
	public static byte tier;
	/**
	 * 0 means closed; 1 to 10 pick the row source and the drawing branch.
	 */
	public static int mode;
	public static int itemCount;
	/**
	 * Pixel offset of the list top, kept around the selected row by paint.
	 */
	public static int scrollOffset;
	public static int selected;
	/**
	 * Shorts per record in itemData.
	 */
	public static int stride;
	public static int cellSize;
	public static short[] itemData;
	/**
	 * Records skipped before the first row.
	 */
	public static int dataOffset;
	public static String title;
	/**
	 * Photo ids for mode 6, shown in reverse.
	 */
	public static int[] entries;
	/**
	 * Maps mode 8 rows to slot numbers.
	 */
	public static int[] slotIndexes;
	/**
	 * Mode 9 state: 8 rows of four bytes.
	 */
	public static byte[] cellMap;
	public static byte[][] cellTypes;
	/**
	 * Sum shown in the mode 9 title.
	 */
	public static int totalValue;
	public static Territory board;
	/**
	 * Bit 0 picks frame 389 or 390 in mode 1.
	 */
	public static byte toggle;
	public static String[][] labels;
	/**
	 * Which value a highlighted row shows when its values do not fit; phaseCount is how many
	 * phases it cycles through.
	 */
	public static int blinkPhase;
	public static int phaseCount;
}
