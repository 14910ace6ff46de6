/*
 * Deletes SELF_TREENODE rows whose c_resid starts with SELF_ and whose parent is a row named
 * FOUND, then reports version 0.0.11. The parent ids come through a derived table aliased a.
 * Errors are logged and make the task return false.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_10 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_10.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			prep = conn
					.prepareStatement("delete from t_restree where c_restype = 'SELF_TREENODE' and c_pid in ( "
							+ "select a.c_resid from "
							+ "(select c_resid from t_restree where c_resname = 'FOUND') a "
							+ ") "
							+ "and c_resid like 'SELF_%'");
			prep.executeUpdate();
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} finally {
			// Closing in finally releases the statement whether or not the delete succeeds; null
			// is passed for the result set because none is opened.
			closeDBObject(null, prep);
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.11";
	}
}
