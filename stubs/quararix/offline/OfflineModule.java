/*
 * Stand-in for the product's offline report module, which is not part of this program, reached
 * as the RMI service OfflineModule. Offline reports are not made here: it holds the offline
 * parameter settings of each page that it is given and copies them when a page is duplicated.
 */
package quararix.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.util.UUIDGenerator;

public class OfflineModule {
	private final Map<String, List<OfflineParam>> settings = new ConcurrentHashMap<String, List<OfflineParam>>();

	public ArrayList<OfflineParam> getPageParamSetting(String pageId) {
		List<OfflineParam> params = settings.get(pageId);
		return params == null ? new ArrayList<OfflineParam>() : new ArrayList<OfflineParam>(params);
	}

	/**
	 * The copy's settings get new ids.
	 */
	public void duplicateOfflineParam(String srcId, String newId) {
		List<OfflineParam> copies = new ArrayList<OfflineParam>();
		for (OfflineParam param : getPageParamSetting(srcId)) {
			copies.add(new OfflineParam(UUIDGenerator.generate(), param.getValue()));
		}
		if (!copies.isEmpty()) {
			settings.put(newId, copies);
		}
	}

	public static class OfflineParam {
		private final String id;
		private final String value;

		public OfflineParam(String id, String value) {
			this.id = id;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}
	}
}
