/**
 * Calculates a 32 bit CRC using the zip/gzip/ethernet (x^32)+(x^26)+...
 * described in ITU-T V.42
 */
public final class Crc32 {
    
    private static int crcTable[];


    /**
     * Calculates the CRC32 of the specified byte array.
     * 
     * @param   b       byte array to check
     * @param   offset  index of the first byte
     * @param   length  number of bytes to check
     * @return  CRC32 int value
     */
    public static final int crc32(byte[] b, int offset, int length) {
        final int POLY = 0xedb88320;    // x(32)+x(26)+x(23)+x(22)+x(16)+x(11)+x(10)+x(7)+x(5)+x(4)+x(2)+x(1)+1

        int i;
        int j;
        int crc;

        // The table is built on the first call only and reused by every later call.
        if (crcTable == null) {
            crcTable = new int[256];

            for (i = 0; i < 256; i++) {
                crc = i;
                for (j = 0; j < 8; j++) {
                    // Masking after the signed shift clears the copied sign bit, so this acts as
                    // an unsigned shift.
                    int shifted = (crc >> 1) & 0x7FFFFFFF;
                    crc = ((crc & 0x01) != 0) ? (POLY ^ shifted) : shifted;
                }
                crcTable[i] = crc;
            }
        }

        // Compute the checksum
        crc = 0xFFFFFFFF;
        // There is no bounds check, so an offset plus length past the array end throws. A length
        // of 0 returns 0.
        int endOffset = offset + length;
        int key;
        for (i = offset; i < endOffset; i++) {
            key = ((crc) ^ (b[i])) & 0xFF;
            crc = (crcTable[key]) ^ ((crc >> 8) & 0xFFFFFF);
        }
        return ~crc;
    }
}
