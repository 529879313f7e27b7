package com.caucho.util;

/**
 * The server's clock.
 */
public class Alarm {
  /**
   * Returns the current time in milliseconds.
   */
  public static long getCurrentTime()
  {
    // Wall-clock milliseconds since the epoch, so the value jumps if the system clock is set.
    return System.currentTimeMillis();
  }
}
