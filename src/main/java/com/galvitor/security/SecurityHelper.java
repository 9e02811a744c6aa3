package com.galvitor.security;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Passwords kept in the credential stores of the home's conf folder: keycreds.<storetype> and
 * trustcreds.<storetype>. Each alias is a secret-key entry whose encoded bytes are the password.
 */
public class SecurityHelper {
  /** The Hadoop Credential Provider API's default password, of both store and keys. */
  private static final String DEFAULT_STORE_PASSWORD = "none";

  public enum CredStore {
    CRED_KEYSTORE,
    CRED_TRUSTSTORE
  }

  /** The alias's password, or null when the store has no such alias. */
  public static char[] getPasswordFromCredStore(CredStore credStore, String alias,
      String storeType, String storePass) throws Exception {
    String type = storeType.toLowerCase();
    String prefix = credStore == CredStore.CRED_KEYSTORE ? "keycreds." : "trustcreds.";
    File storeFile = new File(CLDBRpcCommonUtils.getMaprHome(), "conf/" + prefix + type);
    char[] password = (storePass != null ? storePass : DEFAULT_STORE_PASSWORD).toCharArray();
    KeyStore keyStore = type.equals("bcfks")
        ? KeyStore.getInstance("BCFKS", new BouncyCastleFipsProvider())
        : KeyStore.getInstance(type);
    try (InputStream in = new FileInputStream(storeFile)) {
      keyStore.load(in, password);
    }
    Key key = keyStore.getKey(alias, password);
    return key == null ? null : new String(key.getEncoded(), StandardCharsets.UTF_8).toCharArray();
  }
}
