/*
 * Routes the frames that the unpacker reports back into BleConnModel. A completed message whose
 * first byte is not zero goes to msgHandler as message 8209. Authentication frames go to
 * BleConnModel.access$100. MTU frames store the new packet length through SimPrefs.save.
 */
package com.valrevia.sim.sdk;

import android.os.Build;

import com.valrevia.sim.prefs.SimPrefs;
import com.valrevia.sim.sdk.pack.Packer;
import com.valrevia.sim.sdk.pack.UnpackCallback;

class BleConnModel$1 implements UnpackCallback
{
  private BleConnModel model;

  BleConnModel$1(BleConnModel model)
  {
    this.model = model;
  }

  @Override
  public void onMsgComplete(byte[] message)
  {
    // A completed message that starts with byte 0 is dropped and never reaches msgHandler.
    if (message[0] == 0)
      return;
    this.model.msgHandler.obtainMessage(8209, message).sendToTarget();
  }

  @Override
  public void onMsgRcv(byte[] message, int state)
  {
  }

  @Override
  public void onMsgAuthentication(byte[] message)
  {
    BleConnModel.access$100(this.model, message);
  }

  @Override
  public void onMsgMtu(byte[] message)
  {
    SimPrefs.getInstance(this.model.context).save(message);
    // Only on Lollipop (API levels 21 and 22), the packer is replaced with a fresh instance once
    // the MTU message is stored.
    if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1))
    {
      this.model.packer = new Packer();
    }
  }
}
