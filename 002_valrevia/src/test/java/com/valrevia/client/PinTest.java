/*
 * Checks PIN verify and change, and the try counter. A correct PIN resets the counter to three
 * tries, and after three wrong tries even the correct PIN is reported as blocked.
 */
package com.valrevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrevia.exception.PinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Returns the PinException message, and a normal return fails the test. The return null after
     * fail is never reached.
     */
    private static String wrongPin(ClientForEcdsaApplet applet, String pin) throws Exception {
        try {
            applet.verifyPin(pin);
        } catch (PinException e) {
            return e.getMessage();
        }
        fail();
        return null;
    }

    @Test
    public void thePinVerifiesChangesAndBlocksAfterThreeWrongTries() throws Exception {
        ClientForEcdsaApplet applet = AppletRig.selected();

        assertTrue(applet.verifyPin("123456"));
        assertTrue(applet.changePin("123456", "654321"));
        assertTrue(applet.verifyPin("654321"));

        assertEquals("wrong PIN, 2 tries left", wrongPin(applet, "123456"));
        // A correct PIN between wrong ones sets the count back, so the next wrong try again leaves
        // 2.
        assertTrue(applet.verifyPin("654321"));
        assertEquals("wrong PIN, 2 tries left", wrongPin(applet, "123456"));
        assertEquals("wrong PIN, 1 tries left", wrongPin(applet, "123456"));
        assertEquals("wrong PIN, 0 tries left", wrongPin(applet, "123456"));
        assertEquals("PIN blocked", wrongPin(applet, "654321"));
    }
}
