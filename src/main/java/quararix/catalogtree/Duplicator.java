package quararix.catalogtree;

/**
 * Copies the resources of the types it accepts.
 */
public abstract class Duplicator {
	public abstract boolean accept(ICatalogElement element);

	/**
	 * Copies srcElement into toElement and returns the new id.
	 */
	public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc);

	/**
	 * A new unsaved node with the source's type, permission, order and extended text, under the
	 * given id, name, alias and description.
	 */
	public static ResourceTreeNode cloneProperties(ResourceTreeNode src, String id, String name, String alias, String desc) {
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId(id);
		node.setName(name);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setType(src.getType());
		node.setPermission(src.getPermission());
		node.setOrder(src.getOrder());
		node.setExtended(src.getExtended());
		return node;
	}
}
