package quararix;

import java.util.Locale;

/**
 * Settings shared by every module. The locale is the one server-side messages are written in.
 */
public class CommonConfiguration {
	private static CommonConfiguration instance = new CommonConfiguration();

	public static CommonConfiguration getInstance() {
		return instance;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
