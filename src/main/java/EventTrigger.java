/**
 * Drives a scripted sequence for each level, where each level has a table of rows that move a
 * stage counter forward when a matching game event is reported. initEvents builds the tables once
 * and resets the progress fields, and it must run before checkEvent, which indexes the tables.
 * Other code reports events through checkEvent with a type and an extra value. The first row that
 * fits the current stage advances the stage and may leave a message id in pendingMessage, which
 * the next checkEvent call shows in a dialog. processMessages separately collects hint ids from
 * Settings flags and world contents, and shows one of them at random.
 */
public final class EventTrigger {
	public static final void initEvents() {
		// The tables are built only on the first call; later calls keep them and reset only the
		// progress fields below.
		if (events == null) {
			events = new short[10][];

			// Event data per level index
			// Row format: [(nextStage << 8) | requiredStage, eventType, min, max, messageId]
			// For type 4 only min is used, compared with the number of type 4 events counted
			final short[] e0 = {
				(1 << 8) | 0, 4, 1, 0, 295,
				(2 << 8) | 1, 4, 1, 0, 296,
				(3 << 8) | 2, 4, 1, 0, 297,
				(4 << 8) | 3, 5, 25, 0, 298,
				(5 << 8) | 4, 5, 82, 0, 299,
				(6 << 8) | 5, 0, 47, 47, 300,
				(7 << 8) | 6, 1, 47, 47, 301,
				(8 << 8) | 7, 2, 0, 0, 302,
				(9 << 8) | 8, 5, 80, 0, 303,
				(11 << 8) | 9, 4, 1, 0, 304,
				(11 << 8) | 10, 4, 60, 0, 304,
				(10 << 8) | 11, 4, 60, 0, 305
			};
			events[0] = e0;

			// Rows must stay sorted by required stage, because checkEvent stops scanning at the
			// first row of the reported type that needs a later stage. Several rows may share a
			// required stage to offer branches: the two stage 5 rows here lead to 20 or to 6.
			final short[] e1 = {
				(1 << 8) | 0, 4, 1, 0, 306,
				(2 << 8) | 1, 5, 24, 0, 307,
				(3 << 8) | 2, 5, 71, 0, 0,
				(4 << 8) | 3, 4, 0, 0, 308,
				(5 << 8) | 4, 3, 0, 0, 309,
				(20 << 8) | 5, 1, 2, 0, 310,
				(6 << 8) | 5, 1, 1, 0, 310,
				(7 << 8) | 6, 5, 79, 0, 312,
				(8 << 8) | 7, 0, 62, 0, 313,
				(9 << 8) | 8, 1, 62, 0, 0,
				(10 << 8) | 9, 2, 0, 0, 315,
				(11 << 8) | 10, 3, 0, 0, 309,
				(12 << 8) | 11, 1, 2, 0, 310,
				(13 << 8) | 12, 5, 79, 0, 311,
				(14 << 8) | 13, 0, 64, 0, 314,
				(15 << 8) | 14, 1, 64, 0, 0,
				(30 << 8) | 15, 2, 0, 0, 0,
				(21 << 8) | 20, 5, 79, 0, 311,
				(22 << 8) | 21, 0, 64, 0, 314,
				(23 << 8) | 22, 1, 64, 0, 0,
				(24 << 8) | 23, 2, 0, 0, 315,
				(25 << 8) | 24, 3, 0, 0, 309,
				(26 << 8) | 25, 1, 1, 0, 310,
				(27 << 8) | 26, 5, 79, 0, 312,
				(28 << 8) | 27, 0, 62, 0, 313,
				(29 << 8) | 28, 1, 62, 0, 0,
				(30 << 8) | 29, 2, 0, 0, 0,
				(31 << 8) | 30, 4, 1, 0, 316,
				(31 << 8) | 31, 4, 60, 0, 316
			};
			events[1] = e1;

			// From stage 1, a type 6 event leads to 10, while type 1 with 35 or 34 leads to 5;
			// both branches later rejoin at stage 7.
			final short[] e2 = {
				(1 << 8) | 0, 4, 1, 0, 317,
				(10 << 8) | 1, 6, 0, 0, 318,
				(5 << 8) | 1, 1, 35, 0, 320,
				(5 << 8) | 1, 1, 34, 0, 320,
				(6 << 8) | 5, 6, 0, 0, 318,
				(7 << 8) | 6, 7, 3, 0, 321,
				(7 << 8) | 7, 4, 60, 0, 321,
				(11 << 8) | 10, 7, 3, 0, 319,
				(12 << 8) | 11, 1, 35, 0, 320,
				(12 << 8) | 11, 1, 34, 0, 320,
				(7 << 8) | 12, 4, 1, 0, 321
			};
			events[2] = e2;

			// A next stage of 99 ends the sequence, since no row requires a stage that high and
			// every row is then skipped.
			final short[] e3 = {
				(1 << 8) | 0, 4, 1, 0, 322,
				(2 << 8) | 1, 4, 1, 0, 323,
				(3 << 8) | 2, 5, 83, 0, 324,
				(4 << 8) | 3, 4, 1, 0, 325,
				(99 << 8) | 4, 5, 88, 0, 326
			};
			events[3] = e3;

			final short[] e4 = {
				(1 << 8) | 0, 4, 1, 0, 327,
				(2 << 8) | 1, 7, 5, 0, 328,
				(3 << 8) | 2, 5, 84, 0, 329,
				(4 << 8) | 3, 4, 1, 0, 330,
				(99 << 8) | 4, 11, 1, 8, 331
			};
			events[4] = e4;

			// Several type 1 values each fire once without leaving stage 4; only a type 4 count of
			// 120 moves on to 5.
			final short[] e5 = {
				(1 << 8) | 0, 4, 1, 0, 332,
				(2 << 8) | 1, 5, 72, 0, 333,
				(3 << 8) | 2, 8, 0, 0, 334,
				(4 << 8) | 3, 4, 30, 20, 335,
				(4 << 8) | 4, 1, 22, 0, 336,
				(4 << 8) | 4, 1, 21, 0, 337,
				(4 << 8) | 4, 1, 20, 0, 338,
				(4 << 8) | 4, 1, 25, 26, 339,
				(4 << 8) | 4, 1, 23, 0, 340,
				(4 << 8) | 4, 1, 24, 0, 341,
				(5 << 8) | 4, 4, 120, 0, 342,
				(6 << 8) | 5, 4, 1, 0, 343,
				(7 << 8) | 6, 0, 37, 0, 344,
				(99 << 8) | 7, 4, 35, 0, 345
			};
			events[5] = e5;

			final short[] e6 = {
				(1 << 8) | 0, 4, 1, 0, 346,
				(99 << 8) | 1, 10, 4, 0, 347
			};
			events[6] = e6;

			final short[] e7 = {
				(99 << 8) | 0, 4, 1, 0, 355
			};
			events[7] = e7;

			final short[] e8 = {
				(99 << 8) | 0, 4, 1, 0, 356
			};
			events[8] = e8;

			final short[] e9 = {
				(99 << 8) | 0, 4, 1, 0, 357
			};
			events[9] = e9;
		}
		// Calling initEvents again rewinds the level's script; deferMessage keeps its value.
		mask = 0;
		pendingMessage = 0;
		dayCount = 0;
		stage = 0;
	}

