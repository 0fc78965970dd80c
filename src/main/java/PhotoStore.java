/*
 * Holds one photo, a list of 4-byte sprite records, in photoData and stores it in "photos" (saved
 * by the player) or "ph_ch" (one per completed target row). storePhoto checks a fresh bitmap
 * against the target rows, stores and announces at most one new row, then calls loadPhoto, which
 * sets currentId and currentMode and shows the menu. Drawing, commands and keys act only while
 * photoData is non-null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PhotoStore {

	public static byte[] photoData;
	public static int currentId;
	public static int currentMode;

	public static final int[] listPhotoIds() {
		RecordStore collectedData = null;
		try {
			collectedData = RecordStore.openRecordStore("photos", true);
			int[] indices;
			if ((indices = new int[collectedData.getNumRecords()]).length > 0) {

				final RecordEnumeration rs = collectedData.enumerateRecords(null, null, false);
				for (int i = 0; i < indices.length; i++) {
					indices[i] = rs.nextRecordId();
				}

				// sort descending
				for (int j = 0; j < indices.length - 1; j++) {
					// Selection sort: each pass swaps the largest remaining id into slot j, so the
					// highest record id comes first.
					int p = j;
					for (int o = j + 1; o < indices.length; o++) {
						if (indices[o] > indices[p]) {
							p = o;
						}
					}

					final int tmp = indices[p];
					indices[p] = indices[j];
					indices[j] = tmp;
				}
			}
			GraphicsUtil.closeStore(collectedData);
			return indices;
		}
		catch (final Throwable e) {
			GraphicsUtil.closeStore(collectedData);
			return new int[0];
		}
	}

	public static final void storePhoto(final byte[] bitmap) {
		Settings.setFlag(16);

		photoData = bitmap;
		currentId = 0;
		currentMode = 0;

		// Each target row is a flag number followed by (min, max) frame-index pairs. A photo
		// unlocks the row when every pair is matched by some sprite.
		for (int ci = 0; ci < LayoutTables.photoTargets.length; ci++) {
			final short[] photoRow = LayoutTables.photoTargets[ci];

			// skip unlocked positions
			if (Settings.isFlagSet(photoRow[0])) {
				continue;
			}

			// Bit k stands for the pair at indices 2k+1 and 2k+2, so n / 2 maps n=1 to bit 0 and
			// n=3 to bit 1.
			int hours = 0; // bits
			for (int i = 0; i < photoData.length; i += 4) {
				// Each record is a 2-byte frame index followed by signed x and y offsets, the
				// layout drawPhotos reads.
				final int hour = ByteBuffer.readShort(photoData, i);
				for (int n = 1; n < photoRow.length; n += 2) {
					if (((hours & (1 << (n / 2))) == 0) && photoRow[n] <= hour && hour <= photoRow[n + 1]) {
						hours |= 1 << (n / 2);
						// One sprite marks at most one unmatched pair, so two pairs with
						// overlapping ranges need two sprites.
						break;
					}
				}
			}

			// this photo has unlocked a new position
			if (hours == (1 << (photoRow.length / 2)) - 1) {
				RecordStore collectedData = null;
				try {

					collectedData = RecordStore.openRecordStore("ph_ch", true);
					// The record id is the flag number minus 23, so flag 24 is stored at id 1.
					currentId = photoRow[0] - 24 + 1;

					// Record ids are handed out in sequence, so placeholder records are added
					// until currentId exists and setRecord can overwrite it.
					while (collectedData.getNextRecordID() <= currentId) {
						collectedData.addRecord(new byte[1], 0, 1); // add dummy records
					}

					collectedData.setRecord(currentId, photoData, 0, photoData.length);
					collectedData.closeRecordStore();

					Settings.setFlag(photoRow[0]);
					TextResources.appendInt(photoRow[0]);
					Dialog2.showTyped(TextResources.getString(278), TextResources.getText(280 + (photoRow[0] - 24) * 2), 3);

					currentMode = 2;
					break;
				}
				catch (final Throwable e) {
					GraphicsUtil.closeStore(collectedData);
				}
			}
		}

		// check if all eight flags are set
		int photos = 0;
		for (int i = 0; i < 8; i++) {
			if (Settings.isFlagSet(24 + i)) {
				photos++;
			}
		}
		if (photos == 8) {
			GameWorld.grantAward(11);
		}

		// Mode 0 keeps the fresh bitmap in memory, and mode 2 reloads it from "ph_ch" under the
		// new id.
		loadPhoto(currentId, currentMode);
	}

	public static final void drawPhotos(final Graphics g) {
		if (photoData == null) {
			return;
		}

		if (g != null) {
			g.setColor(6128795);
			g.fillRect(0, 41, 240, 250);
		}

		for (int i = 0; i < photoData.length; i += 4) {
			final int imgIdx = ByteBuffer.readShort(photoData, i);

			// Offsets are relative to (120, 166), the inverse of what SpriteTable.drawFrame
			// records when given a null Graphics, which is also the path taken here when g is
			// null.
			final int x = 120 + photoData[i + 2];
			final int y = 166 + photoData[i + 3];

			final int idx = imgIdx * 7;
			// frame ends above y 91: shift it down by 256
			if ((y - SpriteTable.frameBytes[idx + 2] + SpriteTable.frameBytes[idx + 4]) < 91) {
				SpriteTable.drawFrame(g, imgIdx, x, y + 256);
			} else {
				SpriteTable.drawFrame(g, imgIdx, x, y);
			}
		}

		GraphicsUtil.drawFrameBackground(g);
	}

	public static final boolean hasPhoto() {
		return (photoData != null);
	}

	/**
	 * Loads a stored photo and shows its menu.
	 *
	 * @param id
	 *            the record id
	 * @param mode
	 *            0: keep the current data, 1: from "photos", 2: from "ph_ch"
	 */
	public static final void loadPhoto(final int id, final int mode) {
		currentId = id;
		currentMode = mode;

		if (mode != 0) {
			RecordStore photoRms = null;
			try {
				photoRms = RecordStore.openRecordStore((mode == 1) ? "photos" : "ph_ch", true); // returns RecordStore in open state
				// If the record is missing, photoData becomes null, so showPhotoMenu returns false
				// and nothing is shown.
				photoData = photoRms.getRecord(id);
			}
			catch (final Throwable e) {
				photoData = null;
			}
			GraphicsUtil.closeStore(photoRms);
		}
		showPhotoMenu();
	}

	public static final void clearPhoto() {
		photoData = null;
		canvas.refreshInput();
	}

	public static final boolean showPhotoMenu() {
		if (!hasPhoto()) {
			return false;
		}

		TitleBar.setTitle(TextResources.getString((currentMode == 2) ? 155 : 154));

		if (currentMode == 0) {
			SoftKeyBar.setSoftKeys(262148);
		}
		if (currentMode == 1) {
			SoftKeyBar.setSoftKeys(4097);
		}
		if (currentMode == 2) {
			SoftKeyBar.setSoftKeys(4194308);
		}

		return true;
	}

	public static final void savePhotoRecord() {
		if (photoData == null) {
			return;
		}
		RecordStore photosRms = null;

		try {
			photosRms = RecordStore.openRecordStore("photos", true);
			photosRms.addRecord(photoData, 0, photoData.length);
			photosRms.closeRecordStore();
			Dialog2.show(TextResources.getString(154), TextResources.getString(156));
		} catch (final Throwable e) {
			GraphicsUtil.closeStore(photosRms);
			Dialog2.show("RMS", e.toString());
		}
	}

	public static final void deletePhotoRecord() {
		RecordStore photosRms = null;
		try {
			photosRms = RecordStore.openRecordStore("photos", true);
			photosRms.deleteRecord(currentId);
			photosRms.closeRecordStore();
		} catch (final Throwable e) {
		}
	}

	public static final void deleteAllPhotos() {
		GraphicsUtil.deleteRecord("photos");
		GraphicsUtil.deleteRecord("ph_ch");
	}

	public static final boolean handleCommand(int cmd) {
		if (!hasPhoto()) {
			return false;
		}

		if (cmd == 2 || cmd == 0) {
			clearPhoto();
		}
		if (cmd == 12 && Dialog2.confirm(TextResources.getString(157), TextResources.getString(158))) {
			deletePhotoRecord();
			clearPhoto();
			ItemMenu.handleCommand(40);
			canvas.refreshInput();
		}
		if (cmd == 18) {
			savePhotoRecord();
			clearPhoto();
		}
		if (cmd == 22) {
			// currentId equals flag - 23, so 278 + currentId * 2 picks the same text as
			// storePhoto's 280 + (flag - 24) * 2.
			Dialog2.showTyped(TextResources.getString(83), TextResources.getString(278 + currentId * 2), 3);
		}

		return true;
	}

	public static final boolean isShown() {
		if (!hasPhoto()) {
			return false;
		}
		return true;
	}

	public static final boolean handleKey(int key) {
		// Every key is reported as handled while a photo is shown, whatever its code.
		return isShown();
	}

}
