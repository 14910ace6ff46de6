/*
 * Deletes every t_restree row whose id or name contains CurrentUserGroupName and reports version
 * 0.0.6; SQL errors are logged and return false.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			// The % on both sides match the text anywhere, so an id such as
			// GROUP_CurrentUserGroupName_1 is deleted.
			PreparedStatement prep = conn.prepareStatement("delete from t_restree where c_resid like '%CurrentUserGroupName%' or c_resname like '%CurrentUserGroupName%'") ;
			prep.executeUpdate();
			prep.close();
		}catch(SQLException e1){
			log.error("Error",e1);
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.6";
	}

}
