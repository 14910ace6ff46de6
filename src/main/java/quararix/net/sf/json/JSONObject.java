/*
 * Converts any value into an org.json value. put here and in JSONArray passes each value through
 * toJSON, which recurses through put for map values and for collection and array elements. Beans
 * go to fromBean, which takes property names from @JSONFields or from the getters and converts
 * what each getter returns the same way.
 */
package quararix.net.sf.json;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.JSONFields;

/**
 * org.json's object whose put turns any value into JSON: a bean becomes an object of its
 * properties, only those named by @JSONFields where its class carries one.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) {
		super(source);
	}

	@Override
	public JSONObject put(String key, Object value) {
		super.put(key, toJSON(value));
		return this;
	}

	/**
	 * Texts, numbers, booleans and JSON values stay as they are; enums give their name, dates
	 * "yyyy-MM-dd HH:mm:ss", maps objects, collections and arrays JSON arrays.
	 */
	static Object toJSON(Object value) {
		// Mapped to the JSON null sentinel, so the key is stored with a null value rather than
		// left out.
		if (value == null) {
			return NULL;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof org.json.JSONObject
				|| value instanceof org.json.JSONArray || value == NULL) {
			return value;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Date) {
			// A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
			// JVM's default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys go through String.valueOf, so a null key becomes "null", and of two keys
				// with the same text the later one wins.
				json.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			return json;
		}
		if (value instanceof Collection) {
			return new JSONArray((Collection<?>) value);
		}
		// Reflective access covers primitive arrays too, such as int[], whose elements arrive
		// boxed.
		if (value.getClass().isArray()) {
			JSONArray json = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				json.put(Array.get(value, i));
			}
			return json;
		}
		return fromBean(value);
	}

	private static JSONObject fromBean(Object bean) {
		JSONObject json = new JSONObject();
		JSONFields fields = findFields(bean.getClass());
		List<String> names = new ArrayList<String>();
		if (fields != null) {
			for (String field : fields.fields()) {
				names.add(field);
			}
		} else {
			for (Method method : bean.getClass().getMethods()) {
				String name = propertyName(method);
				// A property reached by two getters, such as getOpen and a boolean isOpen, is
				// listed once.
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		for (String name : names) {
			// Looked up again by name, get before is, so a @JSONFields name without a public
			// getter is skipped.
			Method getter = findGetter(bean.getClass(), name);
			if (getter == null) {
				continue;
			}
			try {
				json.put(name, getter.invoke(bean));
			} catch (Exception e) {
				// Any getter failure, including an exception it throws, becomes a
				// QuararixException whose detail names the class and the property.
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(bean.getClass().getName() + "." + name);
			}
		}
		return json;
	}

	private static JSONFields findFields(Class<?> clazz) {
		// Nearest first: each class's own annotation, then the interfaces it declares directly;
		// their superinterfaces are not checked.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			JSONFields fields = c.getAnnotation(JSONFields.class);
			if (fields != null) {
				return fields;
			}
			for (Class<?> i : c.getInterfaces()) {
				fields = i.getAnnotation(JSONFields.class);
				if (fields != null) {
					return fields;
				}
			}
		}
		return null;
	}

	private static String propertyName(Method method) {
		if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
				|| method.getDeclaringClass() == Object.class) {
			return null;
		}
		String name = method.getName();
		// For example getName gives name, getURL gives uRL, and isOpen gives open only when it
		// returns primitive boolean; get or is alone gives nothing.
		int prefix = name.startsWith("get") ? 3 : (name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0);
		if (prefix == 0 || name.length() == prefix) {
			return null;
		}
		return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
	}

	private static Method findGetter(Class<?> clazz, String name) {
		// Reverses propertyName's lowering, so uRL looks for getURL and then isURL.
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method method = clazz.getMethod(prefix + suffix);
				// Lets invoke reach a public getter even when the class declaring it is not
				// public.
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}
}
