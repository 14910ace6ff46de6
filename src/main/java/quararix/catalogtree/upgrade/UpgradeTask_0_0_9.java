/*
 * Sets the c_perm XML of the t_restree row whose c_resid is OPTIONS, so that ADMINS get a
 * non-inherited WRITE permission over folders and files. If no such row exists, the update changes
 * nothing and still returns true. A SQLException is logged and returns false, and the statement is
 * always closed.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_9 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_9.class);
	
	public boolean doUpgrade(Connection conn,DBType type) {
		PreparedStatement prep = null;
		//修正t_restree中c_resid为OPTIONS的行的c_perm。
		try {
			prep = conn.prepareStatement("update t_restree set c_perm=? where c_resid=?");
			// Replaces the READ grant that UpgradeTask_New writes for OPTIONS.
			prep.setString(1, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"WRITE\" descend=\"FOLDER_FILE\"/></Permissions>");
			prep.setString(2, "OPTIONS");
			prep.executeUpdate();
		} catch (SQLException e) {
			logger.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + this.getNewVersion() + " fail.", e);
			return false;
		} finally { 
			closeDBObject(null,prep);
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.10";
	}
}
