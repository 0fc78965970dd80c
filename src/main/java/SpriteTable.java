import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteTable {

	public static byte[][] frameTable;
	public static byte[] frameBytes;
	// Chunks 1.. of resource 93 are the animations, indexed by action; action 0 is never played.
	public static byte[][] anims;

	public static final void loadFrameTable() {
		frameTable = GraphicsUtil.readResourceChunks(93);
		frameBytes = frameTable[0];
		anims = frameTable;
	}

	public static final void drawFrame(final Graphics g, final int idx, final int x, final int y) {
		// Dry run: a visible frame is recorded as a short frame index plus x and y bytes relative
		// to (120, 166). PhotoStore.drawPhotos reads back this same 4-byte layout.
		if (g == null) { // dryrun mode -> add sprite to sprite list
			final int ptr = idx * 7;
			if (GraphicsUtil.inRange(x - (frameBytes[ptr + 1]), 195, 
			45 - frameBytes[ptr + 3]) && GraphicsUtil.inRange(y - (frameBytes[ptr + 2]), 241, 91 - frameBytes[ptr + 4])) {

				ByteBuffer.writeShort(idx);
				ByteBuffer.writeByte(x - 120);
				ByteBuffer.writeByte(y - 166);
			}
			return;
		}

		// 7 bytes per frame: sheet, x offset, y offset, width, height, sheet x, sheet y
		int ptr = idx * 7;
		// Sheet numbers map to image cache slots from 9 up, e.g. sheet 0 is image 9.
		final int id = (frameBytes[ptr++] & 0xff) + 9;
		final int xx = x - frameBytes[ptr++];
		final int yy = y - frameBytes[ptr++];
		g.setClip(xx, yy, frameBytes[ptr++], frameBytes[ptr++]);
		// Shifting by sheet x/y puts the frame's region at xx,yy. The clip hides the rest of the
		// sheet.
		g.drawImage(ImageCache.loadImage(id), xx - (frameBytes[ptr++] & 0xff), yy - (frameBytes[ptr] & 0xff), Graphics.TOP | Graphics.LEFT);
	}

	// align bits: 8=right 1=hcenter 32=bottom 2=vcenter 0x80=use the frame's offsets
	public static final void drawFrameAligned(final Graphics g, final int idx, int x, int y, final int align) {
		int ptr = idx * 7;

		final int id = (frameBytes[ptr++] & 0xff) + 9;
		final int offX = frameBytes[ptr++];
		final int offY = frameBytes[ptr++];
		final int w = frameBytes[ptr++];
		final int h = frameBytes[ptr++];

		// RIGHT wins over HCENTER, which wins over 0x80. For example, w 30 with HCENTER moves x
		// left by 15.
		if ((align & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((align & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((align & 0x80) != 0) {
			x -= offX;
		}

		if ((align & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((align & 0x80) != 0) {
			y -= offY;
		}

		// Unlike setClip in drawFrame, clipRect intersects with the caller's clip.
		g.clipRect(x, y, w, h);
		g.drawImage(ImageCache.loadImage(id), x - (frameBytes[ptr++] & 0xff), y - (frameBytes[ptr] & 0xff), Graphics.TOP | Graphics.LEFT);
	}

	public static Image[] frameImages;
	public static int cachedSheetId;

	public static final void drawCachedFrame(final Graphics g, final int idx, final int x, final int y, final int i) {
		int ptr = idx * 7;
		final int id = (frameBytes[ptr++] & 0xff) + 9;

		// cachedSheetId holds the image id. Switching sheets discards all three tinted variants, and
		// i must be 0..2.
		if (cachedSheetId != id) {
			frameImages = new Image[3];
			cachedSheetId = id;
		}
		if (frameImages[i] == null) {
			frameImages[i] = ImageCache.loadPalettedImage(id, i);
		}

		final int xx = x - frameBytes[ptr++];
		final int yy = y - frameBytes[ptr++];
		g.setClip(xx, yy, frameBytes[ptr++], frameBytes[ptr++]);
		g.drawImage(frameImages[i], xx - (frameBytes[ptr++] & 0xff), yy - (frameBytes[ptr] & 0xff), Graphics.TOP | Graphics.LEFT);
	}

	public static final int getFrameWidth(final int idx) {
		return frameBytes[idx * 7 + 3] & 0xff;
	}

	public static final int getFrameHeight(final int idx) {
		return frameBytes[idx * 7 + 4] & 0xff;
	}

}
