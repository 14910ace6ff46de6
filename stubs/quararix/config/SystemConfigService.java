/*
 * Stand-in for the product's system configuration service, which is not part of this program. It
 * reads settings such as RESOURCES_AUDIT from t_systemconfig and offers no way to edit them.
 */
package quararix.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.DbUtil;

public class SystemConfigService implements ISystemConfigService {

	public String getValue(String key) {
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try {
			conn = DbUtil.getRepoConnection();
			prep = conn.prepareStatement("select c_value from t_systemconfig where c_key = ?");
			prep.setString(1, key);
			rs = prep.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
		} finally {
			DbUtil.closeDBObject(rs, prep, conn);
		}
	}
}
