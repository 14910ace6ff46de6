package quararix.catalogtree;

/**
 * Copies what belongs to a resource after the resource itself was copied under newId.
 */
public interface CascadeDuplicator {
	void duplicate(ICatalogElement toElement, ICatalogElement srcElement, String newId, String name, String alias, String desc);
}
