/*
 * Schema upgrade step that creates the t_upload_image table when it is absent. It builds
 * database-specific create SQL for seven columns through UpgradeHelper.
 */
package quararix.uploadimg.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_New extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType dbType)
	{
	    Statement stat = null;
	    String sql = null;
		try
		{
			// An existing table is left untouched and the step still reports success.
			if(!UpgradeHelper.isTableExists(conn, "t_upload_image"))
			{
				stat = conn.createStatement();
				// The arrays line up by position: c_content uses the ASCII type, both dates use
				// DATETIME and the rest use STRING. c_id is the only column flagged false and is
				// also the one passed in the last array.
				sql = UpgradeHelper.getCreateSQL(dbType, "t_upload_image", 
						new String[] { "c_id", "c_name", "c_content", "c_resid", "c_created", "c_lastmodified", "c_image_mark" },
						new ValueType[]{ ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.DATETIME, ValueType.DATETIME, ValueType.STRING },
						new boolean[] { false, true, true, true, true, true, true},
						new String[] { "c_id" });
				stat.executeUpdate(sql);
				stat.close();
			}
		}
		catch (SQLException e)
		{
			// A failed existence check or create is logged, and the step returns false so the
			// caller sees it as failed.
			log.error("upgrade failed", e);
			return false;
		}
		finally
		{
			try{
				stat.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion()
	{
		return "0.0.1";
	}
}
