/*
 * Holds one license record: an id, type, customer, server count and three timestamps, plus a
 * Base64 signature over them. readXML fills a record by passing the stream to RegistryBuilder,
 * which sets the fields. Every setter clears the cached signature flag so that a change forces
 * re-verification. Verification builds identity bytes from the fields in a fixed order, checks
 * them with SHA1withDSA against an embedded public key, and then checks the product version date
 * and the expiry date. sign produces a signature over the same identity with a private key, and
 * writeXML emits the record with raw or escaped angle brackets.
 */
package com.caucho.license;

import com.caucho.Version;
import com.caucho.config.RegistryBuilder;
import com.caucho.util.Alarm;
import com.caucho.util.Base64;
import com.caucho.util.CharBuffer;
import com.caucho.util.L10N;
import com.caucho.util.QDate;
import com.caucho.vfs.IOExceptionWrapper;
import com.caucho.vfs.Path;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.WriteStream;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single signed license.
 */
public final class LicenseImpl {
  protected static final Logger log
    = Logger.getLogger(LicenseImpl.class.getName());
  static final L10N L = new L10N(LicenseImpl.class);

  private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";
  static final String KEY_ALGORITHM = "DSA";

  // Encoded public key used to verify license signatures.
  private static final String _publicKeyEncoded
    ="MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAORK0EjOqBtRn1EJh8WFl/MoTmAlGEGFgOor+lnvz5FhJGU6uMrgkhzXBwhyJGIG2yamKGlf51h9/zvXpD3OQmmFb1QTir+n4NaxEnfmhKzX8r0DVsFqZAQcNOVqB7m4umvoxIbqzyh1xs9WieVg1n0uASJlXYYqMCiiYN3Sts3e";

  private Path _path;

  private String _id;
  private String _customer;
  private int _serverCount;
  /**
   * Defaults to empty so that an unset type adds nothing to the identity. StringBuffer appends an
   * unset String field, such as an unset id, as the text "null".
   */
  private String _type = "";
  private long _issueDate;
  private long _expireDate;
  private long _versionExpireDate;
  private String _signature;

  /**
   * Caches only a successful check. A false value is recomputed on every call to
   * isSignatureValid().
   */
  private boolean _isSignatureValid = false;

  private static final PublicKey _publicKey;

  /**
   * Zero means the version date has not been parsed yet, or parsing failed.
   */
  private static long _resinVersionDate;

  static {
    // If decoding fails, the stack trace is printed and the key stays null. initVerify then throws
    // for every license, and each one is reported as having an invalid signature.
    PublicKey publicKey = null;

    try {
      publicKey = deserializePublicKey(_publicKeyEncoded);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      _publicKey = publicKey;
    }
  }

  /**
   * Creates an empty license.
   */
  public LicenseImpl()
  {
  }

  public LicenseImpl(Path file)
    throws IOException
  {
    _path = file;

    // readXML receives the stream opened from the file.
    readXML(file.openRead());
  }

  public LicenseImpl(ReadStream in)
    throws IOException
  {
    // The path is taken from the stream so that getPath works for this constructor too.
    _path = in.getPath();

    readXML(in);
  }

  public Path getPath()
  {
    return _path;
  }

  public void setId(String id)
  {
    _id = id;
    invalidate();
  }

  public String getId()
  {
    return _id;
  }

  public void setCustomer(String customer)
  {
    _customer = customer;
    invalidate();
  }

  public String getCustomer()
  {
    return _customer;
  }

  public void setType(String type)
  {
    _type = type;
    invalidate();
  }

  public String getType()
  {
    return _type;
  }

  public void setServerCount(int count)
  {
    _serverCount = count;
    invalidate();
  }

  public int getServerCount()
  {
    return _serverCount;
  }

  public void setIssueDate(long issueDate)
  {
    _issueDate = issueDate;
    invalidate();
  }

  public long getIssueDate()
  {
    return _issueDate;
  }

  public void setExpireDate(long expireDate)
  {
    _expireDate = expireDate;
    invalidate();
  }

  public long getExpireDate()
  {
    return _expireDate;
  }

  public void setVersionExpireDate(long expireDate)
  {
    _versionExpireDate = expireDate;
    invalidate();
  }

  public long getVersionExpireDate()
  {
    return _versionExpireDate;
  }

  public void setSignature(String signature)
  {
    _signature = signature;
    invalidate();
  }

  public String getSignature()
  {
    return _signature;
  }

