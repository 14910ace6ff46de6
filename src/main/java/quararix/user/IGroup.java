/*
 * A user group in a tree: a parent, subgroups, attributes and a flag marking a department.
 */
package quararix.user;

import java.util.List;

public interface IGroup {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	Object getAttribute(String attributeName);

	String getDepartmentCode();

	IGroup getParentGroup();

	List<? extends IGroup> getSubGroups();

	boolean isDepartment();
}
