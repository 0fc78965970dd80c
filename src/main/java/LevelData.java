public final class LevelData {

	public static short[] rowOffsets;
	public static byte[] tileFlags;
	public static short[] colIndices;

	public static int[] widths;
	public static int[] heights;
	public static int[] xOffsets;
	public static int[] yOffsets;

	public static int[] frameStarts;
	public static int[] frameEnds;
	public static int[] frameDurations;
	public static int[] frameIds;

	public static short[] seqA;
	public static short[] seqB;
	public static short[] seqC;

	public static byte[] extraBytes;
	public static int[] extraInts;

	public static byte[] rawData;
	public static int readPos;

	/**
	 * Each table is a 2-byte element count followed by the elements. Reading advances readPos past
	 * both.
	 */
	public static final byte[] readBytes() {
		final int len = ByteBuffer.readShort(rawData, readPos);
		readPos += 2;
		final byte[] bytes = new byte[len];

		System.arraycopy(rawData, readPos, bytes, 0, len);
		readPos += len;

		return bytes;
	}

	public static final short[] readShorts() {
		final int len = ByteBuffer.readShort(rawData, readPos);
		readPos += 2;

		final short[] shorts = new short[len];

		for (int i = 0; i < len; i++) {
			shorts[i] = (short) ByteBuffer.readShort(rawData, readPos);
			readPos += 2;
		}

		return shorts;
	}

	public static final int[] readInts() {
		final int len = ByteBuffer.readShort(rawData, readPos);
		readPos += 2;

		final int[] ints = new int[len];

		for (int i = 0; i < len; i++) {
			ints[i] = ByteBuffer.readInt(rawData, readPos);
			readPos += 4;
		}

		return ints;
	}

	/**
	 * Reads all tables from resource 0.
	 */
	public static final void load() {
		rawData = GraphicsUtil.readResource(0);
		// Tables are read back to back with no tags, so this order must match the resource layout
		// exactly. Reordering shifts every later table.
		rowOffsets = readShorts();

		tileFlags = readBytes();
		colIndices = readShorts();
		widths = readInts();
		heights = readInts();
		xOffsets = readInts();
		yOffsets = readInts();

		frameStarts = readInts();
		frameEnds = readInts();
		frameDurations = readInts();
		frameIds = readInts();

		seqA = readShorts();
		seqB = readShorts();
		seqC = readShorts();

		extraBytes = readBytes();
		extraInts = readInts();

		// Drops the raw buffer once parsed, so only the tables stay referenced.
		rawData = null;
	}

}
