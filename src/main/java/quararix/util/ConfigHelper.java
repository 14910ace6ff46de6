package quararix.util;

/**
 * Where the server settings lie: a properties file, read through PropertiesUtil.
 */
public class ConfigHelper {
	private static ConfigHelper instance = new ConfigHelper();

	public static ConfigHelper getInstance() {
		return instance;
	}

	public String getConfigPropFileName() {
		return "quararix.properties";
	}
}
