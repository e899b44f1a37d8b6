/*
 * Checks that in the background the link closes with state 18 once the delay has passed. An
 * activity coming to the front before then restarts the wait, and coming to the front after the
 * close links again.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.PowerManager;

import com.valrevia.stubs.BleSimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void theLinkClosesAfterTheDelayInTheBackgroundAndComesBackInFront() {
        LinkRig rig = new LinkRig(true);
        BleSimCard card = new BleSimCard(LinkRig.NAME, LinkRig.PIN, 101);
        rig.link(card, LinkRig.PIN);
        ValreviaSim.setSdkParams(true, false, 60);

        // Stopping a set-up activity leaves the app with no started activity, which starts the
        // wait and takes a wake lock.
        Robolectric.buildActivity(Activity.class).setup().stop();
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        rig.states.clear();
        LinkRig.idle(179_000);
        // An activity started before the 180 s are up cancels the close and lets the wake lock go;
        // stopping it starts them anew.
        Robolectric.buildActivity(Activity.class).setup().stop();
        assertFalse(firstLock.isHeld());
        LinkRig.idle(179_000);
        assertTrue(rig.states.isEmpty());
        // Two more seconds make 181 s since the second stop, past the 180 s, and 18 is the first
        // state recorded.
        LinkRig.idle(2000);
        assertEquals(18, (int) rig.states.get(0));

        Robolectric.buildActivity(Activity.class).setup();
        LinkRig.idle(200);
        card.advertise(-50);
        LinkRig.idle(200);
        assertEquals(16, rig.lastState());
    }
}
