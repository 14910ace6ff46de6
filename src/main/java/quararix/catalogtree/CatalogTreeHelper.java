/*
 * Static helpers that build resource permissions and store them. One creates the owner permission
 * XML for the current user; one replaces an element's assigned items with a single item of a given
 * purview type, then updates the cache, the node and its stored row; one assigns DELETE rights to
 * a given owner or to the current user.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quararix.user.IUser;

public class CatalogTreeHelper {
	
	/**
	 * 当前登录用户作为报告的拥有者
	 */
	public static String createOwnerPermissionXml() {
		// The XML is stored as a request attribute under this key, so later calls in the same
		// request reuse that string instead of building it again.
		String xml = (String) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("OWNER_PERMISSION_XML");
		if (xml == null) {
			ResourcePermission perm = new ResourcePermission();
			perm.setAssignee(CatalogTreeModule.getInstance().getStateModule().getCurrentUser());
			// Marked as inherited, unlike the permission written by updateEvenyOnePermission,
			// which turns inheritance off.
			perm.setInherited(true);
			xml = perm.toXml();
			CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("OWNER_PERMISSION_XML", xml);
		}
		return xml;
	}
	
	/**
	 * 更新享有的全员权限
	 * @param element
	 * @param type
	 */
	public static void updateEvenyOnePermission(CatalogElement element,PurviewType type){
		ResourcePermission perm = ResourcePermissionBO.getInstance().parserPermissions(
				element.getId(), element.getNode().getPermission());
		perm.setInherited(false);
		List<ResourcePermissionItem> permItems = new ArrayList<ResourcePermissionItem>();
		// No assignee is set on this item; it carries only the purview type, the scope and
		// groupDescend false.
		ResourcePermissionItem permItem = new ResourcePermissionItem();
		permItem.setPurviewType(type);
		permItem.setGroupDescend(false);
		permItem.setPermissionApplyToScope(PermissionApplyToScope.FOLDER_FILE);
		permItems.add(permItem);
		// The merge may return a different list, so the result is kept and then wrapped as
		// unmodifiable.
		permItems = ResourcePermissionBO.getInstance().mergeNotGrantable(element.getId(), perm, permItems);
		perm.setPermissions(Collections.unmodifiableList(permItems));
		String xml = perm.toXml();
		// The cache is updated before the node is changed and saved; the node's XML and the DAO
		// update then persist the same permission.
		ResourcePermissionBO.getInstance().updateAssignedPermissionsCache(
				element.getId(), perm);
		element.getNode().setPermission(xml);
		ResourceTreeNodeDAO.getInstance().update(element.getNode());
	}

	/**
	 * 设置授权方式为，quararix.mpp的默认权限为删除，ower为创建人
	 * @param element
	 */
	public static void updateQuararixMppPsermission(CatalogElement element,IAssignee owner){
		List<IResourcePermissionItem> list = new ArrayList<IResourcePermissionItem>();
		ResourcePermissionItem permissionItem = new ResourcePermissionItem();
		// A null owner falls back to the current user.
		if(owner!=null){
			permissionItem.setAssignee(owner);
		}else{
			IUser user = CatalogTreeModule.getInstance().getStateModule().getCurrentUser();
			permissionItem.setAssignee(user);
		}
		permissionItem.setPurviewType(PurviewType.DELETE);
		permissionItem.setPermissionApplyToScope(PermissionApplyToScope.FOLDER_FILE);
		permissionItem.setGroupDescend(false);
		list.add(permissionItem);
		CatalogTreeModule.getInstance().setAssignedPermissions(element.getId(),false, list);
	}
}
