/*
 * Kinds of assignee that permission items and owners refer to.
 */
package quararix.catalogtree;

public enum AssigneeType {
	USER,
	ROLE,
	GROUP,
}
