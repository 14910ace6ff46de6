package quararix.catalogtree;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.XmlUtility;

/**
 * The tree's own part of resource export and import. A folder is exported with its sub-folders,
 * each as one element named after its type, and imported through importFolder. importByType
 * reads the function and index spreadsheets that the repository exports.
 */
public class CatalogTreeMigrator implements Exporter, Importer {

	public boolean accept(ICatalogElement element) {
		return CatalogTreeModule.getInstance().folderType.contains(element.getType());
	}

	/**
	 * Parents come before their children, so that an import creates them in order. path and path2
	 * are the names and the aliases of the ancestors, each followed by '/'.
	 */
	public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		CatalogElement folder = (CatalogElement) element;
		String path = "";
		String path2 = "";
		for (CatalogElement parent = tree.getParentCatalogElement(folder.getId()); parent != null; parent = tree.getParentCatalogElement(parent.getId())) {
			path = parent.getName() + "/" + path;
			path2 = parent.getAlias() + "/" + path2;
		}
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", folder.getId());
		XmlUtility.addAttribute(attrs, "name", folder.getName());
		XmlUtility.addAttribute(attrs, "alias", folder.getAlias());
		XmlUtility.addAttribute(attrs, "path", path);
		XmlUtility.addAttribute(attrs, "path2", path2);
		XmlUtility.addAttribute(attrs, "desc", folder.getDesc());
		XmlUtility.addAttribute(attrs, "type", folder.getType());
		XmlUtility.addAttribute(attrs, "order", String.valueOf(folder.getOrder()));
		XmlUtility.addAttribute(attrs, "extended", folder.getExtended());
		XmlUtility.addAttribute(attrs, "customImage", folder.getCustomImage());
		handler.startElement("", "", folder.getType(), attrs);
		handler.endElement("", "", folder.getType());
		for (CatalogElement child : tree.getChildElements(folder.getId())) {
			if (accept(child)) {
				export(child, handler);
			}
		}
	}

	public boolean accept(ImportResourceItem item) {
		return CatalogTreeModule.getInstance().folderType.contains(item.getType());
	}

	public void importResource(ImportResourceItem item, CatalogElement parent) {
		CatalogTreeModule.getInstance().importFolder(item, parent);
	}

	public Map<String, String> getExtendTypeMap() {
		return Collections.emptyMap();
	}

	public void beginImport() {
	}

	public void endImport() {
	}

	/**
	 * importFunction: the rows of a db_functions.xls create or update FUNCTION elements (alias,
	 * description and category). replaceIndex: the repository creates the indexes of a manual.xls
	 * that it lacks.
	 */
	public void importByType(String type, Object[] params) {
		try (InputStream is = ((FileItem) params[0]).getInputStream()) {
			if ("importFunction".equals(type)) {
				importFunctions(is);
			} else if ("replaceIndex".equals(type)) {
				CatalogTreeModule.getInstance().getDaoModule().importManualIndex(is);
			}
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	private void importFunctions(InputStream is) throws IOException {
		CatalogTreeModule tree = CatalogTreeModule.getInstance();
		DataFormatter formatter = new DataFormatter();
		try (Workbook book = new HSSFWorkbook(is)) {
			for (Row row : book.getSheetAt(0)) {
				String id = formatter.formatCellValue(row.getCell(0));
				if (row.getRowNum() == 0 || id.length() == 0) {
					continue;
				}
				String alias = formatter.formatCellValue(row.getCell(2));
				String desc = formatter.formatCellValue(row.getCell(3));
				String category = formatter.formatCellValue(row.getCell(4));
				ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id);
				if (node == null) {
					tree.createCatalogElement(category, id, formatter.formatCellValue(row.getCell(1)), alias, desc, 10000, "FUNCTION");
				} else {
					JSONObject json = new JSONObject();
					json.put("alias", alias);
					json.put("desc", desc);
					tree.updateCatalogNode(id, json.toString(), null);
					if (node.getParentNode() == null || !node.getParentNode().getId().equals(category)) {
						tree.changeParentElement(id, category);
					}
				}
			}
		}
	}
}
