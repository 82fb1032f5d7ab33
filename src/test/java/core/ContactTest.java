/*
 * Checks that parseStatus undoes statusCode for each status byte 1 to 6, and that an unknown or
 * null code parses to 6.
 */
package core;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContactTest {

    @Test
    public void everyStatusCodeTurnsBackIntoItsStatusAndAnUnknownOneIsOffline() {
        for (byte status = 1; status <= 6; status++) {
            assertEquals(status, Contact.parseStatus(Contact.statusCode(status)));
        }
        assertEquals(6, Contact.parseStatus("XYZ"));
        assertEquals(6, Contact.parseStatus(null));
    }
}
