/*
 * Creates the t_restree table for the given database type and fills it with catalog nodes and
 * built-in function entries. doUpgrade builds the CREATE statement through
 * UpgradeHelper.getCreateSQL and runs it. It then prepares one ten-parameter insert and passes it
 * first to initCatalog, then to initFunctions, which both reuse it row by row. Names, aliases and
 * descriptions come from getProperty by key. Some ids and names are literal strings. Any
 * SQLException is logged and turns the result into false.
 */
package quararix.catalogtree.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_New extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	
	public boolean doUpgrade(Connection conn,DBType type) {
		try {
			Statement stat = conn.createStatement();
			// The three per-column arrays line up by position with the ten column names. c_perm is
			// ASCII and c_order is INTEGER. The two timestamps are DATETIME and the rest are
			// STRING. The boolean flags are false only for c_resid and c_resname, and c_resid is
			// passed as the key column.
			String sql = UpgradeHelper.getCreateSQL(type,"t_restree",
					new String[]{"c_resid","c_resname","c_resalias","c_pid","c_restype","c_order","c_perm","c_resdesc","c_created","c_lastmodified"},
					new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.INTEGER,ValueType.ASCII,ValueType.STRING,ValueType.DATETIME,ValueType.DATETIME},
					new boolean[]{false,false,true,true,true,true,true,true,true,true},
					new String[]{"c_resid"}
			);
			// The generated DDL is logged at debug level before it runs, so the exact statement
			// for this database type can be checked when creation fails.
			log.debug(sql);
			stat.executeUpdate(sql);
			stat.close();
			
			//初始化数据
			PreparedStatement prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Each block in the init methods sets all ten parameters before executeUpdate, so no
			// value carries over from one row to the next. A new block must do the same.
			initCatalog(prep);
			initFunctions(prep);
			prep.close();
			
		} catch (SQLException ex) {
             log.error("Upgrade module '" + this.getClass().getPackage().getName()
                             + "' to " + this.getNewVersion() + " fail.", ex);
             return false;
		}
		return true;
	}
	/**
	 * Inserts 16 catalog nodes, and in each one c_resid equals c_restype. Roots have a null
	 * parent, and some nodes hang under ADVANCED_SECURITY or SECURITY_MANAGER. c_order values
	 * repeat: 750, 800, 900 and 0 each appear twice.
	 */
	private void initCatalog(PreparedStatement prep) throws SQLException { 
		prep.setString(1, "ADVANCED_SECURITY");
		prep.setString(2, getProperty("Publicsettings"));
		prep.setString(3, getProperty("Publicsettings"));
		// A null parent is bound as VARCHAR NULL, which marks a root node.
		prep.setNull(4, Types.VARCHAR);
		prep.setString(5, "ADVANCED_SECURITY");
		prep.setInt(6, 750);
		// Nodes with inherited="false" carry their own READ grant for ADMINS. Nodes with
		// inherited="true" list no Permission element.
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("Publicsettings"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		// Created and modified come from two separate clock reads, so they can differ by a
		// millisecond.
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "BUSINESS_THEMES");
		prep.setString(2, getProperty("Businesstheme"));
		prep.setString(3, getProperty("Businesstheme"));
		prep.setNull(4, Types.VARCHAR);
		prep.setString(5, "BUSINESS_THEMES");
		prep.setInt(6, 850);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("Businesstheme"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "DATAFORMATS");
		prep.setString(2, getProperty("DataFormat"));
		prep.setString(3, getProperty("DataFormat"));
		// The parent is given as the id string and must match an existing c_resid exactly, here
		// the first row inserted above.
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "DATAFORMATS");
		prep.setInt(6, 550);
		// Children of ADVANCED_SECURITY mostly inherit permissions. OPTIONS below is the
		// exception.
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("DataFormat"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "TRANSFORMRULES");
		prep.setString(2, getProperty("Conversionrules"));
		prep.setString(3, getProperty("Conversionrules"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "TRANSFORMRULES");
		prep.setInt(6, 600);
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Conversionrules"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "MACROS");
		prep.setString(2, getProperty("Reportmacros"));
		prep.setString(3, getProperty("Reportmacros"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "MACROS");
		prep.setInt(6, 800);
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Reportmacros"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "DATASOURCES");
		// DATASOURCES and DEFAULT_TREENODE use their id as the name, and only the alias and
		// description come from properties.
		prep.setString(2, "DATASOURCES");
		prep.setString(3, getProperty("Datasource"));
		prep.setNull(4,Types.VARCHAR);
		prep.setString(5, "DATASOURCES");
		prep.setInt(6, 900);
		prep.setString(7,"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("Datasource"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "DEFAULT_TREENODE");
		prep.setString(2, "DEFAULT_TREENODE");
		prep.setString(3, getProperty("Root"));
		prep.setNull(4,Types.VARCHAR);
		prep.setString(5, "DEFAULT_TREENODE");
		prep.setInt(6, 700);
		prep.setString(7,"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("Root"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "FUNCTIONS");
		prep.setString(2, getProperty("Function"));
		prep.setString(3, getProperty("Function"));
		prep.setNull(4, Types.VARCHAR);
		prep.setString(5, "FUNCTIONS");
		prep.setInt(6, 800);
		// FUNCTIONS is a root but inherits permissions, unlike the other roots except PARAMS.
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Function"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "JUMPRULES");
		prep.setString(2, getProperty("Skiprule"));
		prep.setString(3, getProperty("Skiprule"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "JUMPRULES");
		prep.setInt(6, 750);
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Skiprule"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "OPTIONS");
		prep.setString(2, getProperty("Systemoptions"));
		prep.setString(3, getProperty("Systemoptions"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "OPTIONS");
		// OPTIONS is ordered 0 and is the only ADVANCED_SECURITY child with its own READ grant.
		// UpgradeTask_0_0_9 later replaces that grant with WRITE.
		prep.setInt(6, 0);
		prep.setString(7,"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("Systemoptions"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "PARAMS");
		prep.setString(2, getProperty("Parameters"));
		prep.setString(3, getProperty("Parameters"));
		prep.setNull(4, Types.VARCHAR);
		prep.setString(5, "PARAMS");
		prep.setInt(6, 830);
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Parameters"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "PORTAL_PAGE");
		prep.setString(2, getProperty("PortalPage"));
		prep.setString(3, getProperty("PortalPage"));
		prep.setNull(4, Types.VARCHAR);
		prep.setString(5, "PORTAL_PAGE");
		prep.setInt(6, 0);
		prep.setString(7,"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("PortalPage"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "ROLE_MANAGER");
		prep.setString(2, getProperty("Rolemanagement"));
		prep.setString(3, getProperty("Rolemanagement"));
		// Its parent SECURITY_MANAGER is inserted later in this method, so the rows are not
		// written parent-first.
		prep.setString(4, "SECURITY_MANAGER");
		prep.setString(5, "ROLE_MANAGER");
		prep.setInt(6, 900);
		prep.setString(7,"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("Rolemanagement"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "ROW_PERMISSION");
		prep.setString(2, getProperty("RowPermission"));
		prep.setString(3, getProperty("RowPermission"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "ROW_PERMISSION");
		prep.setInt(6, 650);
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("RowPermission"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "SECURITY_MANAGER");
		prep.setString(2, getProperty("Securitymanagement"));
		prep.setString(3, getProperty("Securitymanagement"));
		prep.setNull(4, Types.VARCHAR);
		prep.setString(5, "SECURITY_MANAGER");
		// SECURITY_MANAGER has order 10000, the same value given to every function row.
		prep.setInt(6, 10000);
		// This is the only grant here whose Permission element names an extra role (GROUPADMINS)
		// besides ADMINS on the root element.
		prep.setString(7,"<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\" role=\"GROUPADMINS\"/></Permissions>");
		prep.setString(8, getProperty("Securitymanagement"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "USER_PROPERTIES");
		prep.setString(2, getProperty("Userproperties"));
		prep.setString(3, getProperty("Userproperties"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "USER_PROPERTIES");
		prep.setInt(6, 680);
		prep.setString(7,"<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Userproperties"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
	}
	/**
	 * Inserts seven rows under the FUNCTIONS root: two grouping nodes with type FUNCTIONS, then
	 * five leaves with type FUNCTION. Each leaf's id is "func_" plus its name. All rows have order
	 * 10000 and a non-inherited ADMINS READ grant.
	 */
	private void initFunctions(PreparedStatement prep) throws SQLException {
		prep.setString(1, "catalog_number");
		prep.setString(2, "catalog_number");
		// catalog_number takes its alias from the Value key and its description from
		// NumericFunction. catalog_string uses the String key for both.
		prep.setString(3, getProperty("Value"));
		prep.setString(4, "FUNCTIONS");
		prep.setString(5, "FUNCTIONS");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("NumericFunction"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "catalog_string");
		prep.setString(2, "catalog_string");
		prep.setString(3, getProperty("String"));
		prep.setString(4, "FUNCTIONS");
		prep.setString(5, "FUNCTIONS");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("String"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "func_DoubleValue");
		prep.setString(2, "DoubleValue");
		prep.setString(3, "DoubleValue");
		// DoubleValue is the only leaf under catalog_number. The four user-related leaves below
		// sit under catalog_string.
		prep.setString(4, "catalog_number");
		prep.setString(5, "FUNCTION");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("DoubleValue"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "func_GetUserProperty");
		prep.setString(2, "GetUserProperty");
		// For leaf rows the name and alias are the same literal, and only the description is
		// looked up through getProperty.
		prep.setString(3, "GetUserProperty");
		prep.setString(4, "catalog_string");
		prep.setString(5, "FUNCTION");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("GetUserProperty"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "func_CurrentUserName");
		prep.setString(2, "CurrentUserName");
		prep.setString(3, "CurrentUserName");
		prep.setString(4, "catalog_string");
		prep.setString(5, "FUNCTION");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("CurrentUserName"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "func_CurrentUserID");
		prep.setString(2, "CurrentUserID");
		prep.setString(3, "CurrentUserID");
		prep.setString(4, "catalog_string");
		prep.setString(5, "FUNCTION");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("CurrentUserID"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
		
		prep.setString(1, "func_CurrentUserAlias");
		prep.setString(2, "CurrentUserAlias");
		prep.setString(3, "CurrentUserAlias");
		prep.setString(4, "catalog_string");
		prep.setString(5, "FUNCTION");
		prep.setInt(6, 10000);
		prep.setString(7, "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>");
		prep.setString(8, getProperty("CurrentUserAlias"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
	}

	@Override
	public String getNewVersion() {
		// Reports 0.0.1 as the version this task brings the module to.
		return "0.0.1";
	}
}
