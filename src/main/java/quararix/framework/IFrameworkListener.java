package quararix.framework;

/**
 * Told when every module is active, before the first request.
 */
public interface IFrameworkListener {
	void afterStartup();
}
