/*
 * Six constants naming kinds of catalog element; the enum has no behaviour.
 */
package quararix.util;

public enum CatalogElementType {
	SELF_TREENODE,
	DEFAULT_TREENODE,
	DATASOURCES,
	BUSINESS_THEMES,
	PARAMS,
	USER_PROPERTIES,
}
