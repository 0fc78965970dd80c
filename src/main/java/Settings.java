/*
 * Saves and restores a 64-bit flag word, a level and a difficulty in the record store named
 * settings. save writes a long and two bytes through GraphicsUtil.saveRecord and ignores any
 * failure. load reads the record numbered one below getNextRecordID and keeps the defaults when
 * there is none or reading fails. It always clears flag 0 and returns true only when a record was
 * read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Settings {

    public static long settingsFlags;
    public static int level;
    public static byte difficulty;

    public static final void save()
    {
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(byteStream)).writeLong(settingsFlags);
            out.writeByte(level);
            out.writeByte(difficulty);
            GraphicsUtil.saveRecord("settings", byteStream.toByteArray());
        }
        catch(Throwable e)
        {
            return;
        }
    }

    public static final boolean load()
    {
        // In the default, 11 sets flags 0, 1 and 3, and flag 0 is cleared again below. difficulty
        // is not reset here.
        settingsFlags = 11L;
        boolean flag = true;
        level = 0;
        byte record[];
        RecordStore store = null;
        try
        {
            if((store = RecordStore.openRecordStore("settings", true)).getNumRecords() > 0)
            {
                record = store.getRecord(store.getNextRecordID() - 1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream in;
                settingsFlags = (in = new DataInputStream(byteIn)).readLong();
                level = in.readByte();
                difficulty = in.readByte();
                flag = false;
            }
        }
        catch(Throwable e) { }
        GraphicsUtil.closeStore(store);
        clearFlag(0);
        if(flag)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static final boolean isFlagSet(int i)
    {
        // Covers bits 0 to 63; the long literal keeps shifts above 31 from wrapping as they would
        // on an int.
        return (settingsFlags & 1L << i) != 0L;
    }

    public static final void setFlag(int i)
    {
        settingsFlags |= 1L << i;
    }

    public static final void clearFlag(int i)
    {
        settingsFlags &= ~(1L << i);
    }

    public static final void toggleFlag(int i)
    {
        settingsFlags ^= 1L << i;
    }
}
