package com.dynatrace.android.agent.metrics;

import android.location.Location;

/**
 * Basic device and network metrics.
 */
public interface DynamicBasicMetrics {

  /**
   Returns the current display width.
   @return Device screen width
   */
  int getDeviceScreenWidth();

  /**
   Returns display height.
   @return Device screen height
   */
  int getDeviceScreenHeight();

  /**
   * The device orientation.
   * @return Device orientation
   */
  int getDeviceOrientation();


  /**
   * Battery charging level.
   * @return Device battery charging level
   */
  int getDeviceBatteryLevel();

  /**
   * The last user's geo location.
   * @return Geo location of the device
   */
  Location getGeoLocation();

  /**
   * Mobile network carrier.
   * @return Name of provider
   */
  @Deprecated
  String getNetworkCarrierName();

  /**
   * Mobile network connection type.
   * @return Network connection type
   */
  @Deprecated
  String getNetworkConnectionType();

  /**
   * Mobile network connection subtype.
   * @return Network connection subtype
   */
  @Deprecated
  String getNetworkConnectionSubtype();

}
