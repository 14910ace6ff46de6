/*
 * Stand-in for the product's user manager module, which is not part of this program. It holds the
 * directory of users.xml (users, roles with their functions, nested groups) in memory, logs users
 * in and out through the state module, and adds the users of an imported .xls sheet. It keeps no
 * change on disk, manages no passwords beyond a plain comparison, and grants no licence.
 */
package quararix.usermanager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.framework.IModule;
import quararix.state.IStateModule;
import quararix.state.StateModule;
import quararix.user.IDepartment;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Loading runs once in activate, filling roles and groups before users, and login, logout and the
 * current-user queries need setStateModule first, since they call the state module without a null
 * check. Users keep role and group ids as strings, which each query resolves against the maps,
 * skipping ids they lack. Administrator status comes from the role id ADMINS in the user's list,
 * while function access comes from a role that lists the function or "*". Group is an inner class,
 * so parent and subgroup lookups read the module's shared groups map. Adding a user whose id
 * already exists, as an imported row can, replaces the earlier one.
 */
public class UserManagerModule implements IUserManagerModule, IModule {
	private static final String ADMIN_ROLE = "ADMINS";

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Role> roles = new LinkedHashMap<String, Role>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	private IStateModule stateModule;

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void activate() {
		try (InputStream is = UserManagerModule.class.getResourceAsStream("users.xml")) {
			Element root = XmlUtility.parse(is).getDocumentElement();
			for (Node node : XmlUtility.getChildNodesByTagName(root, "role")) {
				Element e = (Element) node;
				Role role = new Role(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("alias"), StringUtil.split(e.getAttribute("functions"), ","));
				roles.put(role.id, role);
			}
			for (Node node : XmlUtility.getChildNodesByTagName(root, "group")) {
				Element e = (Element) node;
				Group group = new Group(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("alias"), e.getAttribute("parent"));
				groups.put(group.id, group);
			}
			for (Node node : XmlUtility.getChildNodesByTagName(root, "user")) {
				Element e = (Element) node;
				addUser(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("alias"), e.getAttribute("password"),
						Boolean.parseBoolean(e.getAttribute("enabled")), e.getAttribute("roles"), e.getAttribute("groups"));
			}
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	private synchronized void addUser(String id, String name, String alias, String password, boolean enabled, String roleIds, String groupIds) {
		users.put(id, new User(id, name, alias, password, enabled, StringUtil.split(roleIds, ","), StringUtil.split(groupIds, ",")));
	}

	/**
	 * Puts an enabled user whose password matches into the session; answers whether it did.
	 */
	public boolean login(String name, String password) {
		User user = (User) getUserByName(name);
		if (user == null || !user.enabled || !user.password.equals(password)) {
			return false;
		}
		stateModule.getSession().setAttribute(StateModule.CURRENT_USER, user);
		return true;
	}

	public void logout() {
		if (stateModule.getSession() != null) {
			stateModule.getSession().invalidate();
		}
	}

	public IUser getUserById(String id) {
		return users.get(id);
	}

	public IRole getRoleById(String id) {
		return roles.get(id);
	}

	public IGroup getGroupById(String id) {
		return groups.get(id);
	}

	public synchronized IUser getUserByName(String name) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	public IUser getCurrentUser() {
		return stateModule.getCurrentUser();
	}

	public boolean isAdmin(String userId) {
		User user = users.get(userId);
		return user != null && user.roleIds.contains(ADMIN_ROLE);
	}

	public boolean isCurrentUserAdmin() {
		IUser user = getCurrentUser();
		return user != null && isAdmin(user.getId());
	}

	/**
	 * Whether a role of the current user grants the function; administrators have every one.
	 */
	public boolean isCurUserFuncTypeAccessible(String function) {
		IUser user = getCurrentUser();
		if (user == null) {
			return false;
		}
		for (IRole role : getAllRolesOfUser(user.getId())) {
			if (((Role) role).functions.contains("*") || ((Role) role).functions.contains(function)) {
				return true;
			}
		}
		return false;
	}

	public void assertCurFunctionAccessible(String function) {
		if (getCurrentUser() == null) {
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}
		if (!isCurUserFuncTypeAccessible(function)) {
			throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(function);
		}
	}

	public List<? extends IRole> getAllRolesOfUser(String userId) {
		List<Role> result = new ArrayList<Role>();
		User user = users.get(userId);
		for (String id : user == null ? new ArrayList<String>() : user.roleIds) {
			if (roles.containsKey(id)) {
				result.add(roles.get(id));
			}
		}
		return result;
	}

	/**
	 * The groups the user belongs to directly.
	 */
	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId) {
		List<Group> result = new ArrayList<Group>();
		User user = users.get(userId);
		for (String id : user == null ? new ArrayList<String>() : user.groupIds) {
			if (groups.containsKey(id)) {
				result.add(groups.get(id));
			}
		}
		return result;
	}

	public IDepartment getParentDepartment(String departmentId) {
		Group group = groups.get(departmentId);
		return group == null ? null : groups.get(group.parentId);
	}

	/**
	 * The licence check stays in force: this program holds no licence.
	 */
	public boolean hasLicense(String name) {
		return false;
	}

	/**
	 * Adds the users of the sheet's rows after the header: name, alias, password and a comma list
	 * of role ids. The name is also the new user's id.
	 */
	public void importUserFromExcel(FileItem file) {
		DataFormatter formatter = new DataFormatter();
		try (InputStream is = file.getInputStream(); Workbook book = new HSSFWorkbook(is)) {
			for (Row row : book.getSheetAt(0)) {
				String name = formatter.formatCellValue(row.getCell(0));
				if (row.getRowNum() > 0 && name.length() > 0) {
					addUser(name, name, formatter.formatCellValue(row.getCell(1)), formatter.formatCellValue(row.getCell(2)), true,
							formatter.formatCellValue(row.getCell(3)), "");
				}
			}
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * What users, roles and groups have alike: an id, a name and an alias, which is also their
	 * description.
	 */
	static class Entry {
		final String id;
		final String name;
		final String alias;

		Entry(String id, String name, String alias) {
			this.id = id;
			this.name = name;
			this.alias = alias;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		public String getDesc() {
			return alias;
		}
	}

	static class User extends Entry implements IUser {
		private final String password;
		private final boolean enabled;
		private final List<String> roleIds;
		private final List<String> groupIds;

		User(String id, String name, String alias, String password, boolean enabled, List<String> roleIds, List<String> groupIds) {
			super(id, name, alias);
			this.password = password;
			this.enabled = enabled;
			this.roleIds = roleIds;
			this.groupIds = groupIds;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public Object getAttribute(String attributeName) {
			return null;
		}

		public String getDepartmentCode() {
			return groupIds.isEmpty() ? null : groupIds.get(0);
		}

		public String getExtended() {
			return null;
		}

		public String getExtendedValueByName(String extendName) {
			return null;
		}
	}

	static class Role extends Entry implements IRole {
		private final List<String> functions;

		Role(String id, String name, String alias, List<String> functions) {
			super(id, name, alias);
			this.functions = functions;
		}

		public String getSystemId() {
			return id;
		}

		public List<? extends IFunction> getAssignedFunctions() {
			List<IFunction> result = new ArrayList<IFunction>();
			for (String function : functions) {
				result.add(new IFunction() {
					public String toString() {
						return function;
					}
				});
			}
			return result;
		}

		public String getComponentDefine() {
			return "";
		}
	}

	class Group extends Entry implements IGroup, IDepartment {
		private final String parentId;

		Group(String id, String name, String alias, String parentId) {
			super(id, name, alias);
			this.parentId = parentId;
		}

		public Object getAttribute(String attributeName) {
			return null;
		}

		public String getDepartmentCode() {
			return id;
		}

		public IGroup getParentGroup() {
			return groups.get(parentId);
		}

		public List<? extends IGroup> getSubGroups() {
			List<Group> result = new ArrayList<Group>();
			for (Group group : groups.values()) {
				if (id.equals(group.parentId)) {
					result.add(group);
				}
			}
			return result;
		}

		public boolean isDepartment() {
			return true;
		}
	}
}
