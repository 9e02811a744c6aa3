/*
 * Builds a temporary home whose conf folder holds ssl-client.xml and ssl-server.xml, sets
 * mapr.home.dir to it before each test and restores the property afterwards. Each property's value
 * is its name plus -value, so every expected value follows from its key. ssl-server.xml leaves out
 * ssl.server.keystore.password, so that key must come back null. The tests cover XmlReader
 * lookups, the SslConfig that WebSecurityConfig builds from these files, and reading a password
 * from a JCEKS credential store in the same conf folder.
 */
package com.galvitor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvitor.baseutils.utils.XmlReader;
import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XmlReader, SslConfig and the credential stores, read from a home made in a temporary folder. */
public class ConfigFilesTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Captured before any test sets the property, so restoreHome can put it back, or clear it if it
   * was unset.
   */
  private final String savedHome = System.getProperty("mapr.home.dir");
  private File conf;

  @Before
  public void setHome() throws Exception {
    conf = folder.newFolder("conf");
    // The files are written under the home's conf folder, and the readers below are given only
    // file names.
    System.setProperty("mapr.home.dir", folder.getRoot().getPath());
    writeConfig("ssl-client.xml", "ssl.client.keystore.keypassword", "ssl.client.keystore.password",
        "ssl.client.truststore.password");
    // ssl.server.keystore.password is left out, and ssl.server.truststore.type is extra.
    writeConfig("ssl-server.xml", "ssl.server.keystore.keypassword", "ssl.server.truststore.password",
        "ssl.server.truststore.type");
  }

  @After
  public void restoreHome() {
    if (savedHome == null) {
      System.clearProperty("mapr.home.dir");
    } else {
      System.setProperty("mapr.home.dir", savedHome);
    }
  }

  /** Writes a configuration file in which each property's value is its name with "-value". */
  private void writeConfig(String fileName, String... names) throws IOException {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<configuration>\n");
    for (String name : names) {
      xml.append("  <property>\n    <name>").append(name).append("</name>\n    <value>")
          .append(name).append("-value</value>\n  </property>\n");
    }
    Files.writeString(new File(conf, fileName).toPath(), xml.append("</configuration>\n"));
  }

  @Test
  public void testXmlReaderGetValue() throws Exception {
    XmlReader reader = new XmlReader("ssl-server.xml");
    assertEquals("ssl.server.truststore.type-value", reader.getValue("ssl.server.truststore.type"));
    // A key that is not in the file gives null, not an exception.
    assertNull(reader.getValue("ssl.server.keystore.location"));
  }

  @Test
  public void testSslConfigReadFromFiles() {
    // On its first call the enum singleton reads both files from the home set in setHome.
    SslConfig sslConfig = WebSecurityConfig.CONFIG.getSslConfig();
    assertEquals("ssl.client.keystore.keypassword-value", sslConfig.getClientKeyPassword());
    assertEquals("ssl.client.truststore.password-value", sslConfig.getClientTruststorePassword());
    assertEquals("ssl.server.keystore.keypassword-value", sslConfig.getServerKeyPassword());
    // Null because ssl-server.xml has no ssl.server.keystore.password property.
    assertNull(sslConfig.getServerKeystorePassword());
  }

  @Test
  public void testPasswordFromCredStore() throws Exception {
    KeyStore store = KeyStore.getInstance("jceks");
    // Loading with null creates an empty store to fill.
    store.load(null, null);
    // The alias is the property name looked up later, and the secret key bytes are the password.
    store.setEntry("ssl.server.keystore.password",
        new KeyStore.SecretKeyEntry(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "PBE")),
        new KeyStore.PasswordProtection("none".toCharArray()));
    // The helper finds the store as keycreds.jceks in the home's conf folder.
    try (OutputStream out = new FileOutputStream(new File(conf, "keycreds.jceks"))) {
      // Both the entry and the store use the password none; the lookups below with a null store
      // password still open it, while "wrong" makes the load throw IOException.
      store.store(out, "none".toCharArray());
    }
    SecurityHelper.CredStore keystore = SecurityHelper.CredStore.CRED_KEYSTORE;
    // The type is given as JCEKS here and jceks below, and KeyStore type names ignore case.
    assertEquals("s3cret", String.valueOf(
        SecurityHelper.getPasswordFromCredStore(keystore, "ssl.server.keystore.password", "JCEKS", null)));
    // An alias that is not in the store gives null.
    assertNull(SecurityHelper.getPasswordFromCredStore(keystore, "absent", "jceks", null));
    try {
      SecurityHelper.getPasswordFromCredStore(keystore, "ssl.server.keystore.password", "jceks", "wrong");
      org.junit.Assert.fail("a wrong store password must not open the store");
    } catch (IOException e) {
      // expected
    }
  }
}
