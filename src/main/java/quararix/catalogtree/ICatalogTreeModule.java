/*
 * Lookup of catalog elements by id, with an access check for a given permission level.
 */
package quararix.catalogtree;

import java.util.List;

public interface ICatalogTreeModule {
	ICatalogElement getCatalogElementById(String id);

	boolean isAccessible(String id, PurviewType type);

	List<ICatalogElementInfo> getCatalogElementInfos(List<String> ids);
}
