/*
 * Loads and caches the DSA private key used to sign licenses. getPrivateKey takes the key file
 * from a system property, or else from a file under the home directory. It reads the file's whole
 * text and decodes it as Base64 PKCS#8 bytes. setPrivateKey can replace the cached key directly.
 * The Base64 and key-decoding helpers mirror those in LicenseImpl and use its key algorithm.
 */
package com.caucho.license;

import com.caucho.util.Base64;
import com.caucho.util.CharBuffer;
import com.caucho.util.L10N;
import com.caucho.vfs.IOExceptionWrapper;
import com.caucho.vfs.Path;
import com.caucho.vfs.ReadStream;
import com.caucho.vfs.Vfs;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signs the license
 */
public class LicenseSigner {
  protected static final Logger log
    = Logger.getLogger(LicenseSigner.class.getName());
  static final L10N L = new L10N(LicenseSigner.class);

  /**
   * Shared by all callers, and null until a load succeeds or setPrivateKey stores a key.
   */
  private static PrivateKey _privateKey;

  /**
   * Synchronized so that concurrent first calls load the key only once. A failed load leaves the
   * key null, so the next call tries again.
   */
  public static synchronized PrivateKey getPrivateKey()
  {
    if (_privateKey == null) {
      Path p = null;
      String file = System.getProperty("com.caucho.license.privateKeyFile");

      // The explicit file property takes priority. The home-directory file is used only when that
      // property is absent.
      if (file == null) {
	log.fine("System property `com.caucho.license.privateKeyFile' not defined");
	String resinHome = System.getProperty("resin.home");

	if (resinHome != null) {
	  log.fine("looking for private key in file $RESIN_HOME/license-private-key");
	  p = Vfs.lookup(resinHome);

	  p = p.lookup("license-private-key");
	} else {
	  log.warning("-Dresin.home not defined, cannot look for private key in file $RESIN_HOME/license-private-key");
	}
      }
      else {
	log.fine("looking for private key in file `" + file + "'");
	p = Vfs.lookup(file);
      }

      // When neither property is set, p stays null and the method returns null without reading
      // anything.
      if (p != null) {
	try {
	  ReadStream in = p.openRead();
	  
	  // getAvailable only sizes the buffer. The loop reads characters until end of stream.
	  CharBuffer cb = new CharBuffer(in.getAvailable());

	  int ch;
	  while ((ch = in.read()) >= 0)
	    cb.append((char) ch);

	  String privateKeyEncoded = cb.toString();
	
	  // Any decoding or I/O failure is logged as severe and leaves the cached key unchanged.
	  _privateKey = deserializePrivateKey(privateKeyEncoded);
	} catch (Exception ex) {
	  log.log(Level.SEVERE, "unable to read license private key " + p, ex);
	}
      }
    }

    return _privateKey;
  }
  
  public String toString()
  {
    CharBuffer cb = CharBuffer.allocate();
    cb.append("LicenseSigner[");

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
    // Each decoded character is cut to its low 8 bits, as in LicenseImpl.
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

      KeyFactory keyFactory = KeyFactory.getInstance(LicenseImpl.KEY_ALGORITHM);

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

      // Uses the key algorithm from LicenseImpl so that signer and verifier agree.
      KeyFactory keyFactory = KeyFactory.getInstance(LicenseImpl.KEY_ALGORITHM);

      return keyFactory.generatePrivate(keySpec);
    } catch (Exception e) {
      throw new IOExceptionWrapper(e);
    }
  }

  public static void setPrivateKey(PrivateKey privateKey)
  {
    // Storing a non-null key makes getPrivateKey return it without any file lookup.
    _privateKey = privateKey;
  }
}