  /**
   * Called whenever data changes.
   */
  private void invalidate()
  {
    _isSignatureValid = false;
  }

  private byte []getIdentity()
  {
    // Fields are joined with no separators, in the same order for sign and verify. Reordering or
    // adding a field therefore breaks every existing signature. For example, id "7", type "pro",
    // customer "Lab", count 2 and dates 100, 200 and 300 give "7proLab2100200300". That text is
    // then run through stringToBytes, so the Base64-decoded bytes are what get signed.
    StringBuffer b = new StringBuffer(128);
    b.append(_id);
    b.append(_type);
    b.append(_customer);
    b.append(_serverCount);
    b.append(_issueDate);
    b.append(_expireDate);
    b.append(_versionExpireDate);

    return stringToBytes(b.toString());
  }

  static PublicKey getPublicKey()
  {
    return _publicKey;
  }

  public boolean isValid()
  {
    // The signature is checked first, so the date checks only matter for authentic data.
    if (! isSignatureValid())
      return false;
    
    if (isResinVersionExpired())
      return false;

    if (isExpired())
      return false;


    return true;
  }

  public boolean isSignatureValid()
  {
    if (_isSignatureValid)
      return true;

    try {
      // The overload catches its own exceptions and returns false, so a failure leaves the flag
      // false and the check is retried on the next call.
      _isSignatureValid = isSignatureValid(getPublicKey());
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Signature error", ex);
    }

    return _isSignatureValid;
  }

  public boolean isSignatureValid(PublicKey publicKey)
  {
    try {
      // A fresh Signature is created per call, because Signature objects keep state between update
      // and verify.
      Signature dsa = Signature.getInstance(SIGNATURE_ALGORITHM);

      dsa.initVerify(publicKey);

      dsa.update(getIdentity());
    
      return dsa.verify(stringToBytes(_signature));
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Signature error", ex);
    }

    return false;
  }

  public boolean isResinVersionExpired()
  {
    // A license whose version-expire date is earlier than the running product's version date is
    // expired.
    return _versionExpireDate < getResinVersionDate();
  }

  public boolean isExpired()
  {
    // A license is expired once its expire date is earlier than the current time reported by
    // Alarm.
    return _expireDate < Alarm.getCurrentTime();
  }

  public String getDescription()
  {
    CharBuffer cb = CharBuffer.allocate();

    cb.append("#" + getId());

    cb.append(" --");

    // Only the first failing reason is shown, in the same order as isValid. A valid license with
    // id 7, type "pro", count 1 and customer "Lab" gives "#7 -- 1 pro server licensed to Lab".
    if (! isSignatureValid()) {
      cb.append(" invalid signature -- ");
    }
    else if (isResinVersionExpired()) {
      cb.append(" expired version ");
      cb.append(QDate.formatLocal(_versionExpireDate, "%y-%m-%d"));
      cb.append(" --");
    }
    else if (isExpired()) {
      cb.append(" expired ");
      cb.append(QDate.formatLocal(_expireDate, "%y-%m-%d"));
      cb.append(" --");
    }

    cb.append(" " + getServerCount());
    cb.append(" " + getType());
    if (getServerCount() == 1)
      cb.append(" server");
    else
      cb.append(" servers");
    
    cb.append(" licensed to " + getCustomer());

    return cb.close();
  }

  /**
   * The new signature is stored without calling invalidate, so the cached validity flag is left
   * unchanged. Any signing failure is rethrown wrapped as an IOException.
   */
  public String sign(PrivateKey privateKey)
    throws IOException
  {
    try {
      Signature dsa = Signature.getInstance(SIGNATURE_ALGORITHM);

      dsa.initSign(privateKey);

      dsa.update(getIdentity());
    
      byte []signatureBytes = dsa.sign();

      _signature = bytesToString(signatureBytes);

      return _signature;
    } catch (Exception e) {
      throw new IOExceptionWrapper(e);
    }
  }

  public void writeXML(WriteStream out, boolean escape)
    throws IOException
  {
    writeXML(out, escape, _signature);
  }

  /**
   * Signs with the given key before writing, so the output carries a fresh signature rather than
   * the stored one.
   */
  public void writeXML(WriteStream out, boolean escape, PrivateKey key)
    throws IOException
  {
    writeXML(out, escape, sign(key));
  }

