package quararix.catalogtree;

import java.util.Map;

/**
 * Creates the resources of an import that it accepts; importByType serves the imports of other
 * files, such as spreadsheets, by type name.
 */
public interface Importer {
	boolean accept(ImportResourceItem item);

	void importResource(ImportResourceItem item, CatalogElement parent);

	/**
	 * Element names that extend a resource type, mapped to that type.
	 */
	Map<String, String> getExtendTypeMap();

	void beginImport();

	void endImport();

	void importByType(String type, Object[] params);
}
