package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source that the resources of an import file use, with the schemas they name.
 */
public class ExportDatasourceItem {
	private String dsId;
	private List<String> schemas;

	public ExportDatasourceItem() {
		this(null, null);
	}

	public ExportDatasourceItem(String dsId, List<String> schemas) {
		this.dsId = dsId;
		this.schemas = schemas == null ? new ArrayList<String>() : schemas;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public List<String> getSchemas() {
		return schemas;
	}
}
