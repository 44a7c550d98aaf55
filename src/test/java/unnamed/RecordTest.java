/*
 * Checks that two save entries sharing one record keep their own contents while each is rewritten
 * longer or shorter, using Assets.loadRecord and saveRecord with MediaHost.loadRecord for the
 * buffered read.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Saves through Assets into MediaHost's record store "DataStore": entry n is type n / 32 inside record n % 32 + 1.
public class RecordTest {
    private static String read(int entry) {
        byte[] data = Assets.loadRecord(entry);
        // An absent entry comes back as null.
        return data == null ? null : new String(data);
    }

    private static void write(int entry, String text) {
        Assets.saveRecord(entry, text.getBytes());
    }

    @Test
    public void entriesAreWrittenReadBackAndResized() throws Exception {
        Emulator.session();
        assertNull(read(5));
        // With a buffer, loadRecord returns -1 for a missing entry and otherwise the byte count,
        // here 5 bytes read into 8.
        assertEquals(-1, MediaHost.loadRecord(5, new byte[4]));
        // entries 4 and 36 share record 5
        write(4, "first");
        write(36, "second entry");
        assertEquals("first", read(4));
        byte[] larger = new byte[8];
        assertEquals(5, MediaHost.loadRecord(4, larger));
        assertEquals("first", new String(larger, 0, 5));
        assertEquals("second entry", read(36));
        write(4, "FIRST");
        write(4, "grown first entry");
        assertEquals("grown first entry", read(4));
        assertEquals("second entry", read(36));
        write(36, "2nd");
        write(4, "1");
        assertEquals("1", read(4));
        assertEquals("2nd", read(36));
        // Entry 68 also falls in record 5 (68 % 32 + 1 = 5) but as type 2, which was never
        // written; entry 3 falls in record 4.
        assertNull(read(68));
        assertNull(read(3));
    }
}
