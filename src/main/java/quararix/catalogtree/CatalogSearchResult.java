/*
 * Pairs a found catalog element with the path of its ancestors, built once in the constructor from
 * CatalogTreeModule.getCatalogElementPath as two parallel lists: ids and display labels. Two
 * results are equal when their elements have the same id, and the hash uses that id too.
 */
package quararix.catalogtree;

import java.util.LinkedList;
import java.util.List;

import quararix.util.StringUtil;

public class CatalogSearchResult implements ICatalogSearchResult {
	private ICatalogElement catalogElement;
	private LinkedList<String> idPath;
	private LinkedList<String> aliasPath;
	
	public CatalogSearchResult(ICatalogElement catalogElement) {
		this.catalogElement = catalogElement;
		this.idPath = new LinkedList<String>();
		this.aliasPath = new LinkedList<String>();
		List<CatalogElement> elementPathList = CatalogTreeModule.getInstance().getCatalogElementPath(
				catalogElement.getId());
		// A null path leaves both lists empty.
		if (elementPathList != null) {
		    // the last path entry is the element itself and is left out
		    for (int i = 0; i < elementPathList.size() - 1; i++) {
	            CatalogElement catalog = elementPathList.get(i);
	            idPath.add(catalog.getId());
	            String alias = catalog.getAlias();
	            // The label falls back to the name when the alias is null or empty, so the two
	            // lists always stay the same length.
	            if (StringUtil.isNullOrEmpty(alias)) {
	                alias = catalog.getName();
	            }
	            aliasPath.add(alias);
            }
		}
	}
	
    public ICatalogElement getCatalogElement() {
        return catalogElement;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this result.
     */
    public List<String> getIdPath() { 
        return idPath;
    }

    public List<String> getAliasPath() {
        return aliasPath;
    }
    
    @Override
    public int hashCode() {
        return catalogElement.getId().hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CatalogSearchResult) {
            return catalogElement.getId().equals(((CatalogSearchResult) obj).getCatalogElement().getId());
        }
        return false;
    }

}
