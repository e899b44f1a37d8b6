package com.valrevia.sim.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ValreviaSim$BluetoothReceiver extends BroadcastReceiver
{
  private ValreviaSim sim;

  public ValreviaSim$BluetoothReceiver(ValreviaSim valreviaSim)
  {
    this.sim = valreviaSim;
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    new StringBuilder("** ON RECEIVE **").append(action);
    // Only STATE_ON (12) is handled. A missing extra yields Integer.MIN_VALUE and is ignored.
    switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -2147483648))
    {
    default:
      return;
    case 12:
    }
    new StringBuilder("BluetoothReceiver:").append(toString());
    new StringBuilder("[onReceive] current state = ON:").append(this.sim.userClosed).append(ValreviaSim.inForeground);
    // Reconnect only if the user has not closed the link, the app is in the foreground, and the
    // state is not 16. Message 4120 then reconnects from saved preferences.
    if ((this.sim.userClosed) || (ValreviaSim.inForeground == false) || (ValreviaSim.connectionState == 16))
      return;
    ValreviaSim.handler.sendEmptyMessageDelayed(4120, 50L);
  }
}
