package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Adds the c_extended column, the long text that ResourceTreeNode maps, to t_restree only when it
 * is absent, so running this again leaves the schema unchanged.
 */
public class UpgradeTask_0_0_12 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_12.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			if (!UpgradeHelper.isFieldExists(conn, "t_restree", "c_extended")) {
				stat = conn.createStatement();
				stat.executeUpdate(UpgradeHelper.getAddColumnSQL(type, "t_restree", "c_extended", ValueType.ASCII, true));
			}
		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, stat);
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.13";
	}
}
