/*
 * A user account: identity, enabled flag, attributes, department code and extended values looked
 * up by name.
 */
package quararix.user;

public interface IUser {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	boolean isEnabled();

	Object getAttribute(String attributeName);

	String getDepartmentCode();

	String getExtended();

	String getExtendedValueByName(String extendName);
}
