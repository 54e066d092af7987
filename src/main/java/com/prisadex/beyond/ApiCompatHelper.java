/*
 * Puts calls to Android O and M APIs in their own methods, each marked with the level it needs.
 * Callers such as MainActivity.continueActivity reach them only behind an SDK_INT check.
 */
package com.prisadex.beyond;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.prisadex.beyond.blemanager.DeviceDiscoverService;

// Wraps calls to platform APIs that are newer than the minimum supported SDK level.
public final class ApiCompatHelper {

  @Nullable
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static ComponentName startForegroundService(MainActivity mainActivity, Intent deviceService) {
    return mainActivity.startForegroundService(deviceService);
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
    return new NotificationChannel(channelId, name, importance);
  }

  /**
   * Looks up a system service by class and returns it untyped, so the caller casts it to the class
   * it asked for.
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  public static Object systemService(DeviceDiscoverService deviceDiscoverService, Class<?> serviceClass) {
    return deviceDiscoverService.getSystemService(serviceClass);

  }
}
