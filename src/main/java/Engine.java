import javax.microedition.lcdui.Graphics;

/**
 * The in-game Manage menus: '*' the zoo, '0' the selected exhibit and '#' the selected animal.
 * Each menu holds 8 icons, 4 on each side strip of the map, named by strings 58 + menu * 8 +
 * item and titled 84 + menu. screenState is 0 while a menu is open, 1 while the animal status
 * panel shows and 2 when nothing of Engine's is open.
 */
public final class Engine {

	public static int screenState = 2;
	public static boolean infoVisible;
	public static int menu;
	public static int selected;

	/**
	 * Commands 24, 25 and 26 open the menus; their soft-key labels are texts 26 to 28.
	 */
	public static final int commandForKey(int key) {
		if (key == 42) {
			return 24;
		}
		if (key == 48) {
			return 25;
		}
		if (key == 35) {
			return 26;
		}
		return -1;
	}

	public static final void init() {
		reset();
	}

	public static final void reset() {
		screenState = 2;
		infoVisible = false;
		Toast.clearToast();
	}

	/**
	 * The pause menu comes up over the map, so whatever Engine has open is closed first, and an
	 * animal selection ends.
	 */
	public static final void onPause() {
		if (screenState != 2) {
			hideInfo();
			GameWorld.clearMode();
		}
	}

	public static final void hideInfo() {
		reset();
		canvas.refreshInput();
	}

	public static final void open(int newMenu) {
		if (newMenu == 1 && !GameWorld.selectZoneAt(true)) {
			Dialog2.showSilently(TextResources.getString(85), TextResources.getString(169));
			return;
		}
		if (newMenu == 2 && GameWorld.selectUnitAt(0) == null) {
			Dialog2.showSilently(TextResources.getString(86), TextResources.getString(170));
			return;
		}
		menu = newMenu;
		selected = 0;
		screenState = 0;
		EventTrigger.checkEvent(5, 24 + menu);
		canvas.refreshInput();
	}

	public static final boolean handleCommand(int cmd) {
		if (screenState == 2) {
			if (cmd < 24 || cmd > 26 || GameWorld.mode != 0) {
				return false;
			}
			open(cmd - 24);
			return true;
		}
		if (cmd == 2) {
			if (screenState == 1) {
				infoVisible = false;
				screenState = 0;
				canvas.refreshInput();
			} else {
				hideInfo();
				GameWorld.clearMode();
			}
		}
		if (cmd == 3 && screenState == 0) {
			EventTrigger.checkEvent(5, 58 + menu * 8 + selected + 12);
			choose(menu * 8 + selected);
		}
		return true;
	}

	/**
	 * Runs item n (0..23) of the three menus. Items that hand the map to a GameWorld mode or an
	 * ItemMenu2 list close the menu first; switching exhibits, cleaning the filter, demolishing
	 * (until it is confirmed) and the animal items after Move and Status keep it open.
	 */
	public static final void choose(int n) {
		Unit unit = GameWorld.selectedUnit;
		if (n != 11 && n != 13 && n != 15 && n < 18) {
			hideInfo();
		}
		switch (n) {
			case 0:
				TextResources.appendInt(GameWorld.currentDay());
				TextResources.appendInt(GameWorld.zones.length);
				TextResources.appendInt(GameWorld.animalsCreated);
				TextResources.appendInt(GameWorld.visitorCount);
				TextResources.appendInt(GameWorld.visitorHappiness);
				TextResources.appendInt(GameWorld.visitorCount);
				TextResources.appendCode(GameWorld.funds);
				TextResources.appendCode(GameWorld.fundsChange);
				TextResources.appendInt(GameWorld.rating);
				Dialog2.show(TextResources.getString(58), TextResources.getText(GameWorld.levelIndex < 0 ? 172 : 171));
				break;
			case 1:
				if (GameWorld.zones.length >= 8) {
					TextResources.appendInt(8);
					Dialog2.showSilently(TextResources.getString(59), TextResources.getText(192));
				} else {
					GameWorld.beginNewZone();
				}
				break;
			case 2:
				GameWorld.beginPath();
				break;
			case 3:
				GameWorld.pickNearestUnit();
				GameWorld.refreshView();
				break;
			case 4:
				ItemMenu2.setMode(2, TextResources.getString(62));
				break;
			case 5:
				GameWorld.enterPreview();
				GameWorld.refreshView();
				break;
			case 6:
				if (GameWorld.fastForward) {
					GameWorld.stopFastForward();
				} else {
					GameWorld.startFastForward();
				}
				break;
			case 7:
				GameWorld.focusPicked();
				break;
			case 8:
				ItemMenu2.setMode(1, TextResources.getString(66));
				break;
			case 11:
				GameWorld.selectZone(GraphicsUtil.nextIndex(GameWorld.zoneIndexOfKind(GameWorld.selectedZone.freeSlot), GameWorld.zones.length));
				GameWorld.refreshView();
				break;
			case 9:
				ItemMenu2.setMode(5, TextResources.getString(67));
				break;
			case 10:
				ItemMenu2.setMode(3, null);
				break;
			case 12:
				ItemMenu2.setMode(4, TextResources.getString(70));
				break;
			case 13:
				GameWorld.repairBuilding();
				break;
			case 14:
				if (GameWorld.selectedZone.totalRating() == 0) {
					Dialog2.showSilently(TextResources.getString(72), TextResources.getString(212));
				} else {
					ItemMenu2.setMode(9, TextResources.getString(72));
				}
				break;
			case 15:
				if (GameWorld.sellZone()) {
					hideInfo();
				}
				break;
			case 16:
				GameWorld.beginMove();
				break;
			case 17:
				infoVisible = true;
				screenState = 1;
				break;
			case 18:
				if (unit.getCleanliness() > 0) {
					unit.repair();
				} else {
					TextResources.appendMessage(unit.getName());
					Dialog2.showSilently(TextResources.getString(76), TextResources.getText(117));
				}
				break;
			case 19:
				GameWorld.selectUnitAt(2);
				break;
			case 20:
				if (LevelData.kindInfo[unit.kind * 9 + 8] == 0) {
					TextResources.appendMessage(unit.getName());
					Dialog2.showSilently(TextResources.getString(78), TextResources.getText(206));
				} else {
					ItemMenu2.setMode(8, TextResources.getString(78));
				}
				break;
			case 21:
				Settings.setFlag(23);
				Dialog.showItem(unit);
				break;
			case 22:
				Dialog2.show(TextResources.getString(80), unit.getStatusText());
				break;
			case 23:
				if (GameWorld.resetUnitOrSell()) {
					hideInfo();
				}
				break;
		}
		canvas.refreshInput();
	}

