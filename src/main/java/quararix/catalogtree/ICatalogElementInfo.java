/*
 * Pairs one catalog element with a list of child elements, both fixed at construction; the list is
 * stored as given.
 */
package quararix.catalogtree;

import java.util.List;

public class ICatalogElementInfo {

	private final ICatalogElement element;
	private final List<CatalogElement> children;

	public ICatalogElementInfo(ICatalogElement element, List<CatalogElement> children) {
		this.element = element;
		this.children = children;
	}

	public ICatalogElement getElement() {
		return element;
	}

	public List<CatalogElement> getChildren() {
		return children;
	}
}
