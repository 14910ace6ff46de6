/*
 * Wraps a user, role or group as a permission assignee, copying its id, name and alias once at
 * construction and recording which of the three kinds it came from. Equality and hash code use
 * only the kind and the id, so a user and a role that share an id stay distinct.
 */
package quararix.catalogtree;

import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.StringUtil;

public class Assignee implements IAssignee {
	private String id;
	private String name;
	private String alias;
	private AssigneeType type;

	public Assignee(IUser u) {
		this.id = u.getId();
		this.name = u.getName();
		this.alias = u.getAlias();
		this.type = AssigneeType.USER;
	}

	public Assignee(IRole r) {
		this.id = r.getId();
		this.name = r.getName();
		this.alias = r.getAlias();
		this.type = AssigneeType.ROLE;
	}

	public Assignee(IGroup g) {
		this.id = g.getId();
		this.name = g.getName();
		this.alias = g.getAlias();
		this.type = AssigneeType.GROUP;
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

	public AssigneeType getType() {
		return type;
	}

	public boolean equals(Object obj) {
		if (obj instanceof Assignee) {
			Assignee assignee = (Assignee) obj;
			return assignee.getType() == this.getType()
					&& StringUtil.equals(assignee.getId(), this.getId());
		}
		return false;
	}

	public int hashCode() {
		// A null id adds 0, so such assignees hash by kind alone.
		return this.getType().hashCode() * 31 + (this.getId() == null ? 0 : this.getId().hashCode());
	}
}
