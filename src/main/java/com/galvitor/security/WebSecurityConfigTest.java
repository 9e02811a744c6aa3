/*
 * Prints whether each of the six client and server SSL passwords in the shared
 * WebSecurityConfig.CONFIG settings is set, as true or false, without printing any of the values.
 */
package com.galvitor.security;

import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;

public class WebSecurityConfigTest {

  public static void main(String []args) {
    SslConfig sslConfig = WebSecurityConfig.CONFIG.getSslConfig();
    // Each check is a null test only, so an empty but non-null password still prints true.
    System.out.printf("Has ClientKeyPassword: %s\n", (sslConfig.getClientKeyPassword() != null));
    System.out.printf("Has ClientKeystorePassword: %s\n", (sslConfig.getClientKeystorePassword() != null));
    System.out.printf("Has ClientTruststorePassword: %s\n", (sslConfig.getClientTruststorePassword() != null));
    System.out.printf("Has ServerKeyPassword: %s\n", (sslConfig.getServerKeyPassword() != null));
    System.out.printf("Has ServerKeystorePassword: %s\n", (sslConfig.getServerKeystorePassword() != null));
    System.out.printf("Has ServerTruststorePassword: %s\n", (sslConfig.getServerTruststorePassword() != null));
  }
}
