package quararix.catalogtree;

/**
 * Which descendants inherit a permission item: none, folders and files, files only or folders
 * only.
 */
public enum PermissionApplyToScope {
	NONE,
	FOLDER_FILE,
	FILE_ONLY,
	FOLDER_ONLY,
}
