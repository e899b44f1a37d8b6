/*
 * Wraps an EcdsaApplet that talks over the given ValreviaSim link and checks arguments before
 * forwarding each ECDSA operation to it. The applet returns its results as maps. The sign methods
 * turn the String under "sign" into bytes with ByteUtil.toBytes. The verify methods read the
 * Boolean under "verify". Verification is two calls: the data is loaded with loadData first, then
 * the signature is checked, so these two steps must stay in that order.
 */
package com.valrevia.client;

import com.valrevia.common.ByteUtil;
import com.valrevia.common.EcdsaApplet;
import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.sim.sdk.ValreviaSim;

import java.util.Map;

public class ClientForEcdsaApplet
{

  private ValreviaSim mValreviaSim;

  private EcdsaApplet mEcdsaApplet;

  public ClientForEcdsaApplet(ValreviaSim valreviaSim)
  {
    this.mValreviaSim = valreviaSim;
    // The applet is built over the same ValreviaSim, so every command here goes over that one link
    // and can throw its AppletStateException or BleStateException.
    this.mEcdsaApplet = new EcdsaApplet(this.mValreviaSim);
  }

  public boolean selectEcdsaApplet()
          throws AppletStateException, BleStateException
  {
    return this.mEcdsaApplet.select();
  }

  public Map generateKeyPair(String keyName)
          throws AppletStateException, BleStateException
  {
    if ((keyName == null) || (keyName.length() == 0))
      return this.mEcdsaApplet.generateKeyPair();
    return this.mEcdsaApplet.generateKeyPair();
  }

  public Map getPublicKey()
          throws AppletStateException, BleStateException
  {
    return this.mEcdsaApplet.getPublicKey();
  }

  public byte[] sign(byte[] data)
          throws AppletStateException, BleStateException
  {
    // Null or empty data is rejected with IllegalArgumentException before anything is sent to the
    // applet.
    if ((data == null) || (data.length == 0))
      throw new IllegalArgumentException();
    // The result map is read by the key "sign" and cast to String before ByteUtil.toBytes converts
    // it.
    return ByteUtil.toBytes((String)this.mEcdsaApplet.sign(data).get("sign"));
  }

  public boolean verify(byte[] data, byte[] signature)
          throws AppletStateException, BleStateException
  {
    if ((data == null) || (data.length == 0) || (signature == null) || (signature.length == 0))
      throw new IllegalArgumentException();
    // The applet's verify call takes only the signature, so the data has to be loaded beforehand
    // in a separate command.
    this.mEcdsaApplet.loadData(data);
    return ((Boolean)this.mEcdsaApplet.verify(signature).get("verify")).booleanValue();
  }

  public byte[] signWithoutHash(byte[] data)
          throws AppletStateException, BleStateException
  {
    if ((data == null) || (data.length == 0))
      throw new IllegalArgumentException();
    // Same flow as sign, but it calls the applet's signWithoutHash, and the result is read from
    // the same "sign" key.
    return ByteUtil.toBytes((String)this.mEcdsaApplet.signWithoutHash(data).get("sign"));
  }

  public boolean verifyWithoutHash(byte[] data, byte[] signature)
          throws AppletStateException, BleStateException
  {
    if ((data == null) || (data.length == 0) || (signature == null) || (signature.length == 0))
      throw new IllegalArgumentException();
    this.mEcdsaApplet.loadData(data);
    // Same two-step order as verify: loadData first, then verifyWithoutHash with the signature
    // alone.
    return ((Boolean)this.mEcdsaApplet.verifyWithoutHash(signature).get("verify")).booleanValue();
  }

  public boolean importPublicKey(byte[] publicKey)
          throws AppletStateException, BleStateException
  {
    // Only a public key of exactly 65 bytes passes; any other length, or null, throws before the
    // applet is called.
    if ((publicKey == null) || (publicKey.length != 65))
      throw new IllegalArgumentException();
    return this.mEcdsaApplet.importPublicKey(publicKey);
  }

  public boolean importPrivateKey(byte[] privateKey)
          throws AppletStateException, BleStateException
  {
    // The private key must be exactly 32 bytes, or IllegalArgumentException is thrown.
    if ((privateKey == null) || (privateKey.length != 32))
      throw new IllegalArgumentException();
    return this.mEcdsaApplet.importPrivateKey(privateKey);
  }
}
