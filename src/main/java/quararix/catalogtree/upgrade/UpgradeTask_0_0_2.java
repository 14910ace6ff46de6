/*
 * Gives DEFAULT_TREENODE rows that have order 0 the order 10000 and reports version 0.0.3.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_2 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn,DBType type) {
		try {
			Statement stat = conn.createStatement();
			// Only rows with c_order equal to 0 change. For example, a row with order 5 keeps 5,
			// and a rerun finds no rows left at 0.
			stat.executeUpdate("update t_restree set c_order=10000 where c_restype='DEFAULT_TREENODE' and c_order=0");			
			stat.close();
		} catch(SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.3";
	}

}
