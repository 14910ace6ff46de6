package quararix.util;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class CommonUtil {
	private static CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * The locale the request asks for; without a request, the server's default.
	 */
	public Locale getUserLocale(HttpServletRequest request) {
		return request == null ? Locale.getDefault() : request.getLocale();
	}

	/**
	 * Settings are kept per product: the key is prefixed with the context's ProductName, e.g.
	 * "Quararix.configFileDir".
	 */
	public String getConfigKeyName(ServletContext context, String key) {
		return context.getInitParameter("ProductName") + "." + key;
	}
}
