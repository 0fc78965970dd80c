/*
 * Loads and caches numbered image resources and builds recolored copies of paletted PNGs.
 * loadImage fills a 37-slot array, created on first use, one index at a time. clearImageCache
 * drops the whole array so later requests rebuild it. loadPalettedImage patches palette bytes in
 * memory and falls back to the plain cached image on any failure.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

	private static Image[] imageCache;

	public static final Image createScreenImage() {
		System.gc();
		return Image.createImage(240, 320);
	}

	/**
	 * Load a .png as Image
	 */
	public static final Image loadImage(final int idx) {

		if (imageCache == null) {
			imageCache = new Image[37];
		}

		// loading images on-demand
		if (imageCache[idx] == null) {
			// A failed load is swallowed and leaves the slot null, so the caller gets null and the
			// next call tries again.
			try {
				System.gc();

				imageCache[idx] = Image.createImage("/" + idx);
			} catch (final Throwable e) {
			}
		}

		return imageCache[idx];
	}

	public static final void clearImageCache() {
		imageCache = null;
	}

	/**
	 * Loads a png with a recolored PLTE chunk and a rewritten chunk CRC.
	 */
	public static final Image loadPalettedImage(int idx, int i) {

		try {
			byte[] imgData = GraphicsUtil.readResource(idx);
			// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so pos +=
			// chunkSize + 4 skips the data and CRC.
			int pos = 8; // skip header
			int palPos = -1;
			int palLen = -1;
			while (pos < imgData.length) {
				final int chunkSize = ByteBuffer.readInt(imgData, pos);
				pos += 4;
				final String chunkType = new String(imgData, pos, 4);
				pos += 4;
				if (chunkType.compareTo("PLTE") == 0) {
					palPos = pos;
					palLen = chunkSize;
				}
				pos += chunkSize + 4;
			}

			if (palPos > 0) {
				for (int c = 0; c < palLen / 3; c++) {
					final int n = palPos + c * 3;
					if (i == 2) {
						imgData[n] = 124;
						imgData[n + 1] = -64;
						imgData[n + 2] = -33;
					} else {
						final int a = (imgData[n] & 0xff) + (imgData[n + 1] & 0xff) + (imgData[n + 2] & 0xff);

						// Example: an entry summing to 765 gives b=85, r=85, g=255 in mode 1, and
						// b=127, r=254, g=127 otherwise.
						final int b = (i == 1) ? (a / 9) : (a / 6);
						final int r = (i == 1) ? b : b + 127;
						final int g = (i == 1) ? b + 170 : b;

						imgData[n + 0] = (byte) r;
						imgData[n + 1] = (byte) g;
						imgData[n + 2] = (byte) b;
					}
				}

				// The CRC covers the type and the data, so it starts 4 bytes before palPos and is
				// written just after the palette.
				ByteBuffer.writeInt(Crc32.crc32(imgData, palPos - 4, palLen + 4), imgData, palPos + palLen);
			}

			return Image.createImage(imgData, 0, imgData.length);
		} catch (final Throwable e) {
		}

		return loadImage(idx);
	}

}