	// Get a condition where new stage is triggered
	public final static void checkEvent(final int eventType, final int eventCheckExtraInfo) {
		// An event reported while either dialog is open is dropped, not counted.
		if (Dialog.isVisible() || Dialog2.isVisible()) {
			return;
		}
		if (GameWorld.levelIndex < 0 || GameWorld.levelIndex >= events.length) {
			return;
		}
		// Show any pending message
		if (pendingMessage != 0) {
			// Subtracting 348 here and adding it back in getMessageText restores the text id, so
			// id 295 is fetched as text 295, while ids 355 to 357 become indexes 7 to 9 and get
			// their extra values appended.
			Dialog.show(ItemMenu.levelLabel(GameWorld.levelIndex), getMessageText(pendingMessage - 348), 4);
			pendingMessage = 0;
			// Showing a message restarts the type 4 count, so count-based rows measure from the
			// last shown message.
			dayCount = 0;
			deferMessage = false;
		}
		// Count type 4 events
		if (eventType == 4) {
			dayCount++;
			if (!Settings.isFlagSet(3) && deferMessage) {
				// Stores the message whose index equals the level and stops; the event has already
				// been counted.
				pendingMessage = GameWorld.levelIndex + 348;
				return;
			}
		}

		// Level 0 at stages 8 and 9 sets the HUD tier
		if (GameWorld.levelIndex == 0) {
			if (stage == 8 || stage == 9) {
				if (!ItemMenu2.isActive()) {
					ItemMenu2.tier = 1;
				}
			}
		}

		final short[] curEvents = events[GameWorld.levelIndex];
		// Rows are five shorts wide, so i steps through row offsets; the break below lets at most
		// one row fire per call.
		for (int i = 0; i < curEvents.length; i += 5) {
			final short triggerStage = curEvents[i + 0];
			if ((triggerStage & 0xFF) < stage) {
				continue;
			}
			if (eventType != curEvents[i + 1]) {
				continue;
			}

			if ((triggerStage & 0xFF) > stage) {
				// Because rows are sorted, a row of this type that needs a later stage means no
				// remaining row can match yet.
				return;
			}

			// For eventType 4 only min is used; otherwise [min, max], or an exact match when max is 0
			final int min = curEvents[i + 2], max = curEvents[i + 3];
			boolean match;
			if (eventType == 4) {
				match = dayCount >= min;
			} else {
				// Example: the level 5 row with min 25 and max 26 matches 25 or 26, while a row
				// with min 47 and max 0 needs exactly 47.
				match = max == 0 ? eventCheckExtraInfo == min : eventCheckExtraInfo >= min && eventCheckExtraInfo <= max;
			}
			if (!match) {
				continue;
			}
			// Level index 4: event type 7 requires at least 2 slots
			if (eventType == 7 && GameWorld.levelIndex == 4) {
				if (TrackScreen.player.getUsedSlots() < 2) {
					continue;
				}
			}
			// Events other than type 4 fire only once
			if (eventType != 4 && (mask & 1 << i) != 0) {
				continue;
			}
			// Reset the type 4 count on other events
			if (eventType != 4) {
				dayCount = 0;
			}
			if (Settings.isFlagSet(3)) {
				// Masking keeps the id non-negative, and a row with id 0 leaves nothing pending.
				// With flag 3 clear, the stage still advances but no message is kept.
				pendingMessage = curEvents[i + 4] & 0x7FFF;
			}
			mask |= 1 << i;

			// The high byte is the next stage, so (11 << 8) | 9 moves stage 9 to 11.
			stage = triggerStage >> 8;
			// Reset holding button
			canvas.heldKey = 0;
			break;
		}
	}

