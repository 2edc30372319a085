package com.dynatrace.android.agent.metrics;

/**
 * Basic device and application metrics.
 */
public interface StaticBasicMetrics {

  /**
   Device manufacturer name.
   @return String manufacturer name
   */
  String getDeviceManufacturer();

  /**
   * Device model identifier.
   *
   * @return String model identifier
   */
  String getDeviceModelIdentifier();

  /**
   * Checks whether device is "rooted".
   *
   * @return boolean device is rooted
   */
  boolean getDeviceIsRooted();

  /**
   Operating system name
   @return String OS name
   */
  String getOsName();

  /**
   Operating system version
   @return String OS version
   */
  String getOsVersion();

  /**
   * The application's version.
   * @return App's version
   */
  String getAppVersion();

  /**
   * The application's short version.
   * @return Short app's version
   */
  String getAppVersionShort();

  /**
   Package identifier
   @return Package Id of app
   */
  String getBundle();

}
