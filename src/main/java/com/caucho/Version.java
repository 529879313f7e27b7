package com.caucho;

/**
 * The version of this build.
 */
public final class Version {
  /**
   * The release date of this build, as QDate.parseDate reads it.
   */
  public static final String VERSION_DATE = "2026-08-01";
}
