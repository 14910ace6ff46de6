/*
 * Adds a c_status string column to t_restree when the table lacks it, and reports version 0.0.2.
 * Column names are taken from the metadata of a select on the table and compared
 * case-insensitively, so a rerun on an upgraded table changes nothing.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_1 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("select * from t_restree");
			ResultSetMetaData meta=rs.getMetaData();
			boolean found = false;
			// JDBC column indexes start at 1, so the loop runs from 1 to getColumnCount inclusive.
			for(int i = 1;i <= meta.getColumnCount();i++) { 
				if("c_status".equalsIgnoreCase(meta.getColumnName(i))) {
					found= true;
					break;
				}
			}
			if(!found) {
				// The add-column statement is built for the given database type.
				String sql = UpgradeHelper.getAddColumnSQL(type, "t_restree", "c_status", ValueType.STRING,true);
				stat.executeUpdate(sql);
			}
			rs.close();
			stat.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Any SQL error is printed and reported as failure.
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.2";
	}


}
