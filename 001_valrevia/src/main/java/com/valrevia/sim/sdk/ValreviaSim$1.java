package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valrevia.common.ByteUtil;

class ValreviaSim$1
  implements BluetoothAdapter.LeScanCallback
{
  private ValreviaSim sim;

  ValreviaSim$1(ValreviaSim valreviaSim)
  {
    this.sim = valreviaSim;
  }

  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    // A scan result arriving after close() only stops the scan.
    if (sim.userClosed)
    {
      ValreviaSim.handler.sendEmptyMessage(4113);
      return;
    }
    new StringBuilder("scanName:").append(device.getName());
    new StringBuilder("scanAddress:").append(device.getAddress());
    // The match uses the name parsed from the scan record, not device.getName().
    String name = ByteUtil.parseName(scanRecord);
    new StringBuilder("parserName:").append(name);
    new StringBuilder("bleName:").append(ValreviaSim.bleName);
    if ((ValreviaSim.bleName != null) && (ValreviaSim.bleName.equals(name)))
    {
      // The scan is stopped before the connect request so only one address is handed over.
      ValreviaSim.handler.sendEmptyMessage(4113);
      ValreviaSim.handler.obtainMessage(4114, device.getAddress()).sendToTarget();
    }
  }
}
