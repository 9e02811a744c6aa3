/*
 * A security provider that maps the MAPR-SECURITY mechanism name to one factory class for both the
 * client and the server side. Once the provider is installed, the Sasl lookups find Factory
 * through these two entries.
 */
package com.galvitor.security.maprsasl;

import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Registers the client and server factories of the MAPR-SECURITY SASL mechanism.
 */
public class MaprSaslProvider extends Provider {
  private static final long serialVersionUID = 1L;

  public static final String MECHANISM = "MAPR-SECURITY";

  public MaprSaslProvider() {
    super("MaprSasl", "1.0", "SASL " + MECHANISM + " mechanism");
    // The same class is registered as both factories.
    put("SaslClientFactory." + MECHANISM, Factory.class.getName());
    put("SaslServerFactory." + MECHANISM, Factory.class.getName());
  }

  public static class Factory implements SaslClientFactory, SaslServerFactory {
    @Override
    public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
        String serverName, Map<String, ?> props, CallbackHandler cbh) {
      // A client is returned only if MAPR-SECURITY is among the offered mechanisms. The
      // properties, protocol and callback are not consulted.
      for (String mechanism : mechanisms) {
        if (MECHANISM.equals(mechanism)) {
          return new MaprSaslClient();
        }
      }
      return null;
    }

    @Override
    public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
        Map<String, ?> props, CallbackHandler cbh) {
      // Null tells the Sasl lookup that some other factory must handle the mechanism.
      return MECHANISM.equals(mechanism) ? new MaprSaslServer() : null;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
      return new String[] {MECHANISM};
    }
  }
}