  private void writeXML(WriteStream out, boolean escape, String signature)
    throws IOException
  {
    // With escape true, the tags are written as &lt; and &gt; entities so the record can appear as
    // text inside HTML.
    String lt = escape ? "&lt;" : "<";
    String gt = escape ? "&gt;" : ">";

    out.print(lt);
    out.print("caucho-license");
    out.println(gt);

    xmlValueOut(out, lt, gt, "id", _id);
    xmlValueOut(out, lt, gt, "type", _type);
    xmlValueOut(out, lt, gt, "customer", _customer);
    xmlValueOut(out, lt, gt, "server-count", String.valueOf(_serverCount));

    // Each date is written as its raw long value, followed by a comment holding the GMT date for
    // readers. Only the long value is part of the identity.
    xmlValueOut(out, lt, gt, "issue-date", 
		String.valueOf(_issueDate), QDate.formatGMT(_issueDate, "%Y-%m-%d"));
    xmlValueOut(out, lt, gt, "expire-date", 
		String.valueOf(_expireDate), QDate.formatGMT(_expireDate, "%Y-%m-%d"));
    xmlValueOut(out, lt, gt, "version-expire-date",
		String.valueOf(_versionExpireDate),
		QDate.formatGMT(_versionExpireDate, "%Y-%m-%d"));
    xmlValueOut(out, lt, gt, "signature", signature);

    out.print(lt);
    out.print("/caucho-license");
    out.println(gt);
  }

  private void xmlValueOut(WriteStream out, String lt, String gt,
			   String n, String v)
    throws IOException
  {
    xmlValueOut(out, lt, gt, n, v, null);
  }

  private void xmlValueOut(WriteStream out, String lt, String gt,
			   String n, String v, String comment)
    throws IOException
  {
    // For n "id", v "7" and no comment, this writes "  <id>7</id>" and then a newline.
    out.print("  ");
    out.print(lt);
    out.print(n);
    out.print(gt);
    out.print(v);
    out.print(lt);
    out.print("/");
    out.print(n);
    out.print(gt);
    if (comment != null) {
      out.print(" ");
      out.print(lt);
      out.print("!-- ");
      out.print(comment);
      out.print(" --");
      out.print(gt);
    }

    out.println();
  }

  public void readXML(ReadStream in)
    throws IOException
  {
    // The flag is cleared before configuration, so a record that read successfully is always
    // re-verified.
    invalidate();

    try {
      RegistryBuilder builder = new RegistryBuilder();

      // The builder sets the fields of this object from the stream. Any failure is rethrown
      // wrapped as an IOException.
      builder.configure(this, in);
    } catch (Exception e) {
      throw new IOExceptionWrapper(e);
    }
  }

  public String toString()
  {
    CharBuffer cb = CharBuffer.allocate();
    cb.append("[LicenseImpl ");

    cb.append(getDescription());

    cb.append("]");

    return cb.close();
  }

  private static String bytesToString(byte []bytes)
  {
    CharBuffer cb = CharBuffer.allocate();

    Base64.encode(cb, bytes, 0, bytes.length);

    return cb.close();
  }

  private static byte []stringToBytes(String s)
  {
    // The decoded result is a String, and each character is cut to its low 8 bits to form one
    // byte.
    String d = Base64.decode(s);

    int l = d.length();

    byte []bytes = new byte[l];

    for (int i = 0; i < l; i++)
      bytes[i] = (byte) d.charAt(i);

    return bytes;
  }

  static String serializeKey(Key key)
    throws IOException
  {
    byte []bytes = key.getEncoded();

    return bytesToString(bytes);
  }

  static PublicKey deserializePublicKey(String s)
    throws IOException
  {
    try {
      byte []bytes = stringToBytes(s);

      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);

      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

      return keyFactory.generatePublic(keySpec);
    } catch (Exception e) {
      throw new IOExceptionWrapper(e);
    }
  }

  static PrivateKey deserializePrivateKey(String s)
    throws IOException
  {
    try {
      byte []bytes = stringToBytes(s);

      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);

      KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

      return keyFactory.generatePrivate(keySpec);
    } catch (Exception e) {
      throw new IOExceptionWrapper(e);
    }
  }

  private static long getResinVersionDate()
  {
    // The date is parsed lazily and cached. If parsing fails, the value stays 0 and parsing is
    // retried on each call.
    if (_resinVersionDate == 0) {
      try {
	_resinVersionDate
	  = new QDate().parseDate(Version.VERSION_DATE);
      } catch (Throwable e) {
	e.printStackTrace();
      }
    }

    return _resinVersionDate;
  }
}
