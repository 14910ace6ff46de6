/*
 * Stand-in for the product's metadata search index, which is not part of this program. It keeps
 * the set of indexed resource ids in memory (additions between beginAddCache and endAddCache are
 * applied together) and rebuilds it from t_restree; it indexes no text and answers no search.
 */
package quararix.metadata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.index.IndexStatus;
import quararix.util.CommonErrorCode;
import quararix.util.DbUtil;

public class MetadataModule implements IMetadataModule {
	private final Set<String> ids = new HashSet<String>();
	private Set<String> pending;
	private boolean rebuilding;
	private String indexDirectory = "data/index";

	public void setIndexDirectory(String indexDirectory) {
		this.indexDirectory = indexDirectory;
	}

	public String getIndexDirectory() {
		return indexDirectory;
	}

	public synchronized void addDocument(String id) {
		(pending != null ? pending : ids).add(id);
	}

	public synchronized void addDocuments(Set<String> documents) {
		(pending != null ? pending : ids).addAll(documents);
	}

	public synchronized void deleteDocument(String id) {
		ids.remove(id);
	}

	public synchronized void deleteDocumentsWithType(Map<String, String> documents) {
		ids.removeAll(documents.keySet());
	}

	public synchronized void beginAddCache() {
		pending = new HashSet<String>();
	}

	public synchronized void endAddCache() {
		if (pending != null) {
			ids.addAll(pending);
			pending = null;
		}
	}

	public synchronized IndexStatus getIndexStatus() {
		return rebuilding ? IndexStatus.REBUILDING : ids.isEmpty() ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
	}

	/**
	 * Indexes again every resource of t_restree.
	 */
	public void cleanAndRebuildAllIndex() {
		Set<String> all = new HashSet<String>();
		synchronized (this) {
			rebuilding = true;
		}
		Connection conn = null;
		Statement stat = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getRepoConnection();
			stat = conn.createStatement();
			rs = stat.executeQuery("select c_resid from t_restree");
			while (rs.next()) {
				all.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			DbUtil.closeDBObject(rs, stat, conn);
			synchronized (this) {
				ids.clear();
				ids.addAll(all);
				rebuilding = false;
			}
		}
	}
}
