package quararix.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import quararix.repository.DAOModule;

/**
 * JDBC connections by data source name. The repository is the only data source of this server:
 * "res", and null, name it.
 */
public class ConnectionPool {
	private static ConnectionPool instance = new ConnectionPool();

	public static ConnectionPool getInstance() {
		return instance;
	}

	/**
	 * A new connection; the caller closes it.
	 */
	public Connection getConnection(String name) throws SQLException {
		if (name != null && !"res".equals(name)) {
			throw new SQLException("Unknown data source: " + name);
		}
		DAOModule dao = DAOModule.getInstance();
		return DriverManager.getConnection(dao.getUrl(), dao.getUser(), dao.getPassword());
	}
}
