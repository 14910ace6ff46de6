/*
 * Stand-in for the product's query engine (composite module), which is not part of this program.
 * It runs no query; its cache holds nothing this program puts in, and its debug information
 * lists the repository connection it knows of.
 */
package quararix.composite;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.connectionpool.IConnectionInfo;
import quararix.repository.DAOModule;

public class CompositeModule implements ICompositeModule {
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public void clearCache() {
		cache.clear();
	}

	/**
	 * Read by the log export, by reflection.
	 */
	public static String getDebugInfo() {
		IConnectionInfo info = DAOModule.getInstance().getRepository().getConnectionInfo();
		return "Connections\r\nres: " + info.getDriverType() + " " + info.getUrl() + " (" + info.getDriver() + ", at most "
				+ info.getMaxConnection() + ")\r\n";
	}
}
