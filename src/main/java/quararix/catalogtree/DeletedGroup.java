/*
 * Represents a group known only by its id: name, alias and description return the fixed text
 * "Deleted Group", while attribute, department code, parent and subgroup lookups return null, and
 * isDepartment is false.
 */
package quararix.catalogtree;

import java.util.List;

import quararix.user.IGroup;

public class DeletedGroup implements IGroup {
	private String id;

	public DeletedGroup(String id) {
		this.id = id;
	}

	public String getAlias() {
		return "Deleted Group";
	}

	public Object getAttribute(String attributeName) {
		return null;
	}

	public String getDepartmentCode() {
		return null;
	}

	public String getDesc() {
		return "Deleted Group";
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return "Deleted Group";
	}

	public IGroup getParentGroup() {
		return null;
	}

	public List<? extends IGroup> getSubGroups() {
		return null;
	}

	public boolean isDepartment() {
		return false;
	}
}
