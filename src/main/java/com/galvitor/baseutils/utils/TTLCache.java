package com.galvitor.baseutils.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A map whose entries are gone once they are older than the time to live.
 */
public class TTLCache<K, V> {
  private final long ttlMillis;
  private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

  private static class Entry<V> {
    private final V value;
    private final long createdMillis = System.currentTimeMillis();

    Entry(V value) {
      this.value = value;
    }
  }

  public TTLCache(long ttlMinutes) {
    this.ttlMillis = TimeUnit.MINUTES.toMillis(ttlMinutes);
  }

  public void put(K key, V value) {
    entries.put(key, new Entry<>(value));
  }

  /** The value, or null when there is none or it has lived its time. */
  public V get(K key) {
    Entry<V> entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    if (System.currentTimeMillis() - entry.createdMillis >= ttlMillis) {
      entries.remove(key, entry);
      return null;
    }
    return entry.value;
  }

  public void remove(K key) {
    entries.remove(key);
  }
}
