/*
 * Checks TTLCache expiry, replacement, lookup of missing keys and removal. Entries are put, the
 * test sleeps 61 seconds, and then the old entries must be gone. The class is marked @Ignore, so
 * it does not run by default.
 */
package com.galvitor.baseutils.utils;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class TTLCacheTest {
  @BeforeClass
  public static void init() throws Exception {
  }

  @AfterClass
  public static void finalCleanup() {
  }

  @Test
  public void verifyTtlCacheTestA() {
    try {
      TTLCache<String, Integer> testCache = new TTLCache<>(1L);
      testCache.put("entryA", 2);
      testCache.put("entryB", 3);
      Thread.sleep(61000);
      // These are Java assert statements and check only when assertions are enabled with -ea;
      // otherwise they do nothing.
      assert (testCache.get("entryA") == null);
      testCache.put("entryA", 4);
      assert (testCache.get("entryA") == 4);
      assert (testCache.get("entryB") == null);
      assert (testCache.get("entryC") == null);
      testCache.put("entryA", 1);
      testCache.remove("entryA");
      assert (testCache.get("entryA") == null);
    } catch (Exception e) {
      Assert.fail("TTLCacheTest: Got exception while verifyTtlCacheTestA " +
              "Exception is:" + e.getLocalizedMessage());
    }
  }
}
