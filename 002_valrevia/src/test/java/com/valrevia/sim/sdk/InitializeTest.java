package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeNeedsBluetoothLeAndMakesOneInstance() {
        Application app = RuntimeEnvironment.getApplication();
        LinkRig rig = new LinkRig(true);
        ValreviaSim instance = rig.sim;
        assertNotNull(instance);
        assertSame(instance, ValreviaSim.initialize(app, rig));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertNull(ValreviaSim.initialize(app, rig));
        assertEquals(Collections.singletonList(21), rig.states);
    }
}
