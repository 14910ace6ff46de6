/*
 * A found element with its path, given as ids and as aliases.
 */
package quararix.catalogtree;

import java.util.List;

public interface ICatalogSearchResult {
	ICatalogElement getCatalogElement();

	List<String> getIdPath();

	List<String> getAliasPath();
}
