/*
 * A stored resource seen read-only: its id, name, alias and description.
 */
package quararix.repository;

public interface IResource {
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
