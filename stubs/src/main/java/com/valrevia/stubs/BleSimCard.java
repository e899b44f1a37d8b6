package com.valrevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Bluetooth LE SIM card, a device that is not rebuilt here. It plays the card
 * under Robolectric, whose Bluetooth shadows are the phone: it advertises its name, serves the
 * card's GATT service, announces its packet length, logs the app in with two-key 3DES and
 * answers each framed command through its applet (CardApplet). It sits as a callback between
 * the gatt and the app's callback, sees every frame the app writes, and notifies the app through
 * the notify characteristic.
 */
public class BleSimCard extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int TYPE_DATA = 0;
    private static final int TYPE_CONTROL = 2;
    private static final int TYPE_LOGIN = 3;
    private static final int END = 0x20;

    private final String name;
    private final byte[] key;
    private final int packetLength;
    private final String address;
    private final BluetoothDevice device;
    private final SecureRandom random = new SecureRandom();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CardApplet applet = new CardApplet();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] challenge;
    private int rssi;

    /**
     * @param name the card's 12-character name
     * @param pin its 6-digit PIN
     * @param packetLength the frame length it announces and cuts its answers to
     */
    public BleSimCard(String name, String pin, int packetLength) {
        this.name = name;
        this.packetLength = packetLength;
        // The login key: the name's last two characters and the PIN, read as hex, give 4 bytes,
        // taken three times and padded with zeros to 16; DESede takes K1 K2 K1.
        byte[] part = new byte[4];
        String hex = name.substring(10) + pin;
        for (int i = 0; i < 4; i++) {
            part[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        key = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(part, 0, key, 4 * i, 4);
        }
        System.arraycopy(key, 0, key, 16, 8);
        int hash = name.hashCode();
        address = String.format("C0:%02X:%02X:%02X:%02X:%02X", name.length(), hash >>> 24,
                (hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Sends the card's advertisement, its flags and complete local name, to every running LE scan. */
    public void advertise(int rssi) {
        this.rssi = rssi;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[31];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The link as the card's side drops it. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The gatt of the app's latest connection to the card. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        synchronized (this) {
            received.reset();
            challenge = null;
        }
        // The link comes up a moment later, as a device's does.
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(address);
            }
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
        if (CLIENT_CONFIG.equals(descriptor.getUuid())
                && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
            // Notifications on: the packet length, then the login challenge.
            send(new byte[] {(byte) (TYPE_CONTROL << 6 | END), (byte) packetLength, (byte) (packetLength >> 8)});
            byte[] fresh = new byte[16];
            random.nextBytes(fresh);
            synchronized (this) {
                challenge = fresh;
            }
            send(login(des(Cipher.ENCRYPT_MODE, fresh)));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] frame = characteristic.getValue();
        // The frame is taken before the app hears that it went out, so that its next frame
        // comes after this one.
        byte[] message = receive(frame);
        app.onCharacteristicWrite(g, characteristic, status);
        if (message == null) {
            return;
        }
        int type = (frame[0] & 0xFF) >> 6;
        if (type == TYPE_LOGIN) {
            send(login(answerLogin(message)));
        } else if (type == TYPE_DATA) {
            answer(message);
        }
    }

    /** Adds a frame's body; gives the whole message once the frame with the end flag is in. */
    private synchronized byte[] receive(byte[] frame) {
        if ((frame[0] & 0x1F) == 0) {
            received.reset();
        }
        received.write(frame, 1, frame.length - 1);
        if ((frame[0] & END) == 0) {
            return null;
        }
        return received.toByteArray();
    }

    private byte[] answerLogin(byte[] response) {
        byte[] expected;
        synchronized (this) {
            if (challenge == null) {
                return new byte[] {0x6A, (byte) 0x86};
            }
            expected = challenge.clone();
            challenge = null;
        }
        // Bytes 7 and 8 of the challenge are a little-endian counter, which the app raises by one.
        int counter = ((expected[7] & 0xFF) | (expected[8] & 0xFF) << 8) + 1;
        expected[7] = (byte) counter;
        expected[8] = (byte) (counter >> 8);
        if (response.length == 16 && Arrays.equals(expected, des(Cipher.DECRYPT_MODE, response))) {
            return new byte[] {(byte) 0x90, 0x00};
        }
        return new byte[] {0x6A, (byte) 0x86};
    }

    /** A data message is its bytes and their 16-bit sum; the answer keeps its sequence byte. */
    private void answer(byte[] message) {
        int length = message.length - 2;
        if (length < 1 || sum(message, length) != ((message[length] & 0xFF) << 8 | (message[length + 1] & 0xFF))) {
            return;
        }
        byte[] reply = applet.process(Arrays.copyOfRange(message, 1, length));
        byte[] out = new byte[reply.length + 3];
        out[0] = message[0];
        System.arraycopy(reply, 0, out, 1, reply.length);
        int sum = sum(out, reply.length + 1);
        out[reply.length + 1] = (byte) (sum >> 8);
        out[reply.length + 2] = (byte) sum;
        int body = packetLength - 1;
        for (int start = 0, number = 0; start < out.length; start += body, number++) {
            int end = Math.min(out.length, start + body);
            byte[] frame = new byte[end - start + 1];
            frame[0] = (byte) (TYPE_DATA << 6 | (end == out.length ? END : 0) | number);
            System.arraycopy(out, start, frame, 1, end - start);
            send(frame);
        }
    }

    private static int sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static byte[] login(byte[] body) {
        byte[] frame = new byte[body.length + 1];
        frame[0] = (byte) (TYPE_LOGIN << 6 | END);
        System.arraycopy(body, 0, frame, 1, body.length);
        return frame;
    }

    private byte[] des(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte[] frame) {
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify);
    }
}
