/*
 * Represents a disabled user known only by its id: name, alias and description are "Deleted User",
 * and the attribute, department code and both extended-data lookups return null.
 */
package quararix.catalogtree;

import quararix.user.IUser;

public class DeletedUser implements IUser {
	private String id;

	public DeletedUser(String id) {
		this.id = id;
	}

	public String getAlias() {
		return "Deleted User";
	}

	public Object getAttribute(String attributeName) {
		return null;
	}

	public String getDepartmentCode() {
		return null;
	}

	public String getDesc() {
		return "Deleted User";
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return "Deleted User";
	}

	public boolean isEnabled() {
		return false;
	}

	public String getExtended() {
		return null;
	}

	public String getExtendedValueByName(String extendName) {
		return null;
	}
}
