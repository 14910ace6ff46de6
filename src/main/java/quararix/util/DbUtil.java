package quararix.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.connectionpool.ConnectionPool;

public class DbUtil {
	/**
	 * A new connection to the repository; the caller closes it.
	 */
	public static Connection getRepoConnection() throws SQLException {
		return ConnectionPool.getInstance().getConnection("res");
	}

	/**
	 * Closes whatever is not null; failures to close are ignored.
	 */
	public static void closeDBObject(ResultSet rs, Statement stat, Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
		}
	}
}
