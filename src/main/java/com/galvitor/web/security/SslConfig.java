/*
 * Immutable holder for six SSL passwords, set once in the constructor and returned unchanged by
 * the getters.
 */
package com.galvitor.web.security;

/**
 * The SSL passwords of ssl-client.xml and ssl-server.xml; null where a file does not set one.
 */
public class SslConfig {
  private final String clientKeyPassword;
  private final String clientKeystorePassword;
  private final String clientTruststorePassword;
  private final String serverKeyPassword;
  private final String serverKeystorePassword;
  private final String serverTruststorePassword;

  /**
   * All six arguments are Strings, in client-then-server order and key, keystore, truststore
   * within each side. Swapping two of them still compiles, so callers must keep this order.
   */
  public SslConfig(String clientKeyPassword, String clientKeystorePassword,
      String clientTruststorePassword, String serverKeyPassword, String serverKeystorePassword,
      String serverTruststorePassword) {
    this.clientKeyPassword = clientKeyPassword;
    this.clientKeystorePassword = clientKeystorePassword;
    this.clientTruststorePassword = clientTruststorePassword;
    this.serverKeyPassword = serverKeyPassword;
    this.serverKeystorePassword = serverKeystorePassword;
    this.serverTruststorePassword = serverTruststorePassword;
  }

  public String getClientKeyPassword() {
    return clientKeyPassword;
  }

  public String getClientKeystorePassword() {
    return clientKeystorePassword;
  }

  public String getClientTruststorePassword() {
    return clientTruststorePassword;
  }

  public String getServerKeyPassword() {
    return serverKeyPassword;
  }

  public String getServerKeystorePassword() {
    return serverKeystorePassword;
  }

  public String getServerTruststorePassword() {
    return serverTruststorePassword;
  }
}
