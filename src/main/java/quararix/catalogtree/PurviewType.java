package quararix.catalogtree;

import quararix.util.StringUtil;

/**
 * Permission levels. getName is the constant's name, as stored in permission XML; getAlias is its
 * display text.
 */
public enum PurviewType {
	NONE("Nopermission"),
	REF("Reference"),
	READ("Read"),
	WRITE("Write"),
	DELETE("Delete"),
	OWNER("Owner"),
	GRANT("Grant");

	private final String aliasKey;

	private PurviewType(String aliasKey) {
		this.aliasKey = aliasKey;
	}

	public String getName() {
		return name();
	}

	public String getAlias() {
		return StringUtil.getLanguageValue(aliasKey);
	}
}
