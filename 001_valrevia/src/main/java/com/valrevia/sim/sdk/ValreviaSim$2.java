package com.valrevia.sim.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ValreviaSim$2 extends Handler
{
  private ValreviaSim sim;

  ValreviaSim$2(ValreviaSim valreviaSim, Looper looper)
  {
    super(looper);
    this.sim = valreviaSim;
  }

  @Override
  public void handleMessage(Message message)
  {
    super.handleMessage(message);
    switch (message.what)
    {
    default:
      return;
    case 4112:
      new StringBuilder("scanLeDevice:t:").append(ValreviaSim.bluetoothAdapter.isDiscovering()).append(" ").append(this.sim.leScanCallback);
      // Scan only while not user-closed, with the adapter on, and not in state 16. Clearing
      // connecting lets the next 4114 through.
      if ((!this.sim.userClosed) && (ValreviaSim.bluetoothAdapter.isEnabled()) && (ValreviaSim.connectionState != 16))
      {
        ValreviaSim.connecting = false;
        ValreviaSim.bluetoothAdapter.startLeScan(this.sim.leScanCallback);
        return;
      }
      return;
    case 4113:
      new StringBuilder("scanLeDevice:f:").append(ValreviaSim.bluetoothAdapter.isDiscovering()).append(" ").append(this.sim.leScanCallback);
      ValreviaSim.bluetoothAdapter.stopLeScan(this.sim.leScanCallback);
      return;
    case 4114:
      // While one connect attempt is running, further matching scan results are ignored.
      if ((ValreviaSim.connecting == true) || (this.sim.userClosed))
        return;
      ValreviaSim.connecting = true;
      ValreviaSim.callback.onConnectionStateChange(23);
      ValreviaSim.bleConnModel.connect((String)message.obj);
      return;
    case 4115:
      if ((ValreviaSim.connectionState == 16) || (this.sim.userClosed))
        return;
      ValreviaSim.callback.onConnectionStateChange(27);
      return;
    case 4116:
      // connectionState mirrors every reported state, not only 16.
      ValreviaSim.connectionState = message.arg1;
      ValreviaSim.callback.onConnectionStateChange(message.arg1);
      return;
    case 4117:
      ValreviaSim.connectionState = 16;
      // The previous heart thread is sent 11 before a new one replaces it.
      if ((ValreviaSim.heartThread != null) && (ValreviaSim.heartThread.getHandler() != null) && (ValreviaSim.heartThread.isAlive()))
        ValreviaSim.heartThread.getHandler().sendEmptyMessage(11);
      ValreviaSim.heartThread = new ValreviaSim$MyHeartThread(this.sim, "MyHeartThread");
      ValreviaSim.heartThread.start();
      ValreviaSim.bleConnModel.setmHeartThreadHandler(ValreviaSim.heartThread.getHandler());
      ValreviaSim.callback.onConnectionStateChange(16);
      return;
    case 4118:
      ValreviaSim.callback.onMsgWrite(1);
      // Reconnect after a failed write unless closed by the user
      if (this.sim.userClosed)
        return;
      new StringBuilder("reConnect-----------------------mConnectionState:").append(ValreviaSim.connectionState);
      // In state 15 no reconnect is attempted. Otherwise the link is dropped and a scan queued
      // after 50 ms.
      if (ValreviaSim.connectionState == 15)
        return;
      ValreviaSim.bleConnModel.disconnect();
      ValreviaSim.handler.sendEmptyMessageDelayed(4112, 50L);
      return;
    case 4119:
      this.sim.closeBle();
      return;
    // Only 4120 reaches the connect() below. Every other code returns earlier.
    case 4120:
    }
    this.sim.connect();
  }
}
