/*
 * Adds setters for name, alias and description to the read-only IResource view.
 */
package quararix.repository;

public interface IEditableResource extends IResource {
	void setName(String name);

	void setAlias(String alias);

	void setDesc(String desc);
}
