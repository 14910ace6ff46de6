package quararix.catalogtree;

import java.util.List;

import javax.jws.WebService;

import quararix.framework.IModule;

/**
 * Web service view of the catalog tree. Elements are addressed by id, and purview types and apply
 * scopes are passed as strings, while the owner kind in setOwner uses AssigneeType.
 */
@WebService
public interface ICatalogTreeWebService extends IModule {
	/**
	 * 获取根节点
	 */
	List<? extends ICatalogElement> getRootElements();

	/**
	 * 获取指定节点下的子节点
	 * 
	 * @param parentId
	 *            :父节点的Id
	 */
	List<? extends ICatalogElement> getChildElements(String parentId);

	/**
	 * 获取指定类型的的所有资源
	 * 
	 * @param type
	 *            要获取的类型
	 */
	List<? extends ICatalogElement> getCatalogElementByType(String type);

	/**
	 * 根据id查找
	 * 
	 * @param id
	 */
	ICatalogElement getCatalogElementById(String id);

	/**
	 * 创建一个文件夹类型的元素
	 * 
	 * @param parentNodeId
	 *            父节点id
	 * @param name
	 *            节点名称
	 * @param alias
	 *            节点别名
	 * @param desc
	 *            节点描述信息
	 * @param extended
	 *            一些扩展属性
	 * @param hiddenInBrowse
	 *            指示该节点是否在浏览时显示
	 */
	ICatalogElement createFolder(String parentNodeId, String name, String alias, String desc, String extended, boolean hiddenInBrowse);

	/**
	 * 创建一个非文件夹类型的元素
	 * 
	 * @param parentNodeId
	 *            父节点id
	 * @param name
	 *            节点名称
	 * @param alias
	 *            节点别名
	 * @param desc
	 *            节点描述信息
	 * @param type
	 *            创建的节点类型
	 * @param hiddenInBrowse
	 *            指示该节点是否在浏览时显示
	 * @param extended
	 *            一些扩展属性
	 */
	ICatalogElement createFolderElement(String parentNodeId, String name, String alias, String desc, String type,
			boolean hiddenInBrowse, String extended);

	/**
	 * 获取指定节点已授予的资源权限
	 * 
	 * @param elementId
	 *            节点id
	 * @return ResourcePermission
	 */
	IResourcePermission getAssignedPermissions(String elementId);

	/**
	 * 获取指定节点继承的资源权限
	 * 
	 * @param elementId
	 *            节点id
	 */
	List<? extends IResourcePermissionItem> getInheritedPermissions(String elementId);

	/**
	 * 为指定节点上指定用户设置权限
	 * 
	 * @param elementId
	 *            资源
	 * @param userId
	 *            用户
	 * @param purviewType
	 *            权限类型
	 * @param groupDescend
	 * @param applyToScope
	 *            权限作用域
	 */
	void setAssignedPermissionByUser(String elementId, String userId, String purviewType, boolean groupDescend,
			String applyToScope);

	/**
	 * 为指定节点上指定角色设置权限
	 * 
	 * @param elementId
	 *            资源
	 * @param roleId
	 *            角色
	 * @param purviewType
	 *            权限类型
	 * @param groupDescend
	 * @param applyToScope
	 *            权限作用域
	 */
	void setAssignedPermissionByRole(String elementId, String roleId, String purviewType, boolean groupDescend,
			String applyToScope);

	/**
	 * 为指定节点上指定群组设置权限
	 * 
	 * @param elementId
	 *            资源
	 * @param groupId
	 *            群组
	 * @param purviewType
	 *            权限类型
	 * @param groupDescend
	 * @param applyToScope
	 *            权限作用域
	 * @param recursive
	 *            是否递归
	 */
	void setAssignedPermissionByGroup(String elementId, String groupId, String purviewType, boolean groupDescend,
			String applyToScope, boolean recursive);

	/**
	 * 查看该元素是否可访问
	 * 
	 * @param elementId
	 * @param purviewType
	 */
	boolean isCatalogElementAccessible(String elementId, String purviewType);

	/**
	 * 创建一个元素
	 * 
	 * @param parentElementId
	 * @param name
	 * @param alias
	 * @param desc
	 * @param type
	 * @param order
	 * @param extended
	 */
	ICatalogElement createCatalogElement(String parentElementId, String name, String alias, String desc, String type,
			int order, String extended);

	/**
	 * 复制
	 * 
	 * @param elementId
	 * @param parentElementId
	 * @param name
	 * @param alias
	 * @param desc
	 */
	String copyAndPaste(String elementId, String parentElementId, String name, String alias, String desc);

	/**
	 * 设置拥有者
	 * 
	 * @param elementId
	 * @param ownerId
	 * @param ownerType
	 */
	void setOwner(String elementId, String ownerId, AssigneeType ownerType);
}
