package quararix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers and the language values: texts shown to users are looked up by key in
 * quararix/language.properties, and a key without a value reads as itself.
 */
public class StringUtil {
	private static final Properties LANGUAGE = PropertiesUtil.loadResource("quararix/language.properties");

	private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([^}]+)\\}");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Null sorts before any text.
	 */
	public static int compareTo(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	/**
	 * Splits at every occurrence of sep, keeping empty pieces: "a,,b" gives a, "", b.
	 */
	public static List<String> split(String s, String sep) {
		List<String> result = new ArrayList<String>();
		if (s == null) {
			return result;
		}
		int from = 0;
		int index;
		while ((index = s.indexOf(sep, from)) >= 0) {
			result.add(s.substring(from, index));
			from = index + sep.length();
		}
		result.add(s.substring(from));
		return result;
	}

	public static String getLanguageValue(String key) {
		return LANGUAGE.getProperty(key, key);
	}

	/**
	 * Replaces each ${Key} with its language value. There is one language, so the locale does not
	 * change the result.
	 */
	public static String replaceLanguage(String text, Locale locale) {
		if (text == null) {
			return null;
		}
		Matcher m = LANGUAGE_KEY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(getLanguageValue(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Escapes &lt; and &gt; so that a request value cannot carry markup; quotes, brackets and
	 * commas stay, so JSON text keeps its meaning.
	 */
	public static String replaceLTGTHTML(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}
}
