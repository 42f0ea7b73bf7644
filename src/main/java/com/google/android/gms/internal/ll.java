/*
 * Reports, through ik, whether the device runs Android API level JELLY_BEAN or newer.
 */
package com.google.android.gms.internal;

import android.os.Build;

public final class ll
{
  private static boolean isSdkVersionAtLeast(int sdkVersion)
  {
    return Build.VERSION.SDK_INT >= sdkVersion;
  }

  public static boolean ik()
  {
    return isSdkVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN);
  }
}
