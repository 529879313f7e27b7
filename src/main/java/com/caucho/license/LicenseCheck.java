package com.caucho.license;

/**
 * The license check that the server loads at its start.
 */
public interface LicenseCheck {
  /**
   * Reads the licenses.
   */
  public void init();

  /**
   * Returns the number of servers the valid licenses allow.
   */
  public int getServerCount();

  /**
   * Logs the license status for the needed server count.
   */
  public void doLogging(int serverCount);

  /**
   * Returns the license description.
   */
  public String getDescription();
}
