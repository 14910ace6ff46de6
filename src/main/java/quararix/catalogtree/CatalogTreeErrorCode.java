/*
 * Lists the catalog tree failure codes. toString returns the message that MessageHelper looks up
 * for this class under the constant's name, so the displayed text comes from the helper and not
 * from the name itself.
 */
package quararix.catalogtree;

import quararix.util.MessageHelper;

public enum CatalogTreeErrorCode {
	CATALOG_CANNOT_DELETE_WHEN_AUDITING,
	CATALOG_DATASOURCE_NOT_EXIST,
	CATALOG_DUPLICATE_FOLDER,
	CATALOG_DUPLICATE_FOLDER_NO_PERMISSION,
	CATALOG_ELEMENT_NOT_FOUND,
	CATALOG_MOVE_ELEMENT_TO_CHILD,
	CATALOG_MOVE_ELEMENT_TYPE_ERROR,
	CATALOG_PROC_NOT_EXIST,
	CATALOG_SEARCH_NAME_EMPTY,
	CATALOG_SECURITY_GROUP_DELETED,
	CATALOG_SECURITY_ROLE_DELETED,
	CATALOG_SECURITY_USER_DELETED,
	NO_PERMISSION,
	AUTH_INIT_FAIL,
	MIGRATE_STATUS_NULL,
	RESTORE_IS_RUNNING,
	CATALOG_DUPLICATE_TYPE_ERROR,
	CATALOG_TREE_LISTENER_INIT_FAIL,
	;

	/**
	 * Shared by all constants and created once, when the enum class is initialized.
	 */
	private static final MessageHelper helper = MessageHelper.getInstance(CatalogTreeErrorCode.class);

	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
