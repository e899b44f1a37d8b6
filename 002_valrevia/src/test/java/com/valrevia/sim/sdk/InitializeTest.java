/*
 * Checks that initialize needs the Bluetooth LE feature and hands out one shared instance, and
 * that isGpsEnable counts either location provider.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeNeedsBluetoothLeAndMakesOneInstance() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // An Activity context with a null callback gets null back, while LinkRig below, passing
        // the Application and itself, gets an instance.
        assertNull(ValreviaSim.initialize(Robolectric.buildActivity(Activity.class).get(), null));
        LinkRig rig = new LinkRig(true);
        ValreviaSim instance = rig.sim;
        assertNotNull(instance);
        // A later call returns the same object rather than a new one.
        assertSame(instance, ValreviaSim.initialize(app, rig));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With the LE feature gone, the call returns null and reports state 21 once. The list
        // holds nothing else, so the earlier initialize calls reported no state.
        assertNull(ValreviaSim.initialize(app, rig));
        assertEquals(Collections.singletonList(21), rig.states);
    }

    @Test
    public void eitherLocationProviderCountsAsEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(ValreviaSim.isGpsEnable(app));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider alone is enough to count as enabled.
        assertTrue(ValreviaSim.isGpsEnable(app));
    }
}
