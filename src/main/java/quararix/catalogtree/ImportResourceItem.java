/*
 * One resource read from an import file, with where it will go and what the import found out about
 * it. path and path2 are the ancestor names and aliases in the form CatalogTreeMigrator.export
 * writes them, topmost ancestor first with a '/' after each, so a folder inside A inside R has
 * path "R/A/".
 */
package quararix.catalogtree;

import org.w3c.dom.Element;

import quararix.util.JSONFields;

/**
 * One resource of an import file: its element and where it goes. The remark tells of a conflict
 * with what the repository holds; exists says the resource is there already.
 */
@JSONFields(fields = { "id", "type", "path", "path2", "name", "alias", "customImage", "remark", "datasource", "exists" })
public class ImportResourceItem {
	// Kept for the importer to read the resource's data; it is not among the JSONFields names.
	private Element element;
	private String id;
	private String type;
	private String path;
	private String path2;
	private String name;
	private String alias;
	private String customImage;
	private String remark;
	private String datasource;
	private boolean exists;

	// remark, datasource and exists are not set here; they stay null or false until their setters
	// run.
	public ImportResourceItem(Element element, String id, String type, String path, String path2, String name, String alias, String customImage) {
		this.element = element;
		this.id = id;
		this.type = type;
		this.path = path;
		this.path2 = path2;
		this.name = name;
		this.alias = alias;
		this.customImage = customImage;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath2() {
		return path2;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCustomImage() {
		return customImage;
	}

	public void setCustomImage(String customImage) {
		this.customImage = customImage;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}
}
