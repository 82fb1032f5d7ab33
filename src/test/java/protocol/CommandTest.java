/*
 * Checks that Command parses a name with key(value) parameters, that escape lets any text survive
 * inside text(...), and that malformed lines throw a RuntimeException.
 */
package protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommandTest {

    @Test
    public void anEscapedValueParsesBackToWhatWasWritten() {
        String text = "a (b)\\c\r\nd";
        Command command = new Command("Msg tr(I) id(222222) text(" + Command.escape(text) + ") code(20)");
        assertEquals("Msg", command.getName());
        assertEquals('I', command.getTr());
        assertEquals("222222", command.getId());
        assertEquals(text, command.getText());
        assertEquals(20, command.getCode());
    }

    @Test
    public void malformedLinesAreRefused() {
        // Each line here must make the constructor throw: a name and key it rejects, an unclosed
        // value, a bad escape, a non-numeric code, an empty line.
        String[] lines = {"Hello tr(I)", "Msg color(red)", "Msg text(abc", "Msg text(a\\x)", "Msg code(x)", ""};
        for (int i = 0; i < lines.length; i++) {
            try {
                new Command(lines[i]);
                fail("accepted " + lines[i]);
            } catch (RuntimeException expected) {
            }
        }
    }
}
