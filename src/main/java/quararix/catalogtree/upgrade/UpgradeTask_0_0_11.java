/*
 * Creates the index c_restree_pid on t_restree.c_pid and reports version 0.0.12.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_11 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_11.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			// Any SQLException here, such as one raised when the index already exists, is
			// swallowed, so this task always returns true.
			stat.executeUpdate("CREATE INDEX c_restree_pid ON t_restree(c_pid)");
		} catch (SQLException e) {
		} finally {
			// Errors while closing are ignored as well.
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
				}
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.12";
	}
}