	/**
	 * callers reset queueSize first; one processMessages pass queues at most nine ids into the 20
	 * slots.
	 */
	public static final void queueMessage(final int messageId) {
		if (messageQueue == null) {
			messageQueue = new int[20];
		}
		messageQueue[queueSize++] = messageId;
	}

	public static final void processMessages() {
		// 1 shifted by the mode is tested against bits 0 and 6, so only modes 0 and 6 continue.
		if ((1 << GameWorld.mode & (1 << 0 | 1 << 6)) == 0) {
			return;
		}
		queueSize = 0;
		Unit untrainedUnit = null;
		// The first pass only ever queues 361, and setting flag 8 keeps it from being queued
		// again.
		if (!Settings.isFlagSet(8)) {
			queueMessage(361);
			Settings.setFlag(8);
		} else if (GameWorld.zones.length == 0) {
			if (!Settings.isFlagSet(9)) {
				queueMessage(362);
			}
		} else {
			Settings.setFlag(9);
			// The scan is skipped once flag 14 is set. untrainedUnit then stays null and flags 10
			// and 11 keep their earlier values.
			if (!Settings.isFlagSet(14)) {
				// untrainedUnit ends as the last scanned unit that has slots, and it is kept only
				// if none of that unit's slots is positive.
				for (int i = 0; i < GameWorld.zones.length; i++) {
					final Territory zone = GameWorld.zones[i];
					for (int j = 0; j < zone.units.length; j++) {
						Settings.setFlag(10);
						final Unit unit = zone.units[j];
						if (unit.slots != null) {
							Settings.setFlag(11);
							untrainedUnit = unit;
							for (int k = 0; k < unit.slots.length; k++) {
								if (unit.slots[k] > 0) {
									untrainedUnit = null;
									break;
								}
							}
						}
					}
					// Setting flag 14 stops future scans, but the current scan still visits the
					// remaining zones.
					if (!Settings.isFlagSet(14) && zone.isOccupied()) {
						Settings.setFlag(14);
					}
				}
			}
			if (!Settings.isFlagSet(10)) {
				queueMessage(363);
			} else {
				if (!Settings.isFlagSet(15)) {
					queueMessage(365);
				}
				if (!Settings.isFlagSet(23)) {
					queueMessage(366);
				}
				if (!Settings.isFlagSet(16)) {
					queueMessage(372);
				} else {
					if (!Settings.isFlagSet(21)) {
						queueMessage(375);
					}
					if (!Settings.isFlagSet(22)) {
						queueMessage(376);
					}
				}
				if (!Settings.isFlagSet(17)) {
					queueMessage(364);
				}
				if (!Settings.isFlagSet(19)) {
					queueMessage(368);
				}
				// From Settings.level 3 on, 367 is offered when no unit has slots and 373 names an
				// untrained unit; otherwise flag 12 is set and 374 is offered until flag 14 is
				// set.
				if (Settings.level >= 3) {
					if (!Settings.isFlagSet(11)) {
						queueMessage(367);
					} else if (untrainedUnit != null) {
						if (!Settings.isFlagSet(12)) {
							queueMessage(373);
						}
					} else {
						Settings.setFlag(12);
						if (!Settings.isFlagSet(14)) {
							queueMessage(374);
						}
					}
				}
			}
			if (!Settings.isFlagSet(13)) {
				queueMessage(369);
			}
			if (!Settings.isFlagSet(20)) {
				queueMessage(370);
			} else if (!Settings.isFlagSet(18)) {
				queueMessage(371);
			}
		}
		if (queueSize > 0) {
			// Show one randomly chosen queued message
			int messageIndex = messageQueue[canvas.randomInt(queueSize)];
			String messageText;
			if (messageIndex == 373) {
				// Not null here, since 373 is queued only when untrainedUnit is set.
				TextResources.appendMessage(untrainedUnit.getKindName());
				messageText = TextResources.getText(messageIndex);
			} else {
				// Flags 21 and 22 are set only when their message is the one drawn, so 375 and 376
				// stay in the pool until chosen, even when flag 3 keeps the dialog hidden.
				if (messageIndex == 375) {
					Settings.setFlag(21);
				}
				if (messageIndex == 376) {
					Settings.setFlag(22);
				}
				messageText = TextResources.getString(messageIndex);
			}
			if (Settings.isFlagSet(3)) {
				Dialog.show(ItemMenu.levelLabel(GameWorld.levelIndex), messageText, 4);
			}
		}
	}

