/*
 * Each call returns a new CacheBuilder, yet all share one static cache registry.
 */
package quararix.cache;

public class CacheBuilderFactory {
	public static CacheBuilder createCacheBuilder() {
		return new CacheBuilder();
	}
}
