/**
 * Decodes one packed resource into static lookup tables that other code reads directly. The read
 * helpers share a cursor, readPos, over rawData: each reads a 2-byte count, then that many 1-, 2-
 * or 4-byte values, and moves the cursor past them. load reads the tables in a fixed sequence,
 * which must match the resource layout exactly, then drops the raw bytes.
 */
public final class LevelData {

	public static short[] stageInfo;
	public static byte[] tileFlags;
	public static short[] kindInfo;

	public static int[] track0;
	public static int[] track1;
	public static int[] track2;
	public static int[] track3;

	public static int[] track4;
	public static int[] track5;
	public static int[] track6;
	public static int[] track7;

	public static short[] buildingStats;
	public static short[] floorCosts;
	public static short[] dialogIcons;

	public static byte[] actionSounds;
	public static int[] startFunds;

	public static byte[] rawData;
	public static int readPos;

	public static final byte[] readBytes() {
		final int len = ByteBuffer.readShort(rawData, readPos);
		readPos += 2;
		final byte[] bytes = new byte[len];

		// Example: a count of 3 consumes 2 + 3 bytes, leaving readPos 5 bytes further on.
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
		stageInfo = readShorts();

		tileFlags = readBytes();
		kindInfo = readShorts();
		track0 = readInts();
		track1 = readInts();
		track2 = readInts();
		track3 = readInts();

		track4 = readInts();
		track5 = readInts();
		track6 = readInts();
		track7 = readInts();

		buildingStats = readShorts();
		floorCosts = readShorts();
		dialogIcons = readShorts();

		actionSounds = readBytes();
		startFunds = readInts();

		// Only the decoded tables are kept, and the read helpers have nothing to read until
		// rawData is set again.
		rawData = null;
	}

}