	/**
	 * Directions move the highlight: up and down step through the 8 items, left and right jump
	 * to the same row of the other side. Every key is kept from the map while Engine is open.
	 */
	public static final boolean handleKey(int key) {
		if (screenState == 2) {
			int cmd = commandForKey(key);
			return cmd >= 0 && handleCommand(cmd);
		}
		if (screenState == 0) {
			int i = selected;
			if (canvas.gameAction == 4) {
				selected = GraphicsUtil.prevIndex(selected, 8);
			}
			if (canvas.gameAction == 8) {
				selected = GraphicsUtil.nextIndex(selected, 8);
			}
			if (canvas.gameAction == 1) {
				selected &= 3;
			}
			if (canvas.gameAction == 2) {
				selected |= 4;
			}
			if (selected != i) {
				canvas.refreshInput();
			}
		}
		return true;
	}

	/**
	 * Sets the title and soft keys, SELECT and BACK on a menu and BACK on the status panel, and
	 * names the highlighted item beside its icon.
	 */
	public static final boolean refresh() {
		if (screenState == 2) {
			return false;
		}
		if (screenState == 1) {
			TitleBar.setTitle(TextResources.getString(75));
			SoftKeyBar.setSoftKeys(4);
			Toast.clearToast();
			return true;
		}
		TitleBar.setTitle(TextResources.getString(84 + menu));
		SoftKeyBar.setSoftKeys(12);
		Toast.showToast(TextResources.getString(58 + menu * 8 + selected), selected < 4 ? getMargin() + 2 : 238 - getMargin(), iconY(selected) + 7, selected < 4 ? 0 : 8);
		return true;
	}

	/**
	 * A menu closes once the map leaves the mode it was opened in (0, or 6 for the animal menu),
	 * for example when a list it opened starts placing something.
	 */
	public static final void update() {
		if (screenState != 2 && GameWorld.mode != (menu == 2 ? 6 : 0) && !ItemMenu2.isActive()) {
			hideInfo();
		}
	}

	public static final int iconY(int item) {
		return 56 + (item & 3) * 58;
	}

	public static final void paint(Graphics g) {
		if (screenState == 1) {
			if (GameWorld.selectedUnit != null) {
				GameWorld.selectedUnit.drawStatusBars(g);
			}
			return;
		}
		if (screenState != 0) {
			return;
		}
		// A page or list opened over the menu is first painted here, into the back buffer; the
		// label comes back with refresh once the icons have the keys again.
		if (Dialog.isVisible() || ItemMenu2.isActive()) {
			Toast.clearToast();
		}
		for (int i = 0; i < 8; i++) {
			int x = i < 4 ? 2 : 240 - getMargin() + 2;
			int y = iconY(i);
			GraphicsUtil.resetClip(g);
			GraphicsUtil.drawFrame(g, x, y, 30, 30, 3);
			SpriteTable.drawFrameAligned(g, 392 + menu * 8 + i, x + 15, y + 15, 3);
			GraphicsUtil.resetClip(g);
			g.setColor(i == selected ? 0xFFFFFF : 0x13D69);
			g.drawRect(x - 1, y - 1, 31, 31);
		}
	}

	public static final int getMargin() {
		if (screenState == 0) {
			return 34;
		}
		return 0;
	}
}
