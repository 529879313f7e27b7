/*
 * Tests how LicenseSigner finds its private key: a file named by the
 * com.caucho.license.privateKeyFile property, else license-private-key under resin.home. A found
 * key is kept for later calls and a failed lookup is tried again.
 */
package com.caucho.license;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.jupiter.api.Assertions.*;

class LicenseSignerTest {
  @TempDir
  File _dir;

  @AfterEach
  void reset()
  {
    System.clearProperty("com.caucho.license.privateKeyFile");
    System.clearProperty("resin.home");
    // Clearing the kept key as well as both properties keeps one test's key from answering the
    // next.
    LicenseSigner.setPrivateKey(null);
  }

  private static KeyPair newKeys()
    throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
    generator.initialize(1024);
    return generator.generateKeyPair();
  }

  @Test
  void loadsTheKeyFileOnceAndKeepsIt()
    throws Exception
  {
    KeyPair keys = newKeys();
    File file = new File(_dir, "key");
    String encoded = LicenseSigner.serializeKey(keys.getPrivate());
    // Breaks the encoded key into 76-character lines to check that line breaks in the file are
    // accepted.
    Files.writeString(file.toPath(), encoded.replaceAll("(.{76})", "$1\n") + "\n");
    System.setProperty("com.caucho.license.privateKeyFile", file.getPath());

    assertEquals(keys.getPrivate(), LicenseSigner.getPrivateKey());
    file.delete();
    // The file is gone, so this key can only come from what the first call kept.
    assertEquals(keys.getPrivate(), LicenseSigner.getPrivateKey());
  }

  @Test
  void fallsBackToResinHome()
    throws Exception
  {
    KeyPair keys = newKeys();
    File file = new File(_dir, "license-private-key");
    Files.writeString(file.toPath(), LicenseSigner.serializeKey(keys.getPrivate()));
    System.setProperty("resin.home", _dir.getPath());

    assertEquals(keys.getPrivate(), LicenseSigner.getPrivateKey());
  }

  @Test
  void missingOrGarbledKeyGivesNullAndIsTriedAgain()
    throws Exception
  {
    assertNull(LicenseSigner.getPrivateKey());

    File file = new File(_dir, "key");
    System.setProperty("com.caucho.license.privateKeyFile", file.getPath());
    // The property names a file that does not exist yet.
    assertNull(LicenseSigner.getPrivateKey());

    Files.writeString(file.toPath(), "not a key");
    assertNull(LicenseSigner.getPrivateKey());

    KeyPair keys = newKeys();
    Files.writeString(file.toPath(), LicenseSigner.serializeKey(keys.getPrivate()));
    // Null results are not kept: once a valid key is written the same lookup succeeds.
    assertEquals(keys.getPrivate(), LicenseSigner.getPrivateKey());
  }
}
