package quararix.util;

import javax.servlet.ServletContext;

import quararix.framework.Framework;

/**
 * Facts about the running server: its product name and the folders and files its settings name.
 */
public class ServerUtil {

	public static String getProductName() {
		ServletContext context = Framework.getInstance().getServletContext();
		return context.getInitParameter("ProductName");
	}

	public static String getMonitorLogsDir() {
		return getSetting("monitorLogsDir");
	}

	public static String getConfigName() {
		return getSetting("configName");
	}

	static String getSetting(String key) {
		return new PropertiesUtil(ConfigHelper.getInstance().getConfigPropFileName()).getValue(key);
	}
}
