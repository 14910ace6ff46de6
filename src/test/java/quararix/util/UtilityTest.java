package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Test;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeConfiguration;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.PurviewTypeComparator;
import quararix.catalogtree.ResourceTreeNode;
import quararix.net.sf.json.JSONObject;
import quararix.repository.UpgradeHelper;

public class UtilityTest {

	@Test
	public void replaceLanguageReplacesEachKeyAndKeepsUnknownKeysAsThemselves() {
		assertEquals("Path:  / NoSuchKey", StringUtil.replaceLanguage("${Path}${Colon} / ${NoSuchKey}", Locale.ENGLISH));
		assertEquals(Arrays.asList("a", "", "b"), StringUtil.split("a,,b", ","));
	}

	@Test
	public void loadObjectSetsPropertiesFromAttributesAndChildElements() {
		CatalogTreeConfiguration config = new CatalogTreeConfiguration();
		XmlUtility.loadObject(XmlUtility.parse("<catalogtree resourcePermissionAuthorization=\"a.B\">"
				+ "<catalogTreeListener> c.D </catalogTreeListener><unknown>x</unknown></catalogtree>").getDocumentElement(), config);
		assertEquals("a.B", config.getResourcePermissionAuthorization());
		assertEquals("c.D", config.getCatalogTreeListener());
	}

	@Test
	public void beanConversionWritesOnlyTheJSONFieldsAndDoesNotLoop() {
		ResourceTreeNode parent = new ResourceTreeNode();
		parent.setId("P");
		ResourceTreeNode node = new ResourceTreeNode();
		node.setId("N");
		node.setName("n");
		node.setType("DEFAULT_TREENODE");
		node.setOrder(7);
		node.setParentNode(parent);
		node.setChildNodes(Arrays.asList(parent));
		parent.setChildNodes(Arrays.asList(node));
		JSONObject json = new JSONObject().put("element", new CatalogElement(node)).put("node", node);
		org.json.JSONObject element = json.getJSONObject("element");
		assertEquals("n", element.getString("alias"));
		assertEquals(7, element.getInt("order"));
		assertFalse(element.has("node"));
		assertFalse(element.has("permission"));
		assertEquals(new TreeSet<String>(Arrays.asList("id", "name", "alias", "desc", "type")), json.getJSONObject("node").keySet());
	}

	@Test
	public void createSQLMakesATableThatH2Accepts() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:util");
				Statement stat = conn.createStatement()) {
			stat.executeUpdate(UpgradeHelper.getCreateSQL(DBType.H2, "t_sample", new String[] { "c_id", "c_text", "c_num", "c_time" },
					new ValueType[] { ValueType.STRING, ValueType.ASCII, ValueType.INTEGER, ValueType.DATETIME },
					new boolean[] { false, true, true, true }, new String[] { "c_id" }));
			stat.executeUpdate(UpgradeHelper.getAddColumnSQL(DBType.H2, "t_sample", "c_more", ValueType.STRING, true));
			assertTrue(UpgradeHelper.isTableExists(conn, "T_Sample"));
			assertTrue(UpgradeHelper.isFieldExists(conn, "t_sample", "C_MORE"));
			assertFalse(UpgradeHelper.isFieldExists(conn, "t_sample", "c_none"));
			stat.executeUpdate("insert into t_sample (c_id, c_text, c_num, c_time) values ('a', 'long text', 1, current_timestamp)");
		}
	}

	@Test
	public void purviewTypesCompareWithinTheirOrderList() {
		PurviewTypeComparator comparator = PurviewTypeComparator.getInstance();
		assertEquals(-2, comparator.compare("ANY", PurviewType.READ, PurviewType.DELETE));
		assertEquals(1, comparator.compare("DEFAULT", PurviewType.WRITE, PurviewType.READ));
		assertEquals(Integer.MIN_VALUE, comparator.compare("DEFAULT", PurviewType.READ, PurviewType.GRANT));
	}
}
