package quararix.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the named caches: every call with one name gives the same cache.
 */
public class CacheBuilder {
	private static final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<String, Cache<?, ?>>();

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name) {
		return (Cache<K, V>) caches.computeIfAbsent(name, key -> new Cache<Object, Object>());
	}

	/**
	 * Empties every cache, e.g. after the repository was replaced.
	 */
	public void clearAll() {
		for (Cache<?, ?> cache : caches.values()) {
			cache.clear();
		}
	}
}
