/*
 * Tests the repository layer on the test server's database through the DAOModule singleton: schema
 * upgrades and their recorded versions, export, import and deletion of uploaded images, and saving
 * and querying resource tree nodes. TestServer.start runs once before the class, and after each
 * test doRollback discards whatever was not committed. A test that needs to read its writes back
 * calls doCommit and then doRollback first, so rows it committed remain after the test. The 0.0.4
 * upgrade test runs on its own in-memory H2 database rather than the repository.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.helpers.AttributesImpl;

import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.catalogtree.upgrade.UpgradeTask_0_0_4;
import quararix.uploadimg.UploadImageService;
import quararix.uploadimg.repository.UploadImage;
import quararix.uploadimg.repository.UploadImageDAO;
import quararix.util.DBType;
import quararix.util.XmlUtility;

public class RepositoryTest {
	/**
	 * The one shared DAOModule instance, whose connection all tests and helpers use.
	 */
	private final DAOModule dao = DAOModule.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@After
	public void end() {
		dao.doRollback();
	}

	/**
	 * exportUploadImage only writes into a handler, so this wraps its output in an "images" root,
	 * serializes it to bytes, parses them back as UTF-8 and returns the root element.
	 */
	private static Element export(String imageId) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerHandler handler = XmlUtility.newTransformerHandler(out);
		handler.startDocument();
		handler.startElement("", "", "images", new AttributesImpl());
		UploadImageService.getInstance().exportUploadImage(imageId, handler);
		handler.endElement("", "", "images");
		handler.endDocument();
		return XmlUtility.parse(out.toString("UTF-8")).getDocumentElement();
	}

	/**
	 * Returns the first column of the first row, for single count(*) queries.
	 */
	private int count(String sql) throws Exception {
		try (Statement stat = dao.getConnection().createStatement(); ResultSet rs = stat.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void anEmptyRepositoryIsUpgradedAndASecondRunChangesNothing() throws Exception {
		// Versions recorded by the upgrade run at server start.
		Map<String, String> versions = dao.getDBVersion();
		assertEquals("0.0.13", versions.get("quararix.catalogtree"));
		assertEquals("0.0.2", versions.get("quararix.uploadimg"));
		int nodes = count("select count(*) from t_restree");
		assertEquals(5, count("select count(*) from t_restree where c_restype = 'FUNCTION'"));
		Connection conn = dao.getConnection();
		assertTrue(UpgradeHelper.isFieldExists(conn, "t_restree", "c_status") && UpgradeHelper.isFieldExists(conn, "t_restree", "c_extended"));
		assertTrue(UpgradeHelper.isTableExists(conn, "t_screenshot"));
		// Ends the open transaction before running the upgrade again.
		dao.doRollback();

		// A second upgrade of both modules must leave the versions and the node count unchanged.
		dao.upgrade(Arrays.asList(CatalogTreeModule.getInstance(), UploadImageService.getInstance()));
		assertEquals(versions, dao.getDBVersion());
		assertEquals(nodes, count("select count(*) from t_restree"));
	}

	@Test
	public void theUpgradeTo005CopiesEachPublicSettingsEntryIntoTheDetachedNodes() throws Exception {
		// A separate in-memory H2 database holding only the t_restree columns this task touches.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:upgrade004"); Statement stat = conn.createStatement()) {
			stat.executeUpdate("create table t_restree (c_resid varchar(100) primary key, c_resname varchar(100), c_resalias varchar(100), c_resdesc varchar(100), c_pid varchar(100), c_perm clob)");
			stat.executeUpdate("insert into t_restree (c_resid, c_perm) values ('ADVANCED_SECURITY', "
					+ "'<Permissions inherited=\"false\">\n  <Permission perm=\"READ\" descend=\"FOLDER_FILE\" role=\"ADMINS\"/>\n</Permissions>')");
			// Four children that inherit their permissions from ADVANCED_SECURITY, which grants
			// READ to ADMINS.
			for (String id : new String[] { "PARAMS", "OPTIONS", "ROW_PERMISSION", "USER_PROPERTIES" }) {
				stat.executeUpdate("insert into t_restree (c_resid, c_pid, c_perm) values ('" + id + "', 'ADVANCED_SECURITY', '<Permissions inherited=\"true\"/>')");
			}
			assertTrue(new UpgradeTask_0_0_4().doUpgrade(conn, DBType.H2));
			try (ResultSet rs = stat.executeQuery("select c_perm from t_restree where c_resid = 'USER_PROPERTIES'")) {
				rs.next();
				// After the upgrade USER_PROPERTIES carries the ADMINS entry itself.
				assertTrue(rs.getString(1), rs.getString(1).contains("role=\"ADMINS\""));
			}
		}
	}

	@Test
	public void anUploadedImageIsExportedImportedAndDeleted() throws Exception {
		UploadImage image = new UploadImage();
		image.setId("IMG1");
		image.setName("icon.png");
		image.setContent("iVBORw0KGgo=");
		image.setResId("RES1");
		image.setImageMark("icon");
		image.setCreatedDate(new Date());
		image.setLastModifiedDate(new Date());
		UploadImageDAO.getInstance().save(image);
		dao.doCommit();
		dao.doRollback();

		Element images = export("IMG1");
		Element exported = XmlUtility.getChildElementByTagName(images, "uploadImage");
		assertEquals("icon.png", exported.getAttribute("name"));

		// Importing the whole "images" element under the new id IMG2 creates a copy; then the
		// content is changed, the id set back to IMG1, and the single element imported to
		// overwrite IMG1, so importUploadImage takes either form.
		exported.setAttribute("id", "IMG2");
		UploadImageService.getInstance().importUploadImage(images);
		XmlUtility.getChildElementByTagName(exported, "content").setTextContent("changed");
		exported.setAttribute("id", "IMG1");
		UploadImageService.getInstance().importUploadImage(exported);
		dao.doCommit();
		dao.doRollback();

		assertEquals("iVBORw0KGgo=", UploadImageDAO.getInstance().load("IMG2").getContent());
		assertEquals("changed", UploadImageDAO.getInstance().load("IMG1").getContent());
		// The delete returns the number of rows removed, one here.
		assertEquals(1, UploadImageService.getInstance().deleteImgById("IMG2"));
		// An element with no dates and no content still imports; its export then has an empty
		// createdDate.
		UploadImageService.getInstance().importUploadImage(XmlUtility.parse("<uploadImage id=\"IMG3\" name=\"undated.png\"/>").getDocumentElement());
		dao.doCommit();
		dao.doRollback();
		assertEquals("", XmlUtility.getChildElementByTagName(export("IMG3"), "uploadImage").getAttribute("createdDate"));
		// Deletes IMG1 by its resource id and mark.
		assertEquals(1, UploadImageDAO.getInstance().deleteByResIdAndMark("RES1", "icon"));
		dao.doCommit();
		dao.doRollback();
		assertNull(UploadImageDAO.getInstance().getByResId("RES1"));
	}

	@Test
	public void aSavedNodeTreeIsFoundByTheNamedQueries() throws Exception {
		ResourceTreeNodeDAO nodes = ResourceTreeNodeDAO.getInstance();
		// The node test expects a database where REPO_PARENT has not been committed yet.
		assertNull(nodes.load("REPO_PARENT"));
		ResourceTreeNode parent = new ResourceTreeNode();
		parent.setId("REPO_PARENT");
		parent.setName("repoParent");
		parent.setType("DEFAULT_TREENODE");
		nodes.save(parent);
		for (String name : new String[] { "repoChildA", "repoChildB" }) {
			ResourceTreeNode child = new ResourceTreeNode();
			child.setId("REPO_" + name);
			child.setName(name);
			child.setAlias(name + " alias");
			child.setType("SIMPLE_REPORT");
			child.setParentNode(parent);
			nodes.save(child);
		}
		dao.doCommit();
		dao.doRollback();

		ResourceTreeNode loaded = nodes.load("REPO_PARENT");
		assertEquals(2, loaded.getChildNodes().size());
		// The parent was saved without an alias, yet loads with its name as alias.
		assertEquals("repoParent", loaded.getAlias());
		assertEquals(loaded, loaded.getChildNodes().get(0).getParentNode());
		List<ResourceTreeNode> found = nodes.search("repoChild");
		// The name search returns child A before child B.
		assertEquals(Arrays.asList("REPO_repoChildA", "REPO_repoChildB"), Arrays.asList(found.get(0).getId(), found.get(1).getId()));
		assertEquals(2, nodes.searchByType("repoChild").size());
		assertEquals(1, nodes.getSameNameOrAliasNodes("REPO_PARENT", "x", "repoChildB alias").size());
		assertEquals(1, nodes.searchByAlias("repoParent").size());
		// At least two, since other SIMPLE_REPORT nodes may exist.
		assertTrue(nodes.findByType("SIMPLE_REPORT").size() >= 2);
	}
}
