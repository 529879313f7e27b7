/*
 * Tests LicenseImpl's XML round trip, signing, expiry checks and description, with a DSA key pair
 * generated once for the class. newLicense builds a fully filled license and is also used by
 * LicenseCheckImplTest. signedXML writes with a private key so the output is signed, while
 * storedXML writes the signature the license already holds, escaped or not.
 */
package com.caucho.license;

import com.caucho.Version;
import com.caucho.util.Alarm;
import com.caucho.util.QDate;
import com.caucho.vfs.Path;
import com.caucho.vfs.Vfs;
import com.caucho.vfs.WriteStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.jupiter.api.Assertions.*;

class LicenseImplTest {
  /**
   * Used for both the expire date and the version expire date.
   */
  private static final long EXPIRE = 1830211200000L; // 2027-12-31

  private static KeyPair _keys;

  @TempDir
  File _dir;

  @BeforeAll
  static void generateKeys()
    throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    // 1024-bit DSA keys; every test shares this one pair.
    generator.initialize(1024);
    _keys = generator.generateKeyPair();
  }

  static LicenseImpl newLicense(String id, int serverCount)
  {
    LicenseImpl license = new LicenseImpl();
    license.setId(id);
    license.setType("pro");
    license.setCustomer("Acme");
    license.setServerCount(serverCount);
    license.setIssueDate(1785542400000L);
    license.setExpireDate(EXPIRE);
    license.setVersionExpireDate(EXPIRE);
    return license;
  }

  private String signedXML(LicenseImpl license)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    license.writeXML(new WriteStream(bytes), false, _keys.getPrivate());
    return bytes.toString(StandardCharsets.UTF_8);
  }

  private String storedXML(LicenseImpl license, boolean escape)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    license.writeXML(new WriteStream(bytes), escape);
    return bytes.toString(StandardCharsets.UTF_8);
  }

  private Path file(String name, String text)
    throws IOException
  {
    File file = new File(_dir, name);
    Files.writeString(file.toPath(), text);
    return Vfs.lookup(file.getPath());
  }

  @Test
  void readFillsEveryField()
    throws IOException
  {
    LicenseImpl written = newLicense("L-1", 2);
    Path path = file("a.license", signedXML(written));

    // Reading from the path and from its stream must give the same fields; the stream carries its
    // path, so getPath matches too.
    for (LicenseImpl read : new LicenseImpl[] {
        new LicenseImpl(path), new LicenseImpl(path.openRead()) }) {
      assertEquals(path, read.getPath());
      assertEquals("L-1", read.getId());
      assertEquals("pro", read.getType());
      assertEquals("Acme", read.getCustomer());
      assertEquals(2, read.getServerCount());
      assertEquals(1785542400000L, read.getIssueDate());
      assertEquals(EXPIRE, read.getExpireDate());
      assertEquals(EXPIRE, read.getVersionExpireDate());
      assertEquals(written.getSignature(), read.getSignature());
    }
  }

  @Test
  void malformedFileThrowsIOException()
    throws IOException
  {
    // An unclosed root, an unknown element and a non-numeric count, each expected to fail with
    // IOException rather than another exception type.
    String []texts = {
      "<caucho-license><id>L-1</id>",
      "<caucho-license><color>red</color></caucho-license>",
      "<caucho-license><server-count>two</server-count></caucho-license>",
    };

    for (String text : texts) {
      // The same file name is overwritten on each pass.
      Path path = file("bad.license", text);
      assertThrows(IOException.class, () -> new LicenseImpl(path), text);
    }
  }

  @Test
  void signedLicenseVerifiesUntilAFieldChanges()
    throws IOException
  {
    String xml = signedXML(newLicense("L-1", 2));
    // Each date element is written as milliseconds followed by a readable date in an XML comment.
    assertTrue(xml.contains("  <expire-date>" + EXPIRE + "</expire-date> <!-- 2027-12-31 -->\n"));

    LicenseImpl read = new LicenseImpl(file("a.license", xml));
    assertTrue(read.isSignatureValid(_keys.getPublic()));
    // Writing the read license back without a key must reproduce the signed text byte for byte.
    assertEquals(xml, storedXML(read, false));
    assertTrue(storedXML(read, true).startsWith("&lt;caucho-license&gt;\n  &lt;id&gt;L-1&lt;/id&gt;"));

    read.setServerCount(3);
    // Changing the server count after signing must make verification fail.
    assertFalse(read.isSignatureValid(_keys.getPublic()));
  }

  @Test
  void validityNeedsTheBuiltInKeyAndUnexpiredDates()
    throws IOException
  {
    LicenseImpl license = newLicense("L-1", 2);
    license.sign(_keys.getPrivate());
    // The no-argument check uses the built-in public key, not the test pair, so this license is
    // expected to fail it, and isValid with it.
    assertFalse(license.isSignatureValid());
    assertFalse(license.isValid());

    long versionDate = new QDate().parseDate(Version.VERSION_DATE);
    license.setVersionExpireDate(versionDate);
    assertFalse(license.isResinVersionExpired());
    // The version date itself is not expired but one millisecond earlier is, so the build's own
    // date still passes.
    license.setVersionExpireDate(versionDate - 1);
    assertTrue(license.isResinVersionExpired());

    license.setExpireDate(Alarm.getCurrentTime() + 60000);
    assertFalse(license.isExpired());
    // Likewise for the expire date: a minute ahead is not expired, one millisecond past is.
    license.setExpireDate(Alarm.getCurrentTime() - 1);
    assertTrue(license.isExpired());
  }

  @Test
  void describesTheFirstFailingReason()
  {
    // toString wraps the description in brackets with the class name; without a valid signature
    // the description reports that first.
    assertEquals("[LicenseImpl #L-1 -- invalid signature --  2 pro servers licensed to Acme]",
                 newLicense("L-1", 2).toString());
    assertEquals("#L-2 -- invalid signature --  1 pro server licensed to Acme",
                 newLicense("L-2", 1).getDescription());
  }
}
