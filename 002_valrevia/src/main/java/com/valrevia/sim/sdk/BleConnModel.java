/*
 * Keeps one BLE GATT link to a device chosen by address. It finds a transfer service with a write
 * and a read characteristic, turns on notifications for the read one, and answers an encrypted
 * challenge before the link counts as ready. Outgoing data is split into packets by an encoder and
 * sent one packet at a time: each next packet goes out only from the write-completion callback.
 * Incoming notifications go to a decoder, whose callbacks send authentication frames, MTU frames
 * and finished messages back here. Progress and errors go as messages to the handler given at
 * creation, and after authentication a background thread sends a heartbeat whenever nothing has
 * been written for over ten seconds.
 */
package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.valrevia.sim.des.IDesDALComm;
import com.valrevia.sim.des.impl.DesDALComm;
import com.valrevia.sim.sdk.pack.DecodeComm;
import com.valrevia.sim.sdk.pack.Encode;
import com.valrevia.sim.sdk.pack.EncodeComm;
import com.valrevia.sim.sdk.pack.EncodeComm2;
import com.valrevia.sim.sdk.pack.UnpackCallback;
import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.Logz;
import com.valrevia.sim.util.SimUtils;
import com.valrevia.sim.util.SpUtil;
import com.valrevia.sim.util.ToolUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BleConnModel{
    private static final String TAG = "BleConnModel";
    private BluetoothGatt mBluetoothGatt;
    private Context mContext;
    /**
     * Receives each complete decoded message from onMsgComplete. It must be set through the setter
     * before data arrives, because the callback uses it without a null check.
     */
    private Handler mHeartThreadHandler;
    public Handler getmHeartThreadHandler() {
        return mHeartThreadHandler;
    }

    public void setmHeartThreadHandler(Handler mHeartThreadHandler) {
        this.mHeartThreadHandler = mHeartThreadHandler;
    }

    /**
     * Callbacks that mDecodeComm calls while it parses notification bytes from the read
     * characteristic; they route decoded frames by kind.
     */
    private UnpackCallback mUnpackCallback = new UnpackCallback()
    {

        @Override
        public void onMsgComplete(byte[] rcv)
        {
            Logz.i(TAG, "UnpackCallback==onMsgComplete==============>>>>>>>>>>>>>>");
            // A message whose byte at index MSG_TYPE is zero is dropped here; any other message is
            // passed on whole as the message object.
            if (rcv[MSG_TYPE] != 0)
            {
                mHeartThreadHandler.obtainMessage(ValreviaSim.sHANDLE_REC_DATA, rcv).sendToTarget();
            }
        }

        @Override
        public void onMsgRcv(byte[] rcv, int state)
        {
            Logz.i(TAG, "UnpackCallback==onMsgRcv state====>>>>>>>>>>>>>>:" + state);

        }

        @Override
        public void onMsgAuthentication(byte[] rcv)
        {
            Logz.i(TAG, "UnpackCallback==onMsgAuthentication====>>>>>>>>>>>>>>");
            toAuth(rcv);

        }

        @Override
        public void onMsgMtu(byte[] rcv)
        {
            // The raw frame is stored in preferences. On API 21 and 22 the encoder is then
            // replaced, so later calls to wirte and toAuth build packets with EncodeComm2.
            SpUtil.getInstance(mContext).setMtu(rcv);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                mEncodeComm = new EncodeComm2();
            }
        }
    };

    /**
     * Reads a two-byte little-endian value from bytes 1 and 2. For example, src[1] = 0xF4 and
     * src[2] = 0x01 give 0x01F4 = 500.
     */
    private int analyticMtu(byte[] src)
    {
        int mtu =  (0xFF & src[1]) | ((0xFF & src[2]) << 8);
        return mtu;
    }

    /**
     * Not final because onMsgMtu may swap it for a different encoder.
     */
    private Encode mEncodeComm = new EncodeComm();
    /**
     * Must stay below mUnpackCallback, because field initializers run in textual order; declared
     * earlier, the decoder would receive null.
     */
    private DecodeComm mDecodeComm = new DecodeComm(mUnpackCallback);
    private IDesDALComm mDesBLLComm = new DesDALComm();

    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattService UARTService;
    /**
     * Both stay null until onServicesDiscovered finds the service, and WriteData and toAuth use
     * mTxCharacteristic without checking.
     */
    private BluetoothGattCharacteristic mTxCharacteristic, mRxCharacteristic;
    private Handler mHandler;
    /**
     * Index of the message-type byte in a decoded message.
     */
    private static final int MSG_TYPE = 0;
    private List<byte[]> mTempList;


    /**
     * Packets of the message being sent that have not yet been written.
     */
    protected Queue<byte[]> mQueue = new LinkedList<byte[]>();

    /**
     * Cleared by disconnect, so the next getInstance builds a fresh model.
     */
    private static BleConnModel mBleConnModel;


    /**
     * Milliseconds: used as the connect delay and the scan-restart delay, and doubled to 100 ms
     * before the auth-success message.
     */
    private static final int INTERVAL_TIME = 50;

    private BleConnModel(Context context, Handler handler)
    {
        mContext = context;
        mHandler = handler;
        // Both the adapter and the handler are fixed for the life of this instance.
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

    }

    public static BleConnModel getInstance(Context mContext, Handler handler)
    {

        // Only the first call's arguments are used; later calls return the existing model until
        // disconnect clears it.
        if (mBleConnModel == null)
        {
            mBleConnModel = new BleConnModel(mContext, handler);
        }
        return mBleConnModel;
    }


    /**
     * 数据发送
     */
    public synchronized void wirte(byte[] dataBytes)
    {
        // Restarts the heartbeat timer. Heartbeats themselves go through this method, so they
        // reset it too.
        sLastSend = System.currentTimeMillis();

        mTempList = mEncodeComm.getMsgPackage(dataBytes, 0);
        // Any packets still queued from an earlier message are discarded before the new ones are
        // added.
        mQueue.clear();
        for (byte[] temp : mTempList)
        {

            mQueue.add(temp);
        }
        Logz.e(TAG, "mQueue:" + mQueue.size());
        // Sends only the first packet; onCharacteristicWrite sends each following one after the
        // previous write completes.
        WriteData();
    }


    private synchronized void WriteData()
    {
        // An empty queue does nothing, which is how the chain ends after the last packet's write
        // callback.
        if (mQueue.size() > 0)
        {
            byte[] data = mQueue.poll();
            mTxCharacteristic.setValue(data);
            wirteCharacteristic(mTxCharacteristic);
        }
    }




    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address)
    {
        // Returns false without reporting any state, so the caller sees no connecting message.
        if (mBluetoothAdapter == null || address == null)
        {
            Logz.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Close any previous GATT connection before creating a new one.
        if (mBluetoothGatt != null)
        {
            // Closing first keeps only one GATT client open per model.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Logz.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mHandler.postDelayed(new Runnable(){

            @Override
            public void run()
            {
                Logz.e(TAG, "Trying to create a new connection.");
                // Runs on mHandler's thread 50 ms later, so mBluetoothGatt stays null until then.
                // The connecting state below is sent at once, and true is returned before
                // connectGatt has even been called.
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

            }
        }, INTERVAL_TIME);
        mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, ValreviaSim.STATE_CONNECTING, -1).sendToTarget();

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect()
    {
        // Zeroing the state first ends the heartbeat loop at its next check, even if there is no
        // GATT to close.
        sConnectionState = 0;
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Logz.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        // Only the instance is dropped; the static connection state, last-send time and heartbeat
        // thread carry over to the next one.
        mBleConnModel = null;
    }

    private void wirteCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Logz.d(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Logs the outgoing bytes in hex before the write.
        SimUtils.printHex(characteristic.getValue());

        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enabled)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Logz.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Enables delivery locally, then writes the notification descriptor. The device's answer
        // comes through onDescriptorWrite; if the descriptor is missing, no answer comes.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                BleUtil.DEVICE_TRANS_READ_DESCRIPTOR);
        if (descriptor != null)
        {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns only whether the read could be started. The value itself reaches onReadRemoteRssi,
     * which only prints it.
     */
    public boolean getRssiVal()
    {
        if (mBluetoothGatt == null)
            return false;

        return mBluetoothGatt.readRemoteRssi();
    }


    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState)
        {

            Logz.i(TAG, "onConnectionStateChange status:" + status + ";" + "newState:" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Connected is reported before discovery. Readiness still depends on discovery,
                // the descriptor write and authentication.
                mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, ValreviaSim.STATE_CONNECTED, -1).sendToTarget();
                Log.d(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Ends the heartbeat loop, reports the drop and queues a new scan 50 ms later.
                sConnectionState = 0;
                Log.i(TAG, "Disconnected from GATT server.");
                mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, ValreviaSim.BLE_DISCONNECTED, -1).sendToTarget();
                mHandler.sendEmptyMessageDelayed(ValreviaSim.sHANDLE_SCAN_START, INTERVAL_TIME);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Adopts the callback's GATT object, since the field is assigned asynchronously in
                // connect.
                mBluetoothGatt = gatt;
                List<BluetoothGattService> mBleServiceList = mBluetoothGatt.getServices();
                for (BluetoothGattService mBleService : mBleServiceList)
                {

                    // If several services match, the last one found sets the characteristics.
                    if (mBleService.getUuid().equals(BleUtil.DEVICE_TRANS_SERVICE))
                    {
                        UARTService = mBleService;
                        mRxCharacteristic = UARTService.getCharacteristic(BleUtil.DEVICE_TRANS_READ_CHARACTERISTIC);
                        mTxCharacteristic = UARTService.getCharacteristic(BleUtil.DEVICE_TRANS_WRITE_CHARACTERISTIC);
                    }
                }

                // A missing service or characteristic is reported with the same code as a failed
                // discovery.
                if (UARTService == null || mTxCharacteristic == null || mRxCharacteristic == null)
                {
                    Logz.e(TAG, "onServicesDiscovered connect error");
                    mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, ValreviaSim.BLE_DISCONNECT_CONNECT, -1).sendToTarget();
                } else
                {
                    setCharacteristicNotification(mRxCharacteristic, true);
                }
            } else
            {
                Logz.w(TAG, "onServicesDiscovered received: " + status);
                mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, ValreviaSim.BLE_DISCONNECT_CONNECT, -1).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status)
        {


        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status)
        {
            Logz.i(TAG, "onDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());

            //开始验证
            Logz.e(TAG, "onDescriptorWrite connect status:" + status);


            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Success and failure of the descriptor write go to the state handler under two
                // different arg1 codes.
                mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, 25, -1).sendToTarget();
            } else
            {
                Logz.e(TAG, "onDescriptorWrite connect error");
                mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, 26, -1).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {

            // Only the read characteristic is decoded; the decoder reassembles packets and calls
            // mUnpackCallback.
            if (BleUtil.DEVICE_TRANS_READ_CHARACTERISTIC.equals(characteristic.getUuid()))
            {
                Logz.i(TAG, "--------onCharacteristicChanged-----");
                SimUtils.printHex(characteristic.getValue());
                mDecodeComm.DecodeMsg(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Logz.i(TAG, "--------write----- status:" + status);
            // On failure, the packets left in the queue stay there until the next wirte clears
            // them.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                WriteData();
            } else
            {
                mHandler.obtainMessage(ValreviaSim.sHANDLE_WRITE_ERR).sendToTarget();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            System.out.println("rssi = " + rssi);
        }

    };


    private void toAuth(byte[] rcv)
    {
        // A two-byte frame is a status word; any longer frame is treated as a challenge.
        if (rcv.length == 2)
        {
            if ((rcv[0] == (byte) 0x90) && (rcv[1] == (byte) 0x00))
            {
                // resetHeart runs before start because a Thread can be started only once, so each
                // successful authentication needs a new one.
                mHandler.sendEmptyMessageDelayed(ValreviaSim.sHANDLE_AUTH_SUC, INTERVAL_TIME * 2);
                sConnectionState = ValreviaSim.BLE_CONNECT_SUCCESS;
                resetHeart();
                sHeartThread.start();
            }
            // Any other two-byte value is ignored, with no state reported.
            if ((rcv[0] == (byte) 0x6a) && (rcv[1] == (byte) 0x86))
            {
                mHandler.obtainMessage(ValreviaSim.sHANDLE_SDK_STATE_NOTIFY, ValreviaSim.BLE_AUTHENTICATION_ERR, -1).sendToTarget();
            }
        } else
        {
            // Decrypt the challenge, increment its counter and send it back encrypted
            byte[] authen = mDesBLLComm.TDES_Decrypt(rcv, 16, BleUtil.getAuthKey(), 16, 0, null);
            // The counter occupies bytes 7 and 8 of the decrypted block. For example, a counter
            // that decodes to 5 is written back as 6 before re-encryption.
            byte[] count = new byte[2];
            System.arraycopy(authen, 7, count, 0, 2);
            int num = ToolUtil.Byte2ToIntSmall(count);
            count = ToolUtil.IntToByte2Small(num + 1);
            System.arraycopy(count, 0, authen, 7, 2);
            byte[] responseAuth = mDesBLLComm.TDES_Encrypt(authen, 16, BleUtil.getAuthKey(),
                    16, 0, null);
            // The reply is written straight to the characteristic, bypassing mQueue and leaving
            // sLastSend unchanged.
            byte[] Authen = mEncodeComm.getMsgAuth(responseAuth);
            mTxCharacteristic.setValue(Authen);
            wirteCharacteristic(mTxCharacteristic);

        }
    }

    // 0 while disconnected, 16 once authentication has succeeded
    private static volatile int sConnectionState = 0;
    /**
     * A fixed frame sent through wirte like any other payload, so it is packetized and resets
     * sLastSend.
     */
    private static final byte[] sHeart = {0x00, (byte) 0x99, (byte) 0x98, 0x00, 0x00, (byte) 0xfb, 0x00, 0x00};
    /**
     * Time of the last call to wirte, read by the heartbeat thread to decide when to send.
     */
    private static long sLastSend = System.currentTimeMillis();
    /**
     * Created by resetHeart and started by toAuth after each successful authentication.
     */
    private static Thread sHeartThread;

    private void resetHeart()
    {
        sHeartThread = new Thread(new Runnable(){
            @Override
            public void run()
            {
                Thread.currentThread().setName("HeartManager");
                // The loop runs only while authenticated. A disconnect callback or disconnect()
                // sets the state to 0, and the thread exits within about a second.
                while (sConnectionState == ValreviaSim.BLE_CONNECT_SUCCESS)
                {
                    long nowTime = System.currentTimeMillis();
                    // Checked once a second. For example, with the last send at t, a heartbeat
                    // goes out between t + 10 s and about t + 11 s.
                    if ((nowTime - sLastSend) > 10 * 1000)
                    {
                        writeHeart();
                    }
                    try
                    {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void writeHeart()
    {
        Logz.i(TAG, "writeHeart");
        // Goes through the synchronized wirte, so it cannot interleave with a send from another
        // thread. It does clear any packets still queued.
        wirte(sHeart);
    }
}
