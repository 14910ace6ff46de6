/*
 * A resource's permission settings: whether inherited, its grant items, and its owner.
 */
package quararix.catalogtree;

import java.util.List;

public interface IResourcePermission {
	boolean isInherited();

	List<? extends IResourcePermissionItem> getPermissionItems();

	IAssignee getOwner();
}
