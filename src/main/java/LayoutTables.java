/**
 * Fills shared lookup tables with constant data and then loads level data, so init must run before
 * anything reads these arrays or LevelData, and it resets LevelData.readPos to 0 before loading.
 * table is computed: a value moving halfway from 0 toward 55 each step gives 0, 27, 41, 48, 51,
 * 53, 54, stored negated from index 8 down to -54 at 14 and 15 and back up to 0 at 21; then index
 * 22 copies that 0, index 21 becomes -13 and index 23 is 2, while indexes 0 to 7 and 24 stay 0.
 */
public final class LayoutTables {

    /* ────────────────────────────────────────
     * Tables
     * ──────────────────────────────────────── */

    public static byte[] table;        // 25 entries
    public static byte[] codes;        // 14 entries
    public static int[]  modeTitles;   // 12 entries
    public static long[] bitMasks;     // 10 entries
    public static long[] bitMasksAlt;  // 9 entries
    public static short[][] photoTargets;   // flag, then (min, max) frame pairs

    /* ────────────────────────────────────────
     * Fills the tables and loads level data
     * ──────────────────────────────────────── */

    public static final void init()
    {
        photoTargets = new short[][]{{24,143,158},{25,285,304},{26,276,279},{27,247,260},{28,280,335,280,335,280,335},{29,174,185,174,185,365,365},{29,186,229,186,229,365,365},{29,230,245,230,245,365,365},{29,246,279,246,279,365,365},{29,280,335,280,335,365,365},{29,336,361,336,361,365,365},{29,362,364,362,364,365,365},{30,218,225},{31,351,358}};
        modeTitles = new int[]{0,90,68,67,59,59,0,74,66,60,63,61};
        codes = new byte[]{0,112,0,112,1,113,1,114,0,112,0,112,-1,115};
        table = new byte[25];
        {
            int v = 0, n = 0;
            for (; n < 7; n++) {
                table[8 + n] = (byte)(-v);
                table[22 - n - 1] = (byte)(-v);
                v += (55 - v) / 2;
            }
            table[22] = table[21];
            table[21] = (byte)((table[20] + table[21]) / 2);
            table[23] = 2;
        }
        bitMasks = new long[]{3362881662L, 137367161L, 1081118583L, 1080069984L, 4198239L, 4194624L, 64L, 0L, 0L, 0L};
        bitMasksAlt = new long[]{126L, 124L, 120L, 112L, 96L, 64L, 0L, 0L, 0L};
        LevelData.readPos = 0;
        LevelData.load();
    }
}
