/*
 * A role, with its system id and the functions assigned to it.
 */
package quararix.user;

import java.util.List;

public interface IRole {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getSystemId();

	List<? extends IFunction> getAssignedFunctions();

	String getComponentDefine();
}
