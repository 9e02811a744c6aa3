/*
 * Checks TTLCache: with a TTL of 0 an entry is gone by the next get, while with a TTL of 1 entries
 * stay readable until removed, and removing one key leaves the others in place.
 */
package com.galvitor.baseutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TTLCacheExpiryTest {
  @Test
  public void testExpiryAndRemove() {
    TTLCache<String, Integer> expired = new TTLCache<>(0L);
    expired.put("entryA", 1);
    assertNull(expired.get("entryA"));

    TTLCache<String, Integer> live = new TTLCache<>(1L);
    live.put("entryA", 2);
    live.put("entryB", 3);
    assertEquals(Integer.valueOf(2), live.get("entryA"));
    live.remove("entryA");
    assertNull(live.get("entryA"));
    assertEquals(Integer.valueOf(3), live.get("entryB"));
  }
}
