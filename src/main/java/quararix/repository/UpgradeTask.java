package quararix.repository;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.hibernate.HibernateException;

import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;

/**
 * One step of a module's schema chain. The DAO module runs UpgradeTask_New on an empty
 * repository, then the task named after each stored version (0.0.3 runs UpgradeTask_0_0_3), and
 * stores getNewVersion() after each step that returns true.
 */
public abstract class UpgradeTask {

	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();

	protected String getProperty(String key) {
		return StringUtil.getLanguageValue(key);
	}

	/**
	 * Reads a long text column whole; a null column gives null.
	 */
	public String nullSafeGet(ResultSet rs, int index) throws HibernateException, SQLException {
		Reader reader = rs.getCharacterStream(index);
		if (reader == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(4096);
		try {
			char[] charbuf = new char[4096];
			for (int i = reader.read(charbuf); i > 0; i = reader.read(charbuf)) {
				result.append(charbuf, 0, i);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Binds a long text parameter; null is bound as a null CLOB.
	 */
	public void nullSafeSet(DBType dbType, PreparedStatement st, String value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.CLOB);
		} else {
			st.setCharacterStream(index, new StringReader(value), value.length());
		}
	}

	protected void closeDBObject(ResultSet rs, Statement stat) {
		DbUtil.closeDBObject(rs, stat, null);
	}
}
