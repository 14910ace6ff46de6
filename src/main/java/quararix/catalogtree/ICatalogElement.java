/*
 * Read-only view of a catalog tree node, as exporters and listeners receive it.
 */
package quararix.catalogtree;

public interface ICatalogElement {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getType();

	String getExtended();

	boolean isHasChild();

	boolean isHiddenInBrowse();
}
