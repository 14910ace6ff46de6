package quararix.net.sf.json;

import java.util.Collection;

/**
 * org.json's array whose put and collection constructor turn values into JSON as JSONObject
 * does, so beans honour @JSONFields.
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	public JSONArray(String source) {
		super(source);
	}

	public JSONArray(Collection<?> collection) {
		super();
		for (Object value : collection) {
			put(value);
		}
	}

	public static JSONArray fromArray(Object[] array) {
		JSONArray json = new JSONArray();
		for (Object value : array) {
			json.put(value);
		}
		return json;
	}

	public static JSONArray fromString(String source) {
		return new JSONArray(source);
	}

	@Override
	public JSONArray put(Object value) {
		super.put(JSONObject.toJSON(value));
		return this;
	}
}
