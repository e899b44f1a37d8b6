/*
 * Checks the status broadcasts exchanged between apps. An ASK naming a package is answered with an
 * ANSWER that echoes that name and adds this app's package, app name and connection status. ANSWER
 * broadcasts naming this app as the asker are reported as state 28, with a "package/app name"
 * entry in backs. Of the two such answers sent here, only the one with status 16 is reported; the
 * one with status 0 is not.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrevia.sim.util.SimUtils;
import com.valrevia.stubs.BleSimCard;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    private static final String ASK = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK";
    private static final String ANSWER = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER";

    @Test
    public void anAskIsAnsweredAndAnAnswerFromALiveAppIsReported() {
        LinkRig rig = new LinkRig(true);
        rig.link(new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101), LinkRig.PIN);
        rig.states.clear();

        rig.app.sendBroadcast(new Intent(ASK).putExtra("PACKAGENAME_ASK", "com.other.app"));
        // Idling lets the ASK reach the receiver and the reply be sent before the sent intents are
        // read.
        LinkRig.idle(10);
        Intent answer = null;
        // The loop keeps overwriting answer, so the last ANSWER sent is the one checked. The test
        // fails with a NullPointerException if none was sent.
        for (Intent sent : shadowOf(rig.app).getBroadcastIntents()) {
            if (ANSWER.equals(sent.getAction())) {
                answer = sent;
            }
        }
        assertEquals("com.other.app", answer.getStringExtra("PACKAGENAME_ASK"));
        assertEquals(rig.app.getPackageName(), answer.getStringExtra("PACKAGENAME_ANSWER"));
        assertEquals(SimUtils.getAppName(rig.app), answer.getStringExtra("APPNAME"));
        // 16 is the status of the rig linked above; 0 is only the default used when the extra is
        // missing.
        assertEquals(16, answer.getIntExtra("CONNECTION_STATUS", 0));
        // Its own answer reaches it too, and is not another app's.
        assertFalse(rig.states.contains(28));

        // Both answers name this app as the asker, so both are addressed to it. They differ only
        // in package, name and status, so status decides which is reported.
        String own = rig.app.getPackageName();
        rig.app.sendBroadcast(new Intent(ANSWER).putExtra("PACKAGENAME_ASK", own).putExtra("PACKAGENAME_ANSWER",
                "com.idle.app").putExtra("APPNAME", "Idle").putExtra("CONNECTION_STATUS", 0));
        rig.app.sendBroadcast(new Intent(ANSWER).putExtra("PACKAGENAME_ASK", own).putExtra("PACKAGENAME_ANSWER",
                "com.other.app").putExtra("APPNAME", "Other").putExtra("CONNECTION_STATUS", 16));
        LinkRig.idle(10);
        assertEquals(Collections.singletonList(28), rig.states);
        // The entry is the answering package and its APPNAME, joined by a slash.
        assertEquals(Collections.singletonList("com.other.app/Other"), rig.backs);
    }
}
