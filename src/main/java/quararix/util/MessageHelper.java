package quararix.util;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages of an error code enum, from the properties resource named after the class, e.g.
 * quararix/util/CommonErrorCode.properties. A key without a message reads as itself.
 */
public class MessageHelper {
	private static final Map<Class<?>, MessageHelper> helpers = new ConcurrentHashMap<Class<?>, MessageHelper>();

	private final Properties messages;

	private MessageHelper(Class<?> clazz) {
		messages = PropertiesUtil.loadResource(clazz.getName().replace('.', '/') + ".properties");
	}

	public static MessageHelper getInstance(Class<?> clazz) {
		return helpers.computeIfAbsent(clazz, MessageHelper::new);
	}

	public String getMessage(String key) {
		return messages.getProperty(key, key);
	}
}
