/*
 * Loads the six SSL passwords from ssl-client.xml and ssl-server.xml on the first getSslConfig
 * call and keeps the resulting SslConfig in the single enum constant. A file that cannot be read
 * is logged, and its three values become null instead of failing the call.
 */
package com.galvitor.web.security;

import com.galvitor.baseutils.utils.XmlReader;

import org.apache.log4j.Logger;

/**
 * The web security configuration, read once from the home's conf folder.
 */
public enum WebSecurityConfig {
  CONFIG;

  private static final Logger LOG = Logger.getLogger(WebSecurityConfig.class);

  private SslConfig sslConfig;

  public synchronized SslConfig getSslConfig() {
    // Because the check runs under the method's lock, concurrent first callers build the config
    // only once, and later changes to the files are not picked up.
    if (sslConfig == null) {
      XmlReader client = read("ssl-client.xml");
      XmlReader server = read("ssl-server.xml");
      sslConfig = new SslConfig(
          value(client, "ssl.client.keystore.keypassword"),
          value(client, "ssl.client.keystore.password"),
          value(client, "ssl.client.truststore.password"),
          value(server, "ssl.server.keystore.keypassword"),
          value(server, "ssl.server.keystore.password"),
          value(server, "ssl.server.truststore.password"));
    }
    return sslConfig;
  }

  private static XmlReader read(String fileName) {
    try {
      return new XmlReader(fileName);
    } catch (Exception e) {
      LOG.warn("Cannot read " + fileName + ": " + e);
      // Returning null makes value() give null for every key of that file.
      return null;
    }
  }

  private static String value(XmlReader reader, String name) {
    return reader == null ? null : reader.getValue(name);
  }
}
