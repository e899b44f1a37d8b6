/*
 * Imports two key records and checks that exporting by the index from the second import gives back
 * its type, timestamp, remark and public key hex. It also checks that the next index up fails.
 */
package com.valrevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valrevia.exception.AppletStateException;
import com.valrevia.sim.util.ToolUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportExportKeyTest {

    @Test
    public void anImportedKeyRecordComesBackByItsIndex() throws Exception {
        ClientForEcdsaApplet applet = AppletRig.selected();
        String publicKey = ToolUtil.ByteHexToStringHex(AppletRig.raw(AppletRig.newKeyPair().getPublic()));

        // This record is imported first, so the second is not the only one stored.
        applet.importKey("first", "1", "ecdsa", publicKey, 0);
        int index = applet.importKey("wallet key", "1734400000123", "sm2", publicKey, 1);
        Map<?, ?> exported = applet.exportPubKey(index);
        assertEquals("sm2", exported.get("type"));
        assertEquals("1734400000123", exported.get("timestamp"));
        assertEquals("wallet key", exported.get("remark"));
        assertEquals(publicKey, exported.get("publickey"));

        try {
            // No record was imported at this index, so the export throws AppletStateException.
            applet.exportPubKey(index + 1);
            fail();
        } catch (AppletStateException expected) {
        }
    }
}
