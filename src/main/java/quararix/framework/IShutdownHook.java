/*
 * Modules implementing this are called when the servlet context is destroyed.
 */
package quararix.framework;

public interface IShutdownHook {
	void shutdown();
}
