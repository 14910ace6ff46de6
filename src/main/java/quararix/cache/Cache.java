/*
 * A thread-safe map behind one named cache, obtained from CacheBuilder; clear is package-private
 * and reached through CacheBuilder.clearAll.
 */
package quararix.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named in-memory cache shared by every thread.
 */
public class Cache<K, V> {
	private final Map<K, V> entries = new ConcurrentHashMap<K, V>();

	public V get(K key) {
		return entries.get(key);
	}

	public void put(K key, V value) {
		entries.put(key, value);
	}

	public void remove(K key) {
		entries.remove(key);
	}

	void clear() {
		entries.clear();
	}
}
