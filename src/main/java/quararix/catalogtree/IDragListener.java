package quararix.catalogtree;

public interface IDragListener {
	/**
	 * 0 forbids the move, 1 allows it, any other value leaves it to the built-in rules.
	 */
	int canDrag(CatalogElement element, CatalogElement target);
}
