package com.caucho.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Reads and formats dates.
 */
public class QDate {
  /**
   * Returns the milliseconds of a yyyy-mm-dd date, read in GMT; throws on
   * text it cannot read.
   */
  public long parseDate(String date)
  {
    // Only ISO yyyy-mm-dd, surrounding spaces allowed; the result is midnight GMT, so the day
    // after the epoch gives 86400000.
    return LocalDate.parse(date.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  public static String formatGMT(long time, String format)
  {
    return format(time, format, ZoneOffset.UTC);
  }

  public static String formatLocal(long time, String format)
  {
    // Uses the JVM's default zone, so near midnight it can give a different day than formatGMT.
    return format(time, format, ZoneId.systemDefault());
  }

  /**
   * Fills %Y (four-digit year), %y (two-digit year), %m and %d.
   */
  private static String format(long time, String format, ZoneId zone)
  {
    ZonedDateTime date = Instant.ofEpochMilli(time).atZone(zone);

    // Other text, other % codes included, is kept as is; floorMod keeps %y within 00 to 99 for any
    // year.
    return format.replace("%Y", String.format("%04d", date.getYear()))
      .replace("%y", String.format("%02d", Math.floorMod(date.getYear(), 100)))
      .replace("%m", String.format("%02d", date.getMonthValue()))
      .replace("%d", String.format("%02d", date.getDayOfMonth()));
  }
}
