/*
 * Checks the order an app must follow. Commands before linking throw BleStateException, commands
 * after linking but before select get status 6985, and select then succeeds.
 */
package com.valrevia.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.sim.sdk.LinkRig;
import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    @Test
    public void theAppletAnswersOnceSelectedOverALink() throws Exception {
        // The rig has not linked to any card yet.
        LinkRig rig = new LinkRig(true);
        ClientForEcdsaApplet applet = new ClientForEcdsaApplet(rig.sim);
        try {
            applet.selectEcdsaApplet();
            fail();
        } catch (BleStateException expected) {
        }

        rig.link(new BleSimCard(LinkRig.NAME, LinkRig.PIN, 20), LinkRig.PIN);
        try {
            applet.getPublicKey();
            fail();
        } catch (AppletStateException expected) {
            // The card's status appears in the exception message as hex digits.
            assertTrue(expected.getMessage().contains("6985"));
        }
        assertTrue(applet.selectEcdsaApplet());
    }
}
