/*
 * Looks up users, roles and groups by id or name. It answers admin and function access questions
 * for a given user or the current one, and lists a user's roles and departments. It also checks
 * licences, imports users from an uploaded Excel file and logs out.
 */
package quararix.usermanager;

import java.util.List;

import org.apache.commons.fileupload.FileItem;

import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;

/**
 * Users, roles and groups (departments), the functions roles grant, and the licence check.
 */
public interface IUserManagerModule {
	IUser getUserById(String id);

	IRole getRoleById(String id);

	IGroup getGroupById(String id);

	IUser getUserByName(String name);

	IUser getCurrentUser();

	boolean isAdmin(String userId);

	boolean isCurrentUserAdmin();

	boolean isCurUserFuncTypeAccessible(String function);

	void assertCurFunctionAccessible(String function);

	List<? extends IRole> getAllRolesOfUser(String userId);

	List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	IDepartment getParentDepartment(String departmentId);

	boolean hasLicense(String name);

	void importUserFromExcel(FileItem file);

	void logout();
}
