/*
 * Turns GATT events into 4116 messages on the owner's simHandler, with a state code in arg1. The
 * setup runs as a chain: on connect it reports 24 and starts service discovery. Discovery caches
 * the service and its notify and write characteristics, then enables notifications through
 * access$1400. The descriptor write that follows reports 25 on success or 26 on failure. After
 * that, values from the notify characteristic go to the unpacker. Each successful characteristic
 * write calls writeNext, and a failed one posts 4118.
 */
package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.valrevia.common.ByteUtil;
import com.valrevia.sim.prefs.SimConfig;

import java.util.Iterator;

class BleConnModel$2 extends BluetoothGattCallback
{
  private BleConnModel owner;

  BleConnModel$2(BleConnModel model)
  {
    this.owner = model;
  }

  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    // State 24 is reported first, then service discovery starts.
    if (newState == BluetoothProfile.STATE_CONNECTED)
    {
      this.owner.simHandler.obtainMessage(4116, 24, -1).sendToTarget();
      Log.d("BleConnModel", "Attempting to start service discovery:" + this.owner.bluetoothGatt.discoverServices());
      return;
    }
    // State 18 is reported and a scan is queued after 50 ms. Message 4112 only scans if the user
    // has not closed the link.
    if (newState == BluetoothProfile.STATE_DISCONNECTED)
    {
      BleConnModel.access$600(0);
      Log.i("BleConnModel", "Disconnected from GATT server.");
      this.owner.simHandler.obtainMessage(4116, 18, -1).sendToTarget();
      this.owner.simHandler.sendEmptyMessageDelayed(4112, 50L);
    }
  }

  public void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    // Any status but GATT_SUCCESS reports 17, the same as when the service is missing.
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      this.owner.bluetoothGatt = gatt;
      // Every service is checked. If several match serviceUuid, the last one seen sets the cached
      // fields.
      Iterator iterator = this.owner.bluetoothGatt.getServices().iterator();
      while (iterator.hasNext())
      {
        BluetoothGattService service = (BluetoothGattService)iterator.next();
        if (service.getUuid().equals(SimConfig.serviceUuid))
        {
          this.owner.gattService = service;
          this.owner.notifyCharacteristic = this.owner.gattService.getCharacteristic(SimConfig.notifyUuid);
          this.owner.writeCharacteristic = this.owner.gattService.getCharacteristic(SimConfig.writeUuid);
        }
      }
      // Service discovery only counts as usable when all three are set, because both writing and
      // receiving need them.
      if ((this.owner.gattService == null) || (this.owner.writeCharacteristic == null) || (this.owner.notifyCharacteristic == null))
      {
        this.owner.simHandler.obtainMessage(4116, 17, -1).sendToTarget();
        return;
      }
      // The result of turning on notifications comes back later, in onDescriptorWrite.
      BleConnModel.access$1400(this.owner, this.owner.notifyCharacteristic, true);
      return;
    }
    this.owner.simHandler.obtainMessage(4116, 17, -1).sendToTarget();
  }

  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
  }

  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
  {
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      this.owner.simHandler.obtainMessage(4116, 25, -1).sendToTarget();
      return;
    }
    this.owner.simHandler.obtainMessage(4116, 26, -1).sendToTarget();
  }

  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    // Changes on any other characteristic are ignored. Only the notify characteristic's bytes are
    // logged and passed to the unpacker.
    if (SimConfig.notifyUuid.equals(characteristic.getUuid()))
    {
      ByteUtil.printBytes(characteristic.getValue());
      this.owner.unpacker.receive(characteristic.getValue());
    }
  }

  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    if (status == BluetoothGatt.GATT_SUCCESS)
    {
      // writeNext is called only after the previous write has been acknowledged with GATT_SUCCESS.
      this.owner.writeNext();
      return;
    }
    // Any write status other than GATT_SUCCESS posts 4118 and does not call writeNext.
    this.owner.simHandler.obtainMessage(4118).sendToTarget();
  }

  public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
  {
    System.out.println("rssi = " + rssi);
  }
}
