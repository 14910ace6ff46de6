/*
 * Import steps over an import file: parse lists its resources as items, from a parsed document or
 * from a stream with data source settings, resolveDatasource lists the data sources they use, and
 * importResources creates them.
 */
package quararix.catalogtree.migrate;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ExportDatasourceItem;
import quararix.catalogtree.ImportResourceItem;

public interface IImportResources {
	List<ImportResourceItem> parse(Document doc, boolean removeExtended);

	List<ImportResourceItem> parse(InputStream is, String datasourceConfig, boolean removeExtended);

	void importResources(InputStream is, Map<String, String> pathMap, Map<String, String> aliasMap, String datasourceConfig);

	void importByType(String type, Object[] params);

	CatalogElement mkdirs(ImportResourceItem item);

	List<ExportDatasourceItem> resolveDatasource(InputStream is);
}
