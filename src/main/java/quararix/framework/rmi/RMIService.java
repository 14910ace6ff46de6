/*
 * Dispatches a call by name onto a module through reflection: execute scans public methods,
 * convert turns each JSON argument into its parameter's type, and the first method whose arguments
 * all convert is invoked. Overloads of equal arity are tried in getMethods order, which Java
 * leaves unspecified.
 */
package quararix.framework.rmi;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

/**
 * A module seen as a remote service: a call names a public method and gives its arguments as a
 * JSON array, converted to the method's parameter types.
 */
public class RMIService {
	private final String name;

	private final Object module;

	RMIService(String name, Object module) {
		this.name = name;
		this.module = module;
	}

	/**
	 * Calls the first public method of that name with as many parameters as params holds and
	 * whose parameter types the values convert to: texts, numbers, booleans, enums by name, and
	 * lists or arrays of these.
	 */
	public Object execute(String methodName, JSONArray params) {
		// getMethods also yields inherited public methods, such as those of Object.
		for (Method method : module.getClass().getMethods()) {
			// The argument count must match exactly; varargs are not expanded.
			if (!method.getName().equals(methodName) || method.getParameterCount() != params.length()) {
				continue;
			}
			Object[] args = new Object[params.length()];
			try {
				Type[] types = method.getGenericParameterTypes();
				for (int i = 0; i < args.length; i++) {
					args[i] = convert(params.get(i), types[i]);
				}
			} catch (RuntimeException e) {
				// A conversion failure rejects only this candidate and the search goes on, so a
				// bad argument ends in Nosuchmethod rather than a conversion error.
				continue;
			}
			try {
				return method.invoke(module, args);
			} catch (InvocationTargetException e) {
				// Unchecked exceptions and errors thrown by the method itself are rethrown
				// unwrapped; checked ones are wrapped as UNKOWN_ERROR with the original cause.
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				if (e.getCause() instanceof Error) {
					throw (Error) e.getCause();
				}
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e.getCause());
			} catch (IllegalAccessException e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
		}
		// Reached when no method matched name, arity and conversions; a service svc asked for load
		// with two arguments reports "svc.load/2".
		throw new IllegalArgumentException(StringUtil.getLanguageValue("Nosuchmethod") + ": " + name + "." + methodName + "/" + params.length());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Type type) {
		// Generic parameters are judged by their raw class; a type variable would fail this cast,
		// and execute's catch then skips the method.
		Class<?> clazz = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		// JSON null becomes Java null, except for primitive parameters, which reject it.
		if (value == JSONObject.NULL) {
			if (clazz.isPrimitive()) {
				throw new IllegalArgumentException("null");
			}
			return null;
		}
		if (clazz == String.class) {
			// Any value converts by toString, so a number 5 becomes "5".
			return value.toString();
		}
		if (clazz == int.class || clazz == Integer.class) {
			// Numbers are narrowed, so 3.7 gives 3 for an int; text is parsed, so "12" gives 12
			// and "x" throws.
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
		}
		if (clazz == long.class || clazz == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		}
		if (clazz == double.class || clazz == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
		}
		if (clazz == boolean.class || clazz == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			// Only the exact texts true and false are accepted; "TRUE" is rejected.
			if (!"true".equals(value) && !"false".equals(value)) {
				throw new IllegalArgumentException(value.toString());
			}
			return Boolean.valueOf(value.toString());
		}
		if (clazz.isEnum()) {
			// The text must equal a constant's name exactly, or valueOf throws.
			return Enum.valueOf((Class<Enum>) clazz, value.toString());
		}
		// Only org.json.JSONArray values become arrays or lists, for array parameters or any type
		// ArrayList fits, such as List, Collection or even Object.
		if (value instanceof org.json.JSONArray && (clazz.isArray() || clazz.isAssignableFrom(ArrayList.class))) {
			org.json.JSONArray array = (org.json.JSONArray) value;
			// Element type: the array component, else the list's type argument, else String; a raw
			// list, a wildcard like List<?> or a nested generic such as List<List<String>> all
			// fall back to String.
			Type itemType = clazz.isArray() ? clazz.getComponentType()
					: (type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class);
			if (!(itemType instanceof Class)) {
				itemType = String.class;
			}
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				items.add(convert(array.get(i), itemType));
			}
			if (!clazz.isArray()) {
				return items;
			}
			// Array.set unboxes into primitive arrays, so an int[] parameter gets its Integers
			// stored as ints.
			Object result = Array.newInstance(clazz.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(result, i, items.get(i));
			}
			return result;
		}
		// Any other value is passed unchanged only if it already is an instance of the parameter
		// class; otherwise the method is skipped.
		if (clazz.isInstance(value)) {
			return value;
		}
		throw new IllegalArgumentException(value.toString());
	}
}
