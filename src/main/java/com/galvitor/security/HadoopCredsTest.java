/*
 * Reads one alias from a keystore or truststore through SecurityHelper.getPasswordFromCredStore
 * and prints what it gets back. Arguments are checked in this order: the count, the store name,
 * then the store type. Any failed check prints the usage text and exits with status 1. The fourth
 * argument, the store password, is optional and stays null when absent. Exceptions from the lookup
 * are caught and only their message is printed.
 */
package com.galvitor.security;

public class HadoopCredsTest {

  private static void usage() {
    System.out.println("Usage: java HadoopCredsTest <credstore> <alias> <storetype> <storepass>");
    System.out.println("<credstore> Credential store. Must be either keystore or truststore");
    System.out.println("<alias>     Alias whose value is to be retrieved");
    System.out.println("<storetype> Store type. Must be either jks, jceks, or bcfks");
    System.out.println("<storepass> Credential store password. If not specified, the default");
    System.out.println("            Hadoop Credential Provider API password is used");
  }

  public static void main(String []args) throws Exception {

    String credStoreStr = null;
    String alias        = null;
    String storePass    = null;
    String storeType    = null;

    SecurityHelper.CredStore credStore = null;

    // Three or four arguments are accepted; only the store password may be left out.
    if (args.length < 3 || args.length > 4) {
      usage();
      System.exit(1);
    }

    // Get credential store
    credStoreStr = args[0];
    // Store names match case-insensitively, so "KeyStore" selects the keystore; any other name
    // aborts.
    if (credStoreStr.equalsIgnoreCase("keystore")) {
      credStore = SecurityHelper.CredStore.CRED_KEYSTORE;
    } else if (credStoreStr.equalsIgnoreCase("truststore")) {
      credStore = SecurityHelper.CredStore.CRED_TRUSTSTORE;
    } else {
      usage();
      System.exit(1);
    }

    alias = args[1];

    storeType = args[2];
    // The type is only validated here and is passed on with the case the user typed.
    if (!storeType.equalsIgnoreCase("jks") &&
        !storeType.equalsIgnoreCase("jceks") &&
        !storeType.equalsIgnoreCase("bcfks")) {
      usage();
      System.exit(1);
    }

    // With three arguments storePass stays null and is handed to the lookup as null.
    if (args.length == 4) {
      storePass = args[3];
    }

    System.out.println("Using credential store " + credStoreStr + ", alias " + alias);

    System.out.print("Store password: ");
    if (storePass != null) {
      System.out.println("storePass");
    } else {
      System.out.println("<default>");
    }

    try {
      char[] password = SecurityHelper.getPasswordFromCredStore(credStore, alias, storeType, storePass);
      // A null result is reported apart from a thrown exception, which the catch below handles.
      if (password == null) {
        System.out.println("Failed to retrieve password from credential store");
      } else {
        System.out.println(String.valueOf(password));
      }
    } catch (Exception e) {
      System.out.println("Exception occurred: " + e.getMessage());
    }
  }

}
