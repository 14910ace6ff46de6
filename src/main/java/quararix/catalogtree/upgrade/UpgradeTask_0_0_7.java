/*
 * Overwrites the permission XML of the DATAFORMATS node with an inherited root for the ADMINS role
 * and reports version 0.0.8. The value is bound with the inherited nullSafeSet for the database
 * type.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_7 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_7.class);

    
    public boolean doUpgrade(Connection conn,DBType type) {
    	String nodeId = "DATAFORMATS";
    	String sql = "update t_restree set c_perm=? where c_resid=?";
    	PreparedStatement prep = null;
    	try {
    		prep = conn.prepareStatement(sql);
			// The whole column value is replaced, so any entries the node held before are dropped.
			nullSafeSet(type, prep, "<Permissions inherited=\"true\" role=\"ADMINS\" />", 1);
			prep.setString(2, nodeId);
			prep.executeUpdate();
		} catch (SQLException e) {
			// A failure logs the package name and target version, for example "... to 0.0.8
			// fail.", and returns false.
			logger.error("Upgrade module '"+ this.getClass().getPackage().getName() + "' to "+getNewVersion()+" fail.", e);
			return false;
		} finally {
			try {
				// Errors while closing are ignored, so they cannot turn a successful update into a
				// failure.
				if(prep!=null) prep.close();
			} catch (Exception ignore) {
			}
		}
        return true;
    }

    public String getNewVersion() {
        return "0.0.8";
    }
}
