/*
 * Decides whether the current user may see or act on catalog tree elements, and manages the
 * permission data those decisions read. Filtering and assert methods cache per-request facts
 * through the state module: the admin flag, a per-purview-type map of element id to access result,
 * loaded catalog elements, and the user's roles and departments. All access checks end in
 * accessibleInternal, which tries a session bypass, the user's own self-service tree, admin
 * status, ownership and then each permission item in turn. Parsed permission XML is held in a
 * shared cache that resetCache must create before use. The grant methods limit which purview types
 * a non-admin may assign or remove.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ResourcePermissionBO {
	/**
	 * Eagerly created singleton; the constructor is private, so getInstance is the only way to
	 * reach this class.
	 */
	private static ResourcePermissionBO instance = new ResourcePermissionBO();
	/**
	 * Element id prefix; assertAccessible(CatalogElement) puts the "Federateddatasource" and
	 * "Bottom1" language values in front of the name in its denial message for elements whose id
	 * starts with this.
	 */
	public static String TAB_PRESTO_MPP_THRIFT_KEY = "DS.QuararixUnionDB.QuararixCache";
	public static ResourcePermissionBO getInstance() {
		return instance;
	}

	/**
	 * Parsed permissions keyed by element id. The field stays null until resetCache runs, so
	 * resetCache must be called before the parse, update and clear methods.
	 */
	private Cache<String, ResourcePermission> assignedPermissionCache;

	private ResourcePermissionBO() {
	}

	/**
	 * Filters with the REF purview type.
	 */
	public List<CatalogElement> filterCatalogs(List<CatalogElement> children) {
		return filterCatalogs(children, PurviewType.REF);
	}

	/**
	 * Returns the elements the current user may access for the given type. Admins get the caller's
	 * list back as is. Everyone else gets a new list with the denied elements removed.
	 */
	public List<CatalogElement> filterCatalogs(List<CatalogElement> children,
			PurviewType type) {
		// The admin flag is computed at most once per request and stored in the request attribute,
		// which accessibleInternal also reads and fills.
		Boolean isAdmin = (Boolean) CatalogTreeModule.getInstance().getStateModule()
				.getRequestAttribute("CURRENT_USER_ISADMIN");
		if (isAdmin == null) {
			IUser currentUser = CatalogTreeModule.getInstance().getStateModule()
					.getCurrentUser();
			if (CatalogTreeModule.getInstance().getUserManagerModule()
					.isAdmin(currentUser.getId())) {
				isAdmin = Boolean.TRUE;
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
				// The admin return comes before the empty check, so an admin who passes null gets
				// null back.
				return children;
			} else {
				isAdmin = Boolean.FALSE;
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
			}
		} else if (isAdmin) {
			return children;
		}

		if (children == null || children.size() == 0)
			return new ArrayList<CatalogElement>();
		// Removal works on a copy, so the caller's list is never changed.
		List<CatalogElement> result = new ArrayList<CatalogElement>(children);
		// The per-request map goes from purview type to element id to access result.
		// assertAccessible and accessible(String, ...) share it, so a result computed here is
		// reused there within the same request.
		Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
				.getInstance().getStateModule()
				.getRequestAttribute("ACCESSIBLE_MAP");
		if (accessibleMap == null) {
			accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
			CatalogTreeModule.getInstance().getStateModule()
					.setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
		}
		Map<String, Boolean> typeMap = accessibleMap.get(type);
		if (typeMap == null) {
			typeMap = new HashMap<String, Boolean>();
			accessibleMap.put(type, typeMap);
		}

		Iterator<CatalogElement> it = result.iterator();
		while (it.hasNext()) {
			CatalogElement item = it.next();
			// A cached decision is used directly. A cached false only removes the element.
			Boolean access = typeMap.get(item.getId());
			if (access != null) {
				if (!access.booleanValue())
					it.remove();
			} else
				try {
					// An element with no effective permission counts as accessible and is cached
					// as true.
					if ((item.getPermission() == null)
							|| (accessible(item, type))) {
						typeMap.put(item.getId(), true);
					} else {
						typeMap.put(item.getId(), false);
						it.remove();
					}
				} catch (Exception e) {
					it.remove();
				}
		}
		return result;
	}

	/**
	 * Builds the effective permission: the element's own assigned items, plus items from the
	 * nearest ancestor that has permissions when the assigned permission is marked inherited.
	 * Returns null when nothing is assigned.
	 */
	public ResourcePermission calculatePermissions(CatalogElement element) {
		ResourcePermission assignedPerms = element
				.getAssignedPermission();
		if (assignedPerms == null) {
			return null;
		}

		// Starts from the assigned permission, then swaps in the combined item list built below.
		ResourcePermission result = new ResourcePermission(assignedPerms);

		List<ResourcePermissionItem> perms = new ArrayList<ResourcePermissionItem>();
		perms.addAll(assignedPerms.getPermissionItems());
		if (assignedPerms.isInherited()) {
			inheritePermission(element, perms);
		}
		// The combined list is read-only, so callers cannot add items to the returned permission.
		result.setPermissions(Collections.unmodifiableList(perms));
		return result;
	}

	/**
	 * Appends to result the items of the nearest ancestor with a non-null permission that reach
	 * this element's kind. Nothing is added if no ancestor has permissions.
	 */
	public void inheritePermission(CatalogElement element,
			List<ResourcePermissionItem> result) {
		ResourcePermission parentPerms = null;
		CatalogElement parent = element;
		// The first step already moves to the parent, so the element's own permission is never
		// read here. The loop stops at the first ancestor with a permission, or when it runs past
		// the root.
		do {
			parent = CatalogTreeModule.getInstance()
					.getParentCatalogElement(parent.getId());
			if (parent != null) {
				parentPerms = parent.getPermission();
			}
		} while ((parentPerms == null) && (parent != null));

		if ((parentPerms == null) || (parentPerms.getPermissionItems() == null)) {
			return;
		}

		for (ResourcePermissionItem item : parentPerms.getPermissionItems()) {
			// NONE items are never inherited. A folder skips FILE_ONLY items and a file skips
			// FOLDER_ONLY items. For example, a FOLDER_ONLY item reaches child folders but not
			// child files.
			if (item.getPermissionApplyToScope() != PermissionApplyToScope.NONE) {
				if (element.isFolder()) {
					if (item.getPermissionApplyToScope() != PermissionApplyToScope.FILE_ONLY)
						result.add(item);
				} else if (item.getPermissionApplyToScope() != PermissionApplyToScope.FOLDER_ONLY)
					result.add(item);
			}
		}
	}

	/**
	 * Same ancestor walk and scope rules as inheritePermission, but keeps only items whose
	 * assignee id equals roleId. Returns an empty list rather than null when nothing is found.
	 */
	public List<ResourcePermissionItem> getInheritedPermissionItemsByRole(
			String roleId, CatalogElement element) {
		ResourcePermission parentPerms = null;
		CatalogElement parent = element;
		do {
			parent = CatalogTreeModule.getInstance()
					.getParentCatalogElement(parent.getId());
			if (parent != null) {
				parentPerms = parent.getPermission();
			}
		} while ((parentPerms == null) && (parent != null));

		if ((parentPerms == null) || (parentPerms.getPermissionItems() == null)) {
			return new ArrayList<ResourcePermissionItem>();
		}

		List<ResourcePermissionItem> ret = new ArrayList<ResourcePermissionItem>();
		for (ResourcePermissionItem parentPermission : parentPerms
				.getPermissionItems()) {
			IAssignee assignee = parentPermission.getAssignee();
			if (assignee == null)
				continue;
			// Only the id is compared, not the assignee type. Items without an assignee were
			// skipped above.
			if ((assignee.getId().equals(roleId))
					&& (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.NONE)) {
				if (element.isFolder()) {
					if (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.FILE_ONLY)
						ret.add(parentPermission);
				} else if (parentPermission.getPermissionApplyToScope() != PermissionApplyToScope.FOLDER_ONLY)
					ret.add(parentPermission);
			}
		}
		return ret;
	}

	/**
	 * Throws QuararixException unless the current user may access nodeId for the type. A node that
	 * loads and resolves to an element goes through the element overload. Otherwise the fallbacks
	 * below are tried in order.
	 */
	public void assertAccessible(String nodeId, PurviewType type) {
		ResourceTreeNode node = ResourceTreeNodeDAO
				.getInstance().load(nodeId);
		CatalogElement element = null;
		if (node != null) {
			// Per-request cache of id to element, shared with getUserPurviewTypes. A null lookup
			// result is stored too, but it reads back as null, so the lookup is simply repeated.
			Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule
					.getInstance().getStateModule()
					.getRequestAttribute("CATALOGELEMENT_MAP");
			if (catalogElementMap == null) {
				catalogElementMap = new HashMap<String, CatalogElement>();
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
			}
			element = catalogElementMap.get(nodeId);
			if (element == null) {
				element = CatalogTreeModule.getInstance().getCatalogElementById(
						nodeId);
				catalogElementMap.put(nodeId, element);
			}
		}

		if (element != null) {
			assertAccessible(element, type);
			return;
		}

		// 查找根节点，判断是否属于当前用户的自助目录
		CatalogElement parentElem = CatalogTreeModule.getInstance()
				.getParentCatalogElement(nodeId);
		// After the loop, currentElem is the topmost ancestor, or null when nodeId has no parent.
		CatalogElement currentElem = null;
		while (parentElem != null) {
			currentElem = parentElem;
			parentElem = CatalogTreeModule.getInstance().getParentCatalogElement(
					currentElem.getId());
		}
		if (currentElem != null) {
			if (currentElem.getType().equals(CatalogElementType.SELF_TREENODE.name())) {
				IUser currentUser = CatalogTreeModule.getInstance().getStateModule()
						.getCurrentUser();
				String selfId = currentElem.getId();

				// 当且仅当只有用户自己才能访问：SELFTREENODE下的所有文件
				int index = selfId.indexOf("SELF_");
				// For a root id "SELF_u42", index is 0 and substring(5) gives "u42", which must
				// equal the current user's id.
				if (index != -1) {
					String userId = selfId.substring(index + 5, selfId.length());
					if (currentUser != null && currentUser.getId().equals(userId)) {
						return;
					}
				}
			}
		}

		// Reached only when the self-service root check did not return. A missing node is reported
		// as not found, not as denied.
		if (node == null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(nodeId);
		}
		String[] viewType = { "BUSINESS_VIEW", "PROC_BUSINESS_VIEW",
				"TEXT_BUSINESS_VIEW", "RAWSQL_BUSINESS_VIEW",
				"JAVA_BUSINESS_VIEW" };
		// The five business-view node types always pass a REF check, even when no catalog element
		// could be resolved for the node.
		for (int i = 0; i < viewType.length; i++) {
			if (node.getType().equals(viewType[i])
					&& type.equals(PurviewType.REF)) {
				return;
			}
		}
		// 拼接错误信息
		throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION)
				.setDetail(" "
						+ StringUtil.getLanguageValue("You")
						+ " "
						+ node.getName()
						+ " "
						+ StringUtil.getLanguageValue("Thereisno")
						+ StringUtil.getLanguageValue("Leftdoublequote")
						+ type.getAlias()
						+ StringUtil
								.getLanguageValue("Rightdoublequote")
						+ StringUtil.getLanguageValue("Permission")
						+ ", ID:" + node.getId());
	}

	/**
	 * Checks access for an element and throws NO_PERMISSION with a localized message on denial.
	 * Results go into the shared per-request ACCESSIBLE_MAP.
	 */
	public void assertAccessible(CatalogElement element, PurviewType type) {
		// Five fixed node ids skip every check below and always pass.
		if ((!element.getNode().getId()
				.equals("I2c94902b1636998d011636f11d770081"))
				&& (!element.getNode().getId().equals("SYSTEM资源审核查询"))
				&& (!element.getNode().getId().equals("SYSTEM资源审核查询报表"))
				&& (!element.getNode().getId()
						.equals("I2c94902b163282dd0116328ec4d90037"))
				&& (!element.getNode().getId()
						.equals("I2c94902b1637b197011637b5e69a0016"))) {
			IUserManagerModule userModule = CatalogTreeModule.getInstance()
					.getUserManagerModule();
			// This admin check asks the user manager directly instead of reading the request
			// attribute.
			if (userModule.isCurrentUserAdmin()) {
				return;
			}
			// 检查父节点是否是自助数据租
			ResourceTreeNode pnode = element.getNode().getParentNode();
			IUser selfUser = CatalogTreeModule.getInstance().getStateModule()
					.getCurrentUser();
			// Unlike the root-only check in the id overload, this walks every tree-node ancestor.
			// Any SELF_TREENODE ancestor whose id carries the current user's id after "SELF_"
			// grants access.
			while (pnode != null) {
				if ("SELF_TREENODE".equals(pnode.getType())) {
					// 当且仅当只有用户自己才能访问：SELFTREENODE下的所有文件
					String selfId = pnode.getId();
					// A null ancestor id is treated as having no "SELF_" marker.
					int index = selfId == null ? -1 : selfId.indexOf("SELF_");
					if (index != -1 && selfUser != null
							&& selfUser.getId().equals(selfId.substring(index + 5))) {
						return;
					}
				}
				pnode = pnode.getParentNode();
			}

			Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
					.getInstance().getStateModule()
					.getRequestAttribute("ACCESSIBLE_MAP");
			if (accessibleMap == null) {
				accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
			}
			Map<String, Boolean> typeMap = accessibleMap.get(type);
			if (typeMap == null) {
				typeMap = new HashMap<String, Boolean>();
				accessibleMap.put(type, typeMap);
			}

			// A cached false throws at once. A cached true falls through and returns normally.
			Boolean access = typeMap.get(element.getId());
			if (access != null) {
				if (!access.booleanValue()) {
					// The message uses the alias when the element has no name.
					String name = element.getName() == null ? element.getAlias()
							: element.getName();
					throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION)
							.setDetail(StringUtil.getLanguageValue("You")
									+ " "
									+ name
									+ " "
									+ StringUtil.getLanguageValue("Thereisno")
									+ StringUtil.getLanguageValue("Leftdoublequote")
									+ type.getAlias()
									+ StringUtil
											.getLanguageValue("Rightdoublequote")
									+ StringUtil.getLanguageValue("Permission"));
				}
			} else {
				// A fresh decision is cached before the throw, so later checks in the request skip
				// accessibleInternal.
				if ((element.getPermission() == null)
						|| (accessible(element, type))) {
					typeMap.put(element.getId(), true);
				} else {
					String name = element.getName() == null ? element.getAlias()
							: element.getName();
					typeMap.put(element.getId(), false);
					// Only the message changes for ids with this prefix. The cached result does
					// not.
					if(element.getId().startsWith(TAB_PRESTO_MPP_THRIFT_KEY)){
						name = StringUtil.getLanguageValue("Federateddatasource")+  StringUtil.getLanguageValue("Bottom1")+name;
					}
					throw new QuararixException(
							CatalogTreeErrorCode.NO_PERMISSION)
							.setDetail(" "
									+ StringUtil.getLanguageValue("You")+ " "
									+ name
									+ " "
									+ StringUtil.getLanguageValue("Thereisno")
									+ StringUtil.getLanguageValue("Leftdoublequote")
									+ type.getAlias()
									+ StringUtil.getLanguageValue("Rightdoublequote")
									+ StringUtil.getLanguageValue("Permission")
									+ ", ID:"
									+ element.getId());
				}
			}
		}
	}

	/**
	 * Returns access as a boolean instead of throwing, but throws CATALOG_ELEMENT_NOT_FOUND when
	 * the id does not resolve.
	 */
	public boolean accessible(String id, PurviewType type) {
		Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule
				.getInstance().getStateModule()
				.getRequestAttribute("ACCESSIBLE_MAP");
		if (accessibleMap == null) {
			accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
			CatalogTreeModule.getInstance().getStateModule()
					.setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
		}
		Map<String, Boolean> typeMap = accessibleMap.get(type);
		if (typeMap == null) {
			typeMap = new HashMap<String, Boolean>();
			accessibleMap.put(type, typeMap);
		}
		// The cached result is returned before the element lookup or any admin or audit check.
		Boolean access = typeMap.get(id);
		if (access != null) {
			return access.booleanValue();
		}
		// The lookup ignores purview, so resolving the element is not itself filtered by the check
		// being made.
		CatalogElement element = CatalogTreeModule.getInstance()
				.getCatalogElementByIdIgnorePurview(id);
		if (element == null)
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		Boolean isAdmin = (Boolean) CatalogTreeModule.getInstance().getStateModule()
				.getRequestAttribute("CURRENT_USER_ISADMIN");
		// Identity comparison with Boolean.TRUE. It matches the constant stored by filterCatalogs
		// and accessibleInternal. This method only reads the flag and never computes it, and the
		// admin answer is not cached in typeMap.
		if (isAdmin == Boolean.TRUE) {
			return true;
		}
		IUserManagerModule userModule = CatalogTreeModule.getInstance()
				.getUserManagerModule();
		// Users with the resource-audit function may access anything under any SELF_TREENODE
		// ancestor. This result is not cached.
		if (userModule.isCurUserFuncTypeAccessible("RESOURCEAUDIT_REPORTAUDIT")) {
			ResourceTreeNode pnode = element.getNode().getParentNode();
			while (pnode != null) {
				if ("SELF_TREENODE".equals(pnode.getType())) {
					return true;
				}
				pnode = pnode.getParentNode();
			}
		}
		boolean result = accessible(element, type);
		typeMap.put(id, result);
		return result;
	}

	/**
	 * Lists the purview types that the given user, departments and roles hold directly on element
	 * id. Unlike accessibleInternal, it does not expand types through PurviewTypeComparator and
	 * has no admin shortcut.
	 */
	public Set<PurviewType> getUserPurviewTypes(IUser user,
			List<? extends IDepartment> groups, List<? extends IRole> roles, String id) {
		ResourceTreeNode node = ResourceTreeNodeDAO
				.getInstance().load(id);
		CatalogElement element = null;

		if (node != null) {
			Map<String, CatalogElement> catalogElementMap = (Map<String, CatalogElement>) CatalogTreeModule
					.getInstance().getStateModule()
					.getRequestAttribute("CATALOGELEMENT_MAP");
			if (catalogElementMap == null) {
				catalogElementMap = new HashMap<String, CatalogElement>();
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("CATALOGELEMENT_MAP", catalogElementMap);
			}
			element = catalogElementMap.get(id);
			if (element == null) {
				// The element is built straight from the node, bypassing getCatalogElementById,
				// and shared through the same request map that assertAccessible uses.
				element = new CatalogElement(node);
				catalogElementMap.put(id, element);
			}
		}

		if (element == null) {
			throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}

		Set<PurviewType> types = new HashSet<PurviewType>();

		ResourcePermission perms = element
				.getPermission();
		// An element without permissions yields an empty set, not null.
		if (perms == null) {
			return types;
		}
		IUserManagerModule userManagerModule = CatalogTreeModule.getInstance()
				.getUserManagerModule();
		// Matching the owner adds OWNER only. It does not add every type.
		if (perms.getOwner() != null) {
			IAssignee owner = perms.getOwner();
			switch (owner.getType()) {
			case ROLE:
				for (Iterator it = roles.iterator(); it.hasNext();) {
					IRole role = (IRole) it.next();
					if (role.getId().equals(owner.getId())) {
						types.add(PurviewType.OWNER);
						break;
					}
				}
				break;
			case GROUP:
				for (Iterator it = groups.iterator(); it.hasNext();) {
					IDepartment group = (IDepartment) it.next();
					if (group.getId().equals(owner.getId())) {
						types.add(PurviewType.OWNER);
						break;
					}
				}
				break;
			case USER:
				if (user.getId().equals(owner.getId())) {
					types.add(PurviewType.OWNER);
				}
				break;
			}
		}

		if (perms.getPermissionItems() != null)
			for (Iterator it = perms.getPermissionItems().iterator(); it
					.hasNext();) {
				ResourcePermissionItem perm = (ResourcePermissionItem) it.next();
				PurviewType permType = perm.getPurviewType();
				IAssignee assignee = perm.getAssignee();
				// An item without an assignee applies to everyone, so its type is always added.
				if (assignee == null) {
					types.add(permType);
					continue;
				}
				switch (assignee.getType()) {
				case ROLE:
					for (Iterator it1 = roles.iterator(); it1.hasNext();) {
						IRole role = (IRole) it1.next();
						if (role.getId().equals(assignee.getId())) {
							types.add(permType);
							break;
						}
					}
					break;
				case GROUP:
					// With descend on, each department's parent chain is walked. For example, if
					// department D2's parent is D1 and the item is assigned to D1, a member of D2
					// matches.
					if (perm.isGroupDescend()) {
						boolean found = false;
						for (Iterator it1 = groups.iterator(); it1.hasNext();) {
							IDepartment group = (IDepartment) it1.next();
							for (IDepartment parentGroup = group; parentGroup != null; parentGroup = userManagerModule
									.getParentDepartment(parentGroup.getId())) {
								if (parentGroup.getId().equals(assignee.getId())) {
									types.add(permType);
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}
					} else {
						for (Iterator it1 = groups.iterator(); it1.hasNext();) {
							IDepartment group = (IDepartment) it1.next();
							if (group.getId().equals(assignee.getId())) {
								types.add(permType);
								break;
							}
						}
					}
					break;
				case USER:
					if (user.getId().equals(assignee.getId())) {
						types.add(permType);
					}

					break;
				}
			}

		return types;
	}

	/**
	 * Delegates to accessibleInternal.
	 */
	private boolean accessible(CatalogElement element, PurviewType type) {
		return accessibleInternal(element, type);
	}

	/**
	 * Decides access in a fixed order, returning on the first match: no permission means false,
	 * then the session bypass, the self-service root, admin, owner, and finally the permission
	 * items.
	 */
	private boolean accessibleInternal(CatalogElement element, PurviewType type) {
		String elementType = element.getType();
		ResourcePermission perms = element
				.getPermission();
		if (perms == null) {
			return false;
		}

		IUserManagerModule userManagerModule = CatalogTreeModule.getInstance()
				.getUserManagerModule();
		// When the session attribute is true, every element that has a permission is accessible.
		Boolean enabled = (Boolean) CatalogTreeModule.getInstance().getStateModule()
				.getSessionAttribute("IgnorePermissionAndStatus");
		if ((enabled != null) && (enabled)) {
			return true;
		}

		IUser currentUser = CatalogTreeModule.getInstance().getStateModule()
				.getCurrentUser();
		// Everything below needs a current user, so a missing one ends with SESSION_INVALID.
		if (currentUser == null) {
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}

		// 查找根节点，判断是否属于当前用户的自助目录
		CatalogElement parentElem = CatalogTreeModule.getInstance()
				.getParentCatalogElement(element.getId());
		// After this loop, currentElem is the topmost ancestor. A root element itself has no
		// parent, so the self-service check never applies to it.
		CatalogElement currentElem = null;
		while (parentElem != null) {
			currentElem = parentElem;
			parentElem = CatalogTreeModule.getInstance().getParentCatalogElement(
					currentElem.getId());
		}
		if (currentElem != null) {
			if (currentElem.getType().equals(CatalogElementType.SELF_TREENODE.name())) {
				String selfId = currentElem.getId();

				// 当且仅当只有用户自己才能访问：SELFTREENODE下的所有文件
				int index = selfId.indexOf("SELF_");
				if (index != -1) {
					String userId = selfId.substring(index + 5, selfId.length());
					if (currentUser.getId().equals(userId)) {
						return true;
					}
				}
			}
		}

		// Computes and caches the admin flag that filterCatalogs and accessible(String, ...) also
		// read.
		Boolean isAdmin = (Boolean) CatalogTreeModule.getInstance().getStateModule()
				.getRequestAttribute("CURRENT_USER_ISADMIN");
		if (isAdmin == null) {
			if (CatalogTreeModule.getInstance().getUserManagerModule()
					.isAdmin(currentUser.getId())) {
				isAdmin = Boolean.TRUE;
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
				return true;
			} else {
				isAdmin = Boolean.FALSE;
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("CURRENT_USER_ISADMIN", isAdmin);
			}
		} else if (isAdmin) {
			return true;
		}

		// Ownership grants every requested type; the type check only applies to the items below.
		if (perms.getOwner() != null) {
			IAssignee owner = perms.getOwner();
			switch (owner.getType()) {
			case ROLE:
				List<? extends IRole> roles = null;
				// Roles and departments are loaded once per request and stored as request
				// attributes, which matchCurrentUser reuses.
				roles = (List) CatalogTreeModule.getInstance().getStateModule()
						.getRequestAttribute("ALL_ROLES_OF_CURRENT_USER");
				if (roles == null) {
					roles = userManagerModule.getAllRolesOfUser(currentUser.getId());
					CatalogTreeModule.getInstance().getStateModule()
							.setRequestAttribute("ALL_ROLES_OF_CURRENT_USER", roles);
				}

				for (IRole r : roles) {
					if (r.getId().equals(owner.getId())) {
						return true;
					}
				}
				break;
			case GROUP:
				List<? extends IDepartment> groups = null;
				groups = (List) CatalogTreeModule.getInstance().getStateModule()
						.getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
				if (groups == null) {
					groups = userManagerModule.getAllDepartmentsOfUser(currentUser
							.getId());
					CatalogTreeModule.getInstance().getStateModule()
							.setRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER",
									groups);
				}

				for (IDepartment group : groups) {
					if (group.getId().equals(owner.getId())) {
						return true;
					}
				}
				break;
			case USER:
				if (currentUser.getId().equals(owner.getId())) {
					return true;
				}
				break;
			}
		}
		if (perms.getPermissionItems() == null) {
			return false;
		}

		for (ResourcePermissionItem perm : perms.getPermissionItems()) {
			PurviewType permType = perm.getPurviewType();
			// Compares the item's type against the requested type for this element type. A
			// non-negative result lets the item count toward the request.
			int result = PurviewTypeComparator.getInstance().compare(elementType,
					permType, type);

			// An item only counts when its type covers the request and its assignee is absent or
			// matches the user.
			if (result >= 0) {
				IAssignee assignee = perm.getAssignee();
				if (assignee == null) {
					return true;
				}

				switch (assignee.getType()) {
				case ROLE:
					List<? extends IRole> roles = null;
					roles = (List) CatalogTreeModule.getInstance().getStateModule()
							.getRequestAttribute("ALL_ROLES_OF_CURRENT_USER");
					if (roles == null) {
						roles = userManagerModule.getAllRolesOfUser(currentUser
								.getId());
						CatalogTreeModule
								.getInstance()
								.getStateModule()
								.setRequestAttribute("ALL_ROLES_OF_CURRENT_USER",
										roles);
					}

					for (IRole role : roles) {
						if (role.getId().equals(assignee.getId())) {
							return true;
						}
					}
					break;
				case GROUP:
					if (perm.isGroupDescend()) {
						List<? extends IDepartment> groups = null;
						groups = (List) CatalogTreeModule
								.getInstance()
								.getStateModule()
								.getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
						if (groups == null) {
							groups = userManagerModule
									.getAllDepartmentsOfUser(currentUser.getId());
							CatalogTreeModule
									.getInstance()
									.getStateModule()
									.setRequestAttribute(
											"ALL_DEPARTMENTS_OF_CURRENT_USER",
											groups);
						}

						for (IDepartment group : groups) {
							for (IDepartment parentGroup = group; parentGroup != null; parentGroup = userManagerModule
									.getParentDepartment(parentGroup.getId())) {
								if (parentGroup.getId().equals(assignee.getId())) {
									return true;
								}
							}
						}
					} else {
						List<? extends IDepartment> groups = null;
						groups = (List) CatalogTreeModule
								.getInstance()
								.getStateModule()
								.getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
						if (groups == null) {
							groups = userManagerModule
									.getAllDepartmentsOfUser(currentUser.getId());
							CatalogTreeModule
									.getInstance()
									.getStateModule()
									.setRequestAttribute(
											"ALL_DEPARTMENTS_OF_CURRENT_USER",
											groups);
						}

						for (IDepartment group : groups) {
							if (group.getId().equals(assignee.getId())) {
								return true;
							}
						}
					}
					break;
				case USER:
					if (currentUser.getId().equals(assignee.getId())) {
						return true;
					}
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the cached permission for id, or parses the XML. Null or empty text returns null
	 * without touching the cache.
	 */
	public ResourcePermission parserPermissions(String id, String permission) {
		if ((permission == null) || (permission.length() == 0)) {
			return null;
		}
		// On a cache hit the passed text is ignored, so changed XML needs
		// clearAssignedPermissionsCache or updateAssignedPermissionsCache first.
		ResourcePermission result = assignedPermissionCache
				.get(id);
		if (result != null) {
			return result;
		}
		return parserPermissionsNoCache(id, permission);
	}

	/**
	 * Always parses and then overwrites any cached entry for id.
	 */
	public ResourcePermission parserPermissionsNoCache(String id, String permission) {
		if ((permission == null) || (permission.length() == 0)) {
			return null;
		}
		ResourcePermission result = null;
		Document doc = XmlUtility.parse(permission);
		// The permission is built from the document's root element.
		result = new ResourcePermission(doc.getDocumentElement());

		assignedPermissionCache.put(id, result);
		return result;
	}

	/**
	 * Replaces the cached permission for id, for example after it has been edited.
	 */
	public void updateAssignedPermissionsCache(String id,
			ResourcePermission perm) {
		assignedPermissionCache.put(id, perm);
	}

	/**
	 * Returns XML for a new permission with the current user as assignee and inheritance turned
	 * on.
	 */
	public String createOwnerPermissionXml() {
		ResourcePermission perm = new ResourcePermission();
		perm.setAssignee(CatalogTreeModule.getInstance().getStateModule()
				.getCurrentUser());
		perm.setInherited(true);
		return perm.toXml();
	}

	/**
	 * Drops id so the next parserPermissions call parses again.
	 */
	public void clearAssignedPermissionsCache(String id) {
		assignedPermissionCache.remove(id);
	}

	/**
	 * Gets the shared named cache from the cache builder. This must run before any method that
	 * uses assignedPermissionCache.
	 */
	public void resetCache() {
		assignedPermissionCache = CacheBuilderFactory.createCacheBuilder()
				.getCache("ASSIGNED_PERMISSION_CACHE");
	}

	/**
	 * Returns the purview type names the current user may grant on element id. Admins and owners
	 * get every type available for the element type. Others get types derived from GRANT items
	 * that match them.
	 */
	public Collection<String> getCurrentUserGrantablePurviewTypes(String id) {
		if (CatalogTreeModule.getInstance().getUserManagerModule()
				.isCurrentUserAdmin()) {
			List<String> ret = PurviewTypeComparator.getInstance()
					.getAvailablePurviewTypes(
							CatalogTreeModule.getInstance()
									.getCatalogElementById(id).getType());
			// Element types with no list of their own fall back to the DEFAULT list.
			if (ret == null) {
				ret = PurviewTypeComparator.getInstance().getAvailablePurviewTypes("DEFAULT");
			}
			return ret;
		}
		ResourcePermission perm = CatalogTreeModule.getInstance()
				.getCatalogElementById(id).getPermission();

		// 权限所有者走默认权限
		if (matchCurrentUser(perm.getOwner(), false)) {
			List<String> ret = PurviewTypeComparator.getInstance()
					.getAvailablePurviewTypes(
							CatalogTreeModule.getInstance()
									.getCatalogElementById(id).getType());
			if (ret == null) {
				ret = PurviewTypeComparator.getInstance().getAvailablePurviewTypes("DEFAULT");
			}
			return ret;
		}

		List<ResourcePermissionItem> items = perm.getPermissionItems();
		Set<String> ret = new HashSet<String>();
		// The DEFAULT order lists are used for expansion whatever the element type.
		List<List<String>> orders = PurviewTypeComparator.getInstance()
				.getPurviewTypeOrdersList("DEFAULT");
		if (items != null)
		for (ResourcePermissionItem item : items) {

			// Only a GRANT item that matches the user lets that user grant anything.
			if (item.getPurviewType() == PurviewType.GRANT
					&& matchCurrentUser(item)) {
				for (ResourcePermissionItem item2 : items) {
					if (ret.contains(item2.getPurviewType().getName()))
						continue;
					// A grant item without an assignee only passes on the types of other items
					// without an assignee. Otherwise only items that match the current user count.
					if ((item.getAssignee() == null) ? item2.getAssignee() != null
							: !matchCurrentUser(item2))
						continue;
					ret.add(item2.getPurviewType().getName());
					// Every type placed before this one in an order list is added too. For
					// example, if an order list is [a, b, c] and the item's type is c, then a and
					// b are added as well.
					for (List<String> order : orders)
						// 在每一组中操作
						{
						int index = order.indexOf(item2.getPurviewType()
								.getName());
						if (index < 0)
							continue;
						for (int i = 0; i < index; i++)
							ret.add(order.get(i));
					}
				}
			}
		}
		// The result is a set here but a list on the admin and owner paths.
		return ret;
	}

	/**
	 * Matches the item's assignee, using the item's group-descend flag.
	 */
	private boolean matchCurrentUser(ResourcePermissionItem item) {
		return matchCurrentUser(item.getAssignee(), item.isGroupDescend());
	}

	private boolean matchCurrentUser(IAssignee assignee, boolean groupDescend) {
		// A null assignee matches everyone.
		if (assignee == null)
			return true;
		IUserManagerModule userManagerModule = CatalogTreeModule.getInstance()
				.getUserManagerModule();
		IUser currentUser = CatalogTreeModule.getInstance().getStateModule()
				.getCurrentUser();
		switch (assignee.getType()) {
		case ROLE:
			List<? extends IRole> roles = null;
			roles = (List) CatalogTreeModule.getInstance().getStateModule()
					.getRequestAttribute("ALL_ROLES_OF_CURRENT_USER");
			if (roles == null) {
				roles = userManagerModule.getAllRolesOfUser(currentUser.getId());
				CatalogTreeModule.getInstance().getStateModule()
						.setRequestAttribute("ALL_ROLES_OF_CURRENT_USER", roles);
			}

			for (IRole role : roles) {
				if (role.getId().equals(assignee.getId())) {
					return true;
				}
			}
			break;
		case GROUP:
			// With descend on, a user matches when any of their departments or its ancestors
			// equals the assignee.
			if (groupDescend) {
				List<? extends IDepartment> groups = null;
				groups = (List) CatalogTreeModule
						.getInstance()
						.getStateModule()
						.getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
				if (groups == null) {
					groups = userManagerModule
							.getAllDepartmentsOfUser(currentUser.getId());
					CatalogTreeModule
							.getInstance()
							.getStateModule()
							.setRequestAttribute(
									"ALL_DEPARTMENTS_OF_CURRENT_USER", groups);
				}

				for (IDepartment group : groups) {
					for (IDepartment parentGroup = group; parentGroup != null; parentGroup = userManagerModule
							.getParentDepartment(parentGroup.getId())) {
						if (parentGroup.getId().equals(assignee.getId())) {
							return true;
						}
					}
				}
			} else {
				List<? extends IDepartment> groups = null;
				groups = (List) CatalogTreeModule
						.getInstance()
						.getStateModule()
						.getRequestAttribute("ALL_DEPARTMENTS_OF_CURRENT_USER");
				if (groups == null) {
					groups = userManagerModule
							.getAllDepartmentsOfUser(currentUser.getId());
					CatalogTreeModule
							.getInstance()
							.getStateModule()
							.setRequestAttribute(
									"ALL_DEPARTMENTS_OF_CURRENT_USER", groups);
				}

				for (IDepartment group : groups) {
					if (group.getId().equals(assignee.getId())) {
						return true;
					}
				}
			}
			break;
		case USER:
			if (currentUser.getId().equals(assignee.getId())) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Checks an edited item list from a non-admin against what they may grant. Admins get newItems
	 * back unchecked.
	 */
	public List<ResourcePermissionItem> mergeNotGrantable(String id,
			ResourcePermission perm, List<ResourcePermissionItem> newItems) {
		if (CatalogTreeModule.getInstance().getUserManagerModule()
				.isCurrentUserAdmin()) {
			return newItems;
		}
		// Any new item with a type outside the grantable set aborts with NO_PERMISSION, and the
		// detail names that type.
		Collection<String> grantableTypes = getCurrentUserGrantablePurviewTypes(id);
		for (ResourcePermissionItem newItem : newItems) {
			if (!grantableTypes.contains(newItem.getPurviewType().getName())) {
				throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION)
						.setDetail(newItem.getPurviewType().getName());
			}
		}
		// Existing items are matched to new ones by assignee (both null or equal) and by type.
		for (ResourcePermissionItem item : perm.getPermissionItems()) {
			boolean found = false;
			for (ResourcePermissionItem newItem : newItems) {
				if ((((item.getAssignee() == null)
						&& (newItem.getAssignee() == null)) || ((item
						.getAssignee() != null) && (item.getAssignee()
						.equals(newItem.getAssignee()))))
						&& (item.getPurviewType() == newItem.getPurviewType())) {
					found = true;
					break;
				}
			}
			if ((!found)
					&& (!grantableTypes.contains(item.getPurviewType().getName()))) {
				// An existing item the user cannot grant is put back, so a non-admin cannot remove
				// it by leaving it out. For example, a missing WRITE item is re-added when WRITE
				// is not grantable.
				newItems.add(item);
			}
		}
		// newItems is changed in place and returned.
		return newItems;
	}
}
