package com.galvitor.fs;

/**
 * Loads the native client library, once per process.
 */
public class ShimLoader {
  private static boolean loaded = false;

  public static synchronized void load() {
    if (!loaded) {
      System.loadLibrary("MapRClient");
      loaded = true;
    }
  }
}
