package quararix.composite;

/**
 * The query engine; its caches hold results read from the repository.
 */
public interface ICompositeModule {
	void clearCache();
}
