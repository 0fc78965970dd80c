/**
 * Big-endian byte helpers. readInt, readShort and writeInt work on a caller's array, while reset,
 * writeByte, writeShort and toByteArray fill one shared static buffer that grows as needed. reset
 * must come before writing, and toByteArray returns a trimmed copy and nulls the buffer.
 */
public final class ByteBuffer {

    public static byte buffer[];
    public static int length;

    public static final void writeInt(int i, byte data[], int j)
    {
        data[j] = (byte)(i >> 24);
        data[j + 1] = (byte)(i >> 16);
        data[j + 2] = (byte)(i >> 8);
        data[j + 3] = (byte)i;
    }

    public static final int readInt(byte data[], int i)
    {
        // Masking with 0xff keeps negative bytes from sign-extending; bytes 00 00 01 80 give 384.
        return (data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
    }

    public static final int readShort(byte data[], int i)
    {
        return (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
    }

    public static final void reset()
    {
        buffer = new byte[100];
        length = 0;
    }

    public static final byte[] toByteArray()
    {
        byte result[] = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        buffer = null;
        return result;
    }

    public static final void ensureCapacity(int i)
    {
        // Grows by 100 bytes whenever index i is not already inside the array. One step covers the
        // 1 or 2 bytes each writer asks for.
        if(buffer.length > i)
        {
            return;
        }
        byte grown[] = new byte[buffer.length + 100];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        buffer = grown;
    }

    public static final void writeByte(int i)
    {
        ensureCapacity(length + 1);
        buffer[length++] = (byte)i;
    }

    public static final void writeShort(int i)
    {
        ensureCapacity(length + 2);
        buffer[length++] = (byte)(i >> 8);
        buffer[length++] = (byte)i;
    }
}
