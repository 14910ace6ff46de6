/*
 * A user, role or group that permissions and ownership refer to.
 */
package quararix.catalogtree;

public interface IAssignee {
	String getId();

	String getName();

	String getAlias();

	AssigneeType getType();
}
