/*
 * Rewrites stored image names in t_restree.c_extended, changing each ".gif" in a matching value to
 * ".png". doUpgrade does nothing if the column is missing. Otherwise it reads each matching row's
 * long text through nullSafeGet and writes the changed text back through nullSafeSet, which binds
 * it differently for Oracle, Sybase and other databases. Any SQLException is logged and gives
 * false. The query's result set and statement are closed in finally.
 */
package quararix.catalogtree.upgrade;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_8 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_8.class);
	
	public boolean doUpgrade(Connection conn,DBType type) {
		Statement stat = null;
		ResultSet rs = null;
		// 更象t_restree.c_extended中的customImage##.gif中的.gif到.png
		try {
			// With no c_extended column there is nothing to convert, so the task still reports
			// success.
			if(!UpgradeHelper.isFieldExists(conn, "t_restree", "c_extended")) {
				return true;
			}
			// The LIKE pattern only picks rows where customImage comes before a .gif, but the
			// replace below changes every ".gif" in the value. For example,
			// "customImage03.gif;a.gif" becomes "customImage03.png;a.png".
			String sql = "select c_resid,c_extended from t_restree where c_extended like '%customImage%.gif%'";
			stat = conn.createStatement();
			rs = stat.executeQuery(sql);
			while(rs.next()) {
				String id = rs.getString("c_resid");
				// Column 2 is c_extended, read as a character stream so long text columns work. A
				// null value is skipped and the row is left unchanged.
				String extended = nullSafeGet(rs,2);
				if(extended != null) {
					PreparedStatement ps = conn.prepareStatement("update t_restree set c_extended=? where c_resid=?");
					//替换图标后缀
					extended = extended.replace(".gif", ".png");
					
					//更新
					ps.setString(2, id);
					
					// Parameter 2 (the id) was bound above; this fills parameter 1 with the
					// type-specific binding for the database in use.
					nullSafeSet(type,ps,extended,1);
					ps.executeUpdate();
					ps.close();
				}
			}

		} catch (SQLException e) {
			logger.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + this.getNewVersion() + " fail.", e);
			return false;
		} finally {
			// Closes the query's result set and statement whether the loop finished or failed.
			closeDBObject(rs,stat);
		}
		return true;
	}
	//绑定长文本
	@Override
	public void nullSafeSet(DBType dbType,PreparedStatement st, String value, int index) throws HibernateException,SQLException {
		switch(dbType) {
		case ORACLE:
		case ORACLE_OCI:
			if (value != null) 
			{
				// The Oracle path needs a table t_emptyclob with a CLOB column c_clob. It is
				// emptied and then given exactly one empty_clob() row, so the select below returns
				// that single row.
				Statement stmt = st.getConnection().createStatement();
				stmt.executeUpdate("delete from t_emptyclob");
				stmt.close();

				stmt = st.getConnection().createStatement();
				stmt.executeUpdate("insert into t_emptyclob values(empty_clob())");
				stmt.close();

				stmt = st.getConnection().createStatement();
				// FOR UPDATE locks the row so its CLOB locator can be written through before
				// binding.
				ResultSet rs = stmt.executeQuery("select c_clob from t_emptyclob for update");
				rs.next();
				Clob c = rs.getClob(1);

				try
				{
					// The Clob's character writer is looked up by reflection. Any reflection or
					// write failure becomes a plain SQLException with no message.
					Method method = c.getClass().getMethod("getCharacterOutputStream");
					Writer writer = (Writer) method.invoke(c,new Object[0]);
					writer.write(value);
					writer.flush();
					writer.close();
				}
				catch(SecurityException e)
				{
					throw new SQLException();
				} 
				catch(NoSuchMethodException e) 
				{
					throw new SQLException();
				}
				catch(IllegalArgumentException e) 
				{
					throw new SQLException();
				} 
				catch(IllegalAccessException e) 
				{
					throw new SQLException();
				} 
				catch(InvocationTargetException e) 
				{
					throw new SQLException();
				} 
				catch(IOException e)
				{
					throw new SQLException();
				}
				
				// The filled locator is bound as the parameter. The staging row remains in
				// t_emptyclob until the next call deletes it.
				st.setClob(index, c);
				rs.close();
				stmt.close();
			} 
			else 
			{
				st.setNull(index, Types.CLOB);
			}

			break;
		case SYBASE:
		{
			if(value == null) {
				// Sybase binds null as LONGVARCHAR, while the other branches use CLOB. Non-null
				// text is streamed with its length in chars.
				st.setNull(index, Types.LONGVARCHAR);
			} else {
				StringReader reader = new StringReader(value);
				st.setCharacterStream(index, reader, value.length());
			}
			break;
		}
		default:
		{
			if(value == null) {
				st.setNull(index, Types.CLOB);
			} else {
				StringReader reader = new StringReader(value);
				st.setCharacterStream(index, reader, value.length());
			}
			break;
		}
		}
	}

	//获取长文本
	@Override
	public String nullSafeGet(ResultSet rs, int index) throws HibernateException,SQLException {
		Reader reader = rs.getCharacterStream(index);
		if (reader == null) {
			return null;
		}
		
		StringBuilder result = new StringBuilder(4096);
		try {
			char[] charbuf = new char[4096];
			// Reads in chunks of 4096 chars until read returns -1. A 10000-char value arrives as
			// 4096, 4096 and 1808.
			for (int i = reader.read(charbuf); i > 0; i = reader.read(charbuf)) {
		        result.append(charbuf, 0, i);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		}
		return result.toString();
	}
	


	@Override
	public String getNewVersion() {
		// The module version reached after this task runs.
		return "0.0.9";
	}

}
