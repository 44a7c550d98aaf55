/*
 * TextBuffer is a growable character buffer. Its format method replaces %1, %2 and so on with
 * arguments counted from 1 and returns a new buffer, leaving the template unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBufferTest {
    private static TextBuffer t(String s) {
        return new TextBuffer(s);
    }

    @Test
    public void formatFillsOnePlaceholderAndLeavesTheTemplate() {
        TextBuffer about = t("Version %1!");
        assertEquals("Version 1.0.2!", about.format("1.0.2").toString());
        assertEquals("Version %1!", about.toString());
        assertEquals("x=42", t("x=%1").format(t("42")).toString());
    }

    @Test
    public void formatTakesSeveralArgumentsInAnyOrder() {
        TextBuffer[] args = {t("Bob"), t("Chef"), t("3")};
        assertEquals("Chef Bob, rank 3", t("%2 %1, rank %3").format(args).toString());
        // A placeholder may appear out of order or more than once.
        assertEquals("Bob Bob", t("%1 %1").format(args).toString());
    }

    @Test
    public void missingArgumentsAreDroppedOtherPercentsKept() {
        // A placeholder with no matching argument, or with a null one, becomes empty.
        assertEquals("a  c", t("a %2 c").format(new TextBuffer[] {t("x")}).toString());
        assertEquals("a  c", t("a %1 c").format(new TextBuffer[] {null, t("y")}).toString());
        assertEquals("v ", t("v %1").format((String) null).toString());
        // With one argument, %4 and lone percent signs are left as written.
        assertEquals("50% %4 %", t("50% %4 %").format(t("z")).toString());
    }

    @Test
    public void editsGrowBeyondTheCapacity() {
        TextBuffer b = new TextBuffer(2);
        b.append("ab");
        b.append(t("cd"));
        // setLength past the end extends the buffer, so setCharAt can fill index 4.
        b.setLength(5);
        b.setCharAt(4, 'e');
        assertEquals("abcde", b.toString());
        // The copy keeps its text when the source is cut.
        TextBuffer c = b.copy();
        b.setLength(1);
        assertEquals("abcde", c.toString());
    }
}