	/**
	 * Returns text id 348 plus messageIndex. Indexes 7, 8 and 9 first append a code and numbers;
	 * for example, index 7 appends 45000 and 1200.
	 */
	public static final String getMessageText(final int messageIndex) {
		if (messageIndex == 7) {
			TextResources.appendCode(45000);

			TextResources.appendInt(1800 - 600);
		}
		if (messageIndex == 8) {
			TextResources.appendCode(55000);
			TextResources.appendInt(2000);
			TextResources.appendInt(95);
		}
		if (messageIndex == 9) {
			TextResources.appendCode(0);
			TextResources.appendInt(3000);
			TextResources.appendInt(100);
		}
		return TextResources.getText(348 + messageIndex);
	}

	/**
	 * One row table per level index; checkEvent ignores level indexes outside the table count.
	 */
	public static short[][] events;
	/**
	 * dayCount counts type 4 events since the last non-type-4 firing or the last shown message.
	 */
	public static int stage, dayCount;

	/**
	 * pendingMessage is a text id waiting to be shown, with 0 meaning none.
	 */
	public static int pendingMessage, mask;

	public static int[] messageQueue;
	public static int queueSize;

	/**
	 * When true and flag 3 is clear, a type 4 event only stores the level message and skips the
	 * row scan.
	 */
	public static boolean deferMessage;

}
