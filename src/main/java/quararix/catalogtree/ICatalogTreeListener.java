package quararix.catalogtree;

/**
 * Told of changes to the tree; the configuration's catalogTreeListener names one.
 */
public interface ICatalogTreeListener {
	void onCatalogElementCreated(ICatalogElement element);

	void onCatalogElementUpdated(ICatalogElement element);

	void onCatalogElementDeleting(ICatalogElement element);

	void onCatalogElementDeleted(ICatalogElement element);

	void onCatalogElementMoved(String id, String originalParent, String toDir);

	void onCatalogElementDeleteWithTable(ICatalogElement element, boolean containTable);
}
