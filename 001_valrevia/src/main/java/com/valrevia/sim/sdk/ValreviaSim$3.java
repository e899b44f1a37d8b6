package com.valrevia.sim.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.PowerManager;

class ValreviaSim$3
  implements Application.ActivityLifecycleCallbacks
{
  private final Application application;

  ValreviaSim$3(Application application)
  {
    this.application = application;
  }

  /**
   * activityCount counts started minus stopped activities. Reaching 0 means the app is in the
   * background.
   */
  public void onActivityStopped(Activity activity)
  {
    ValreviaSim.activityCount = (-1 + ValreviaSim.activityCount);
    new StringBuilder("onActivityStopped:").append(activity.toString()).append(" ").append(ValreviaSim.activityCount);
    if (ValreviaSim.activityCount > 0)
      return;
    ValreviaSim.inForeground = false;
    // Level 1 is PARTIAL_WAKE_LOCK, so the CPU keeps running for the delayed close. closeBle, or
    // the next activity start, releases it.
    ValreviaSim.wakeLock = ((PowerManager)this.application.getSystemService("power")).newWakeLock(1, "mywakelock");
    ValreviaSim.wakeLock.acquire();
    new StringBuilder("registerLifecycle1:").append(ValreviaSim.autoClose).append(" ").append(ValreviaSim.disableBtOnClose).append(" ").append(ValreviaSim.closeDelaySeconds);
    if (ValreviaSim.autoClose)
    {
      new StringBuilder("registerLifecycle2:").append(ValreviaSim.autoClose).append(" ").append(ValreviaSim.disableBtOnClose).append(" ").append(ValreviaSim.closeDelaySeconds);
      // With the default 300 s, closeBle runs after 300000 ms unless an activity starts first.
      ValreviaSim.handler.sendEmptyMessageDelayed(4119, ValreviaSim.closeDelaySeconds * 1000);
    }
  }

  public void onActivityStarted(Activity activity)
  {
    ValreviaSim.activityCount = (1 + ValreviaSim.activityCount);
    new StringBuilder("onActivityStarted:").append(activity.toString()).append(" ").append(ValreviaSim.activityCount);
    // Any activity start cancels a pending auto close.
    ValreviaSim.handler.removeMessages(4119);
    // Only the first visible activity marks the foreground and triggers a reconnect, and only if
    // not already in state 16.
    if (ValreviaSim.activityCount != 1)
      return;
    ValreviaSim.inForeground = true;
    // Back in front, the wake lock taken for the background is no longer needed.
    if ((ValreviaSim.wakeLock != null) && (ValreviaSim.wakeLock.isHeld()))
      ValreviaSim.wakeLock.release();
    if (ValreviaSim.connectionState == 16)
      return;
    ValreviaSim.handler.sendEmptyMessageDelayed(4120, 50L);
  }

  public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
  {
  }

  public void onActivityResumed(Activity activity)
  {
  }

  public void onActivityPaused(Activity activity)
  {
  }

  public void onActivityDestroyed(Activity activity)
  {
  }

  public void onActivityCreated(Activity activity, Bundle bundle)
  {
  }
}
