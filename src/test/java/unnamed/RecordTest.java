package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// MediaHost's entries in the record store "DataStore": entry n is type n / 32 inside record n % 32 + 1.
public class RecordTest {
    private static byte[] read(int entry) {
        int size = MediaHost.getRecordLength(entry, MediaHost.getQueue());
        if (size < 0) {
            return null;
        }
        byte[] data = new byte[size];
        assertEquals(size, MediaHost.loadRecord(entry, data));
        return data;
    }

    private static void write(int entry, String text) {
        byte[] data = text.getBytes();
        MediaHost.saveRecord(entry, data, data.length, MediaHost.getQueue());
    }

    @Test
    public void entriesAreWrittenReadBackAndResized() throws Exception {
        Emulator.session();
        assertNull(read(5));
        assertEquals(-1, MediaHost.loadRecord(5, new byte[4]));
        // entries 4 and 36 share record 5
        write(4, "first");
        write(36, "second entry");
        assertEquals("first", new String(read(4)));
        assertEquals("second entry", new String(read(36)));
        write(4, "FIRST");
        write(4, "grown first entry");
        assertEquals("grown first entry", new String(read(4)));
        assertEquals("second entry", new String(read(36)));
        write(36, "2nd");
        write(4, "1");
        assertEquals("1", new String(read(4)));
        assertEquals("2nd", new String(read(36)));
        assertNull(read(68));
        assertNull(read(3));
    }
}
