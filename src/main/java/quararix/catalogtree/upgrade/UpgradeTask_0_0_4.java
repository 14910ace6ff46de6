/*
 * Reorganizes the permission nodes in t_restree. It renames ADVANCED_SECURITY to PublicSettings
 * with a localized alias and description, moves PARAMS under it, and clears the parent of OPTIONS,
 * ROW_PERMISSION and USER_PROPERTIES. It then reads the permission XML of ADVANCED_SECURITY. Each
 * of the three detached nodes whose own permission root is marked inherited gets every entry from
 * that XML copied in. The rewritten XML is stored back, through a temporary CLOB on Oracle when
 * the content is long. Reports version 0.0.5.
 */
package quararix.catalogtree.upgrade;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.XmlUtility;

public class UpgradeTask_0_0_4 extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try{
			PreparedStatement prep = conn.prepareStatement("update t_restree set c_resname=? ,c_resalias = ?, c_resdesc =?  where c_resid='ADVANCED_SECURITY'") ;
			prep.setString(1, "PublicSettings");
			// The alias and the description both take the value of the Publicsettings property,
			// which is looked up through the inherited getProperty.
			prep.setString(2, getProperty("Publicsettings"));
			prep.setString(3, getProperty("Publicsettings"));
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_pid='ADVANCED_SECURITY' where c_resid='PARAMS'") ;
			prep.executeUpdate();
			prep.close();
			
			// A NULL c_pid leaves the node with no parent in the tree.
			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='OPTIONS'") ;
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='ROW_PERMISSION'") ;
			prep.executeUpdate();
			prep.close();
			
			prep = conn.prepareStatement("update t_restree set c_pid = NULL where c_resid='USER_PROPERTIES'") ;
			prep.executeUpdate();
			prep.close();
			
			
			Statement stat = conn.createStatement();
			NodeList nodeList = null;
			// This is read once, and every inherited node below copies from this one node list.
			ResultSet rs = stat.executeQuery("select c_perm from t_restree where c_resid = 'ADVANCED_SECURITY'");
			if(rs.next()) {
				// c_perm is read as a character stream in 4096-character chunks, so a CLOB of any
				// length loads in full; read returns -1 at end of stream, which ends the loop.
				Reader reader = rs.getCharacterStream("c_perm");
				StringBuilder buff = new StringBuilder(4096);
				char[] charbuf = new char[4096];
				int readed=0;
				while((readed = reader.read(charbuf)) > 0) {
					buff.append(charbuf,0,readed);
				}
				String content = buff.toString();
				Document doc = XmlUtility.parse(content);
				Element root = doc.getDocumentElement();
				nodeList = root.getChildNodes();
			}
			rs.close();
			stat.close();
			
			String[] resIds = new String[]{"ROW_PERMISSION","OPTIONS","USER_PROPERTIES"};
			for(int m=0;m<resIds.length;m++){
				// The query is prepared again for each id and closed at the end of that pass.
				prep = conn.prepareStatement("select c_perm from t_restree where c_resid=?") ;
				prep.setString(1, resIds[m]);
				
				rs = prep.executeQuery();
				if(rs.next()) {
					Reader reader = rs.getCharacterStream("c_perm");
					StringBuilder buff = new StringBuilder(4096);
					char[] charbuf = new char[4096];
					int readed=0;
					while((readed = reader.read(charbuf)) > 0) {
						buff.append(charbuf,0,readed);
					}
					String content = buff.toString();
					Document doc = XmlUtility.parse(content);
					Element root = doc.getDocumentElement();
					
					// Entries are copied only when the root's inherited attribute is exactly
					// "true"; any other value, or no attribute, leaves the row as it is.
					String inherited = root.getAttribute("inherited");
					if("true".equals(inherited)){
						for(int i=0;i<nodeList.getLength();i++){
							// Only Element children are entries; text such as whitespace between
							// entries is skipped.
							if(!(nodeList.item(i) instanceof Element)) continue;
							// Each copy is a new Permission element created in the target
							// document. descend and perm are always set, while role, group and
							// user are set only when non-empty.
							Element node = (Element)nodeList.item(i);
							String descend = node.getAttribute("descend");
							String perm = node.getAttribute("perm");
							String role = node.getAttribute("role");
							String group = node.getAttribute("group");
							String user = node.getAttribute("user");
							Element newnode = doc.createElement("Permission");
						    newnode.setAttribute("descend", descend);
							newnode.setAttribute("perm", perm);
							if(role != null && !role.equals("")) newnode.setAttribute("role", role);
							if(group != null && !group.equals("")) newnode.setAttribute("group", group);
							if(user != null && !user.equals("")) newnode.setAttribute("user", user);
							
							// Copied entries go after the node's own entries, so existing entries
							// keep their order.
							root.appendChild(newnode);
						}
						String newContent = XmlUtility.save(doc);
						
						boolean isOracle = type==DBType.ORACLE ||type==DBType.ORACLE_OCI;
						PreparedStatement prep2 = conn.prepareStatement("update t_restree set c_perm = ? where c_resid = ?");
						// On Oracle, content of 3000 characters or more is bound through a CLOB
						// from t_emptyclob; shorter content, and every other database, is bound as
						// a character stream.
						if(isOracle &&  newContent.length()>= 3000){
							Statement statClob = conn.createStatement();
							// A fresh EMPTY_CLOB row is inserted, and the FOR UPDATE select then
							// yields a writable locator for it.
							statClob.executeUpdate("insert into t_emptyclob VALUES (EMPTY_CLOB())");
							statClob.close();
							statClob = conn.createStatement();
							ResultSet rsClob = statClob.executeQuery("select c_clob from t_emptyclob for update");
							if(rsClob.next()){
								Clob c = rsClob.getClob("c_clob");
								// Truncating to zero and then writing at position 1, the first
								// CLOB position, replaces whatever the locator held before.
								c.truncate(0);
								c.setString(1, newContent);
								prep2.setString(2, resIds[m]);
								prep2.setClob(1, c);
							}
							rsClob.close();
							statClob.close();
						}else{
							prep2.setCharacterStream(1,new StringReader(newContent), newContent.length());
							prep2.setString(2,resIds[m]);
						}
						prep2.executeUpdate();
						prep2.close();
					}
				}
				rs.close();
				prep.close();
			}
		}catch(SQLException e1){
			// SQL errors return false without logging, while IO errors from reading a stream are
			// printed first.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.5";
	}

}
