/*
 * Splits each ALL permission in t_restree into a GRANT entry and a DELETE entry. doUpgrade reads
 * every row's c_perm through nullSafeGet and keeps only rows whose XML contains the quoted token
 * "ALL". It rewrites each kept document and writes it back with nullSafeSet, which binds the value
 * in the form the database type needs. SQL errors are logged and return false, and success reports
 * version 0.0.7.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.XmlUtility;

public class UpgradeTask_0_0_6 extends UpgradeTask 
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_6.class);

	/**
	 * Reads a character column into a string in 4096-character chunks. A SQL NULL gives a null
	 * reader and so a null result, and an IO failure becomes a SQLException that carries only its
	 * message.
	 */
	public String nullSafeGet(ResultSet rs, int index) throws HibernateException, SQLException 
	{
		Reader reader =  rs.getCharacterStream(index);
		if(reader == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(4096);
		try {
			char[] charbuf = new char[4096];
			// read returns -1 at end of stream, which stops the loop.
			for(int i=reader.read(charbuf);i>0;i=reader.read(charbuf)) {
				result.append(charbuf, 0, i);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Binds value at index. Oracle goes through a CLOB locator, while Sybase and all other types
	 * use a character stream. A null value becomes a typed SQL NULL: LONGVARCHAR for Sybase and
	 * CLOB otherwise.
	 */
	public void nullSafeSet(DBType dbType, PreparedStatement st, String value, int index) throws HibernateException, SQLException {
		switch(dbType) {
			case ORACLE:
			case ORACLE_OCI: {
				if(value!=null) {
					Statement stat = st.getConnection().createStatement();			
					// Emptying t_emptyclob first leaves only the new empty CLOB row for the FOR
					// UPDATE select below to return.
					stat.executeUpdate("delete from t_emptyclob");
					stat.close();
					stat = st.getConnection().createStatement();
					stat.executeUpdate("insert into t_emptyclob values(empty_clob())");
					stat.close();
					stat = st.getConnection().createStatement();
					ResultSet rs = stat.executeQuery("select c_clob from t_emptyclob for update");
					rs.next();
					Clob c = rs.getClob(1);
					try {
						// getCharacterOutputStream is looked up by reflection on the runtime Clob
						// class, so no driver-specific type is needed at compile time. Any
						// reflection or write failure becomes a SQLException with no message or
						// cause.
						Method method = c.getClass().getMethod("getCharacterOutputStream");
						Writer writer = (Writer) method.invoke(c);
						writer.write(value);
						writer.flush();
						writer.close();
					} catch (SecurityException e) {
						throw new SQLException();
					} catch (NoSuchMethodException e) {
						throw new SQLException();
					} catch (IllegalArgumentException e) {
						throw new SQLException();
					} catch (IllegalAccessException e) {
						throw new SQLException();
					} catch (InvocationTargetException e) {
						throw new SQLException();
					} catch (IOException e) {
						throw new SQLException();
					}
					// The locator is bound before its result set is closed.
					st.setClob(index, c);
					rs.close();
					stat.close();
				} else {
					st.setNull(index, Types.CLOB);
				}
				break;
			}
			case SYBASE: {
				if(value==null) {
					st.setNull(index, Types.LONGVARCHAR);
				} else {
					StringReader reader = new StringReader(value);
					st.setCharacterStream(index, reader, value.length());
				}
				break;
			}
			default:{
				if(value==null) {
					st.setNull(index, Types.CLOB);
				} else {
					StringReader reader = new StringReader(value);
					st.setCharacterStream(index, reader, value.length());
				}
				break;
			}
		}
	}
	
	public boolean doUpgrade(Connection conn, DBType type) 
	{
		try
		{
			// All rows are read, and the cursor closed, before any update runs.
			PreparedStatement prep = conn.prepareStatement("select c_resid, c_perm from t_restree") ;
			ResultSet rs = prep.executeQuery();
			Map<String, String> permMap = new HashMap<String, String>();
			while(rs.next())
			{
				String perm = nullSafeGet(rs, 2);
				// Matches the literal "ALL" with its quotes, for example perm="ALL"; rows without
				// that token are not rewritten.
				if(perm != null && perm.contains("\"ALL\""))
					permMap.put(rs.getString(1), perm);
			}
			rs.close();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_perm = ? where c_resid = ?") ;
			// The update is prepared once and rebound for each collected row.
			for(Map.Entry<String, String> entry : permMap.entrySet())
			{
				prep.setString(2, entry.getKey());
				
				Document doc = XmlUtility.parse(entry.getValue());
				// Only the direct children of the root are visited, so nested elements are left
				// unchanged.
				for(Node node=doc.getDocumentElement().getFirstChild(); node!=null; node=node.getNextSibling())
				{
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element element = (Element)node;
						
						if("ALL".equals(element.getAttribute("perm")))
						{
							// For example, <Permission perm="ALL" role="X"/> gains a shallow copy
							// with perm GRANT inserted before it, and the original becomes perm
							// DELETE. Inserting before the current node means the walk never
							// visits the new node.
							Element newNode = (Element)element.cloneNode(false);
							newNode.setAttribute("perm", "GRANT");
							element.setAttribute("perm", "DELETE");
	
							doc.getDocumentElement().insertBefore(newNode, element);
						}
					}
				}
				// Parameter 1 gets the rewritten XML in the form the database type needs;
				// parameter 2 was bound above.
				nullSafeSet(type, prep, XmlUtility.save(doc), 1);
				prep.executeUpdate();
			}
			prep.close();
			
			return true;
		}
		catch(SQLException e)
		{
			log.error("Error",e);
		}
		return false;
	}

	public String getNewVersion() 
	{
		return "0.0.7";
	}
}
