/*
 * Tests the license directory scan and report of LicenseCheckImpl, using license files written
 * into a temporary directory. Every file carries a fixed signature that the tests expect to be
 * reported invalid, so no license counts toward the server total.
 */
package com.caucho.license;

import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class LicenseCheckImplTest {
  /**
   * Expected description lines: the count is followed by server in the singular for 1 and servers
   * otherwise.
   */
  private static final String A = "  #A -- invalid signature --  2 pro servers licensed to Acme\n";
  private static final String C = "  #C -- invalid signature --  1 pro server licensed to Acme\n";

  @TempDir
  File _dir;

  @AfterEach
  void reset()
  {
    // resin.home is a JVM-wide property, so it is cleared to keep one test's setting out of the
    // next.
    System.clearProperty("resin.home");
  }

  private void write(File dir, String name, String id, int serverCount)
    throws IOException
  {
    LicenseImpl license = LicenseImplTest.newLicense(id, serverCount);
    license.setSignature("AAAA");

    try (WriteStream out = new WriteStream(new FileOutputStream(new File(dir, name)))) {
      // The two-argument write stores the signature set above rather than signing.
      license.writeXML(out, false);
    }
  }

  private LicenseCheckImpl check(File dir)
  {
    LicenseCheckImpl check = new LicenseCheckImpl();
    check.setLicenseDirectory(Vfs.lookup(dir.getPath()));
    return check;
  }

  @Test
  void scanListsEachLicenseFileOnce()
    throws IOException
  {
    write(_dir, "a.license", "A", 2);
    write(_dir, "c.license", "C", 1);
    // b.txt lacks the .license suffix and is expected to be left out.
    write(_dir, "b.txt", "B", 4);

    LicenseCheckImpl check = check(_dir);
    check.init();
    // A second init must replace, not add to, the list; A comes before C in name order.
    check.init();

    assertEquals("LicenseCheckImpl[" + A + C + "]", check.toString());
    assertEquals(0, check.getServerCount());
  }

  @Test
  void scanFallsBackToResinHome()
    throws IOException
  {
    LicenseCheckImpl check = new LicenseCheckImpl();
    // With no directory set and no resin.home the scan finds nothing.
    check.init();
    assertEquals("", check.getDescription());

    File licenses = new File(_dir, "licenses");
    licenses.mkdir();
    write(licenses, "a.license", "A", 2);
    System.setProperty("resin.home", _dir.getPath());

    check.init();
    assertEquals(A, check.getDescription());
  }

  @Test
  void malformedFileEndsTheScan()
    throws IOException
  {
    write(_dir, "a.license", "A", 2);
    // b.license is cut off after its opening tag; reading it is expected to stop the scan, so
    // c.license is never listed.
    Files.writeString(new File(_dir, "b.license").toPath(), "<caucho-license>");
    write(_dir, "c.license", "C", 1);

    LicenseCheckImpl check = check(_dir);
    check.init();

    assertEquals(A, check.getDescription());
  }

  @Test
  void reportPrintsInvalidLicensesAndTheDeveloperSourceMessage()
    throws IOException
  {
    write(_dir, "a.license", "A", 2);
    LicenseCheck check = check(_dir);
    check.init();

    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldErr = System.err;
    System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    try {
      check.doLogging(1);
    } finally {
      // System.err is restored in finally so a failing call does not leave other tests writing
      // into the buffer.
      System.setErr(oldErr);
    }

    String text = err.toString(StandardCharsets.UTF_8);
    assertTrue(text.startsWith(A), text);
    assertTrue(text.contains("Product registration not found: using Developer Source license."), text);
  }
}
