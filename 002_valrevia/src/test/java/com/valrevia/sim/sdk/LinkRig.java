package com.valrevia.sim.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valrevia.stubs.BleSimCard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Starts the SDK as an app does, under Robolectric, and links it to the card stand-in. */
public class LinkRig implements ValreviaSimCallback {

    public static final String NAME = "VALREVIA00A1";
    public static final String PIN = "123456";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    public final List<String> backs = new CopyOnWriteArrayList<String>();
    public final ValreviaSim sim;

    public LinkRig(boolean bluetoothOn) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(bluetoothOn);
        sim = ValreviaSim.initialize(app, this);
    }

    /** connect(name, pin), then the card answers the scan with a strong signal. */
    public void link(BleSimCard card, String pin) {
        sim.connect(NAME, pin);
        idle(100);
        card.advertise(-50);
        idle(200);
    }

    /** The system's broadcast once Bluetooth is on. */
    void bluetoothTurnedOn() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    int lastState() {
        return states.isEmpty() ? -1 : states.get(states.size() - 1);
    }

    @Override
    public void onConnectionStateChange(int state) {
        states.add(state);
    }

    @Override
    public void onMsgWrite(int state) {
    }

    @Override
    public void onMsgBack(String packageName, String appName) {
        backs.add(packageName + "/" + appName);
    }

    /**
     * Sits between the gatt and the card once the link is up, keeps each frame the app writes, and may
     * hold them back; the tests that use it make no other call on the link.
     */
    static class Tap extends BluetoothGattCallback {
        final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
        volatile boolean silent;
        private final BluetoothGattCallback card;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic characteristic;

        Tap(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            card = shadow.getGattCallback();
            shadow.setGattCallback(this);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            frames.add(c.getValue().clone());
            this.gatt = gatt;
            characteristic = c;
            if (!silent) {
                card.onCharacteristicWrite(gatt, c, status);
            }
        }

        /** Lets a frame that was held back through to the card. */
        void release(byte[] frame) {
            characteristic.setValue(frame);
            card.onCharacteristicWrite(gatt, characteristic, 0);
        }
    }
}
