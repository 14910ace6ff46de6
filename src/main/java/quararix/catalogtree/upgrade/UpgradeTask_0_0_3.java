/*
 * On DB2 variants, widens t_restree.c_perm to CLOB(1000000000) and reports version 0.0.4; other
 * database types pass through with no change.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_3 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection conn,DBType type) {
		try {
			// DB2, DB2_V9 and DB2_400 are the only types that get the alter.
			if(type==DBType.DB2 || type==DBType.DB2_V9 || type==DBType.DB2_400)
				changeClobLength(conn, "t_restree","c_perm");
		} catch (SQLException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Runs one ALTER per given column through a single statement; the table and column names are
	 * joined into the SQL text as given.
	 */
	private void changeClobLength(Connection conn, String tableName, String ... columns) throws SQLException {
		Statement stat = conn.createStatement();
		for(String column : columns) {
			stat.executeUpdate("alter table "+tableName+" alter column "+column+" set data type CLOB(1000000000)");
		}
		stat.close();
	}

	@Override
	public String getNewVersion() {
		return "0.0.4";
	}

}
