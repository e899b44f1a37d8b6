package com.valrevia.sim.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide store for the packet length, kept in the private "valrevia_ble_sim" preferences.
 */
public final class SimPrefs
{
  private static SimPrefs instance;
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  public static synchronized SimPrefs getInstance(Context context)
  {
    if (context == null)
      return null;
    if (instance == null)
      instance = new SimPrefs(context);
    return instance;
  }

  private SimPrefs(Context context)
  {
    this.prefs = context.getSharedPreferences("valrevia_ble_sim", Context.MODE_PRIVATE);
    this.editor = this.prefs.edit();
  }

  public final void restore()
  {
    // With nothing saved, packLen is 101 and packBodyLen is 100. One byte of each packet is not
    // body.
    SimConfig.packLen = this.prefs.getInt("pack_len", 101);
    SimConfig.packBodyLen = (SimConfig.packLen - 1);
  }

  // Packet length is little-endian in bytes 1..2 of the MTU message
  public final void save(byte[] data)
  {
    if ((data == null) || (data.length < 3))
      return;
    // For example, data {x, 0x65, 0x00} gives i = 101 and a body length of 100.
    int i = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
    // The packet must have room for at least one body byte after the header
    if (i < 2)
      return;
    SimConfig.packLen = i;
    SimConfig.packBodyLen = (i - 1);
    this.editor.putInt("pack_len", i);
    this.editor.putInt("pack_body_len", i - 1);
    // SimConfig is updated in memory before commit, so the new size applies even if the write
    // fails.
    this.editor.commit();
  }
}
