/*
 * One grant: an assignee, its permission level and which descendants inherit it.
 */
package quararix.catalogtree;

public interface IResourcePermissionItem {
	IAssignee getAssignee();

	PurviewType getPurviewType();

	PermissionApplyToScope getPermissionApplyToScope();

	boolean isGroupDescend();
}
