/*
 * Exports subtrees through MigrateServlet, imports them back, and reads the pages the servlet
 * answers with. An export is a redirect to a download of migrate.xml. importPre and
 * importReplaceDatasource hand their findings to the parent page as JSON inside a script call,
 * which the tests cut out of the page. import takes, for each item, an ID_ field with the target
 * path and an ALIAS_ field with the alias. Each test builds its own three-level subtree with a
 * distinct name prefix. Custom icons are inserted straight into t_upload_image through the
 * repository connection.
 */
package quararix.freequery.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.TestServer.Client;
import quararix.util.DbUtil;
import quararix.util.XmlUtility;

/**
 * Resource export and import through MigrateServlet.
 */
public class MigrateResourcesTest {
	private static final String TREE = "CatalogService";

	private static String folder(Client client, String parent, String name) throws Exception {
		return ((JSONObject) client.call(TREE, "createFolder", parent, name, name + " alias", "", "", false)).getString("id");
	}

	private static byte[] export(Client client, String id) throws Exception {
		// idList is a URL-encoded JSON array of one id. The client follows the redirect, so the
		// bytes returned are the exported XML.
		return client.get("type=export&withPurview=true&idList=" + URLEncoder.encode("[\"" + id + "\"]", StandardCharsets.UTF_8)).body();
	}

	/**
	 * The JSON that the importPre page hands to its parent.
	 */
	private static JSONArray items(String page) {
		// 24 is the length of "parent.importResources('". The JSON ends at the first "');" in the
		// page, so none may come before the call.
		String json = page.substring(page.indexOf("parent.importResources('") + 24, page.indexOf("');"));
		// Undoes the script escaping, doubled backslashes first, then \' back to ', e.g. it\'s
		// becomes it's.
		return new JSONArray(json.replace("\\\\", "\\").replace("\\'", "'"));
	}

	private static Map<String, String> importFields(byte[] file, String pathPrefix) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("type", "import");
		// Every element child of the root gets a pair of fields, non-folder items too; a missing
		// attribute reads as the empty string.
		for (Node node = XmlUtility.parse(new String(file, StandardCharsets.UTF_8)).getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				// Every "DEFAULT_TREENODE/" in the path is replaced. With the prefix
				// "DEFAULT_TREENODE/importTarget/", the path "DEFAULT_TREENODE/importTop/" becomes
				// "DEFAULT_TREENODE/importTarget/importTop/".
				fields.put("ID_" + element.getAttribute("id"), element.getAttribute("path").replace("DEFAULT_TREENODE/", pathPrefix));
				fields.put("ALIAS_" + element.getAttribute("id"), element.getAttribute("alias"));
			}
		}
		return fields;
	}

	private static int images(String id) throws Exception {
		try (Connection conn = DbUtil.getRepoConnection(); PreparedStatement prep = conn.prepareStatement("select count(*) from t_upload_image where c_id = ?")) {
			prep.setString(1, id);
			try (ResultSet rs = prep.executeQuery()) {
				// count(*) always yields exactly one row.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static String subtree(Client admin, String prefix) throws Exception {
		String top = folder(admin, "DEFAULT_TREENODE", prefix + "Top");
		// Builds prefixTop, prefixSub inside it and prefixSubSub inside that, then returns the top
		// id.
		folder(admin, folder(admin, top, prefix + "Sub"), prefix + "SubSub");
		return top;
	}

	@Test
	public void anExportIsDownloadedWholeOrInPartsWithPermissionsAndIcons() throws Exception {
		Client admin = new Client("admin", "admin");
		String top = subtree(admin, "export");
		try (Connection conn = DbUtil.getRepoConnection();
				PreparedStatement prep = conn.prepareStatement("insert into t_upload_image (c_id, c_name, c_content, c_created, c_lastmodified) values (?, 'icon.png', 'iVBORw0KGgo=', current_timestamp, current_timestamp)")) {
			prep.setString(1, "EXPORT_ICON");
			prep.executeUpdate();
		}
		// The icon is attached through the customImageId key of the extended data, so the export
		// carries it.
		admin.call(TREE, "updateCatalogNode", top, new JSONObject().put("extended", "{\"customImageId\":\"EXPORT_ICON\"}").toString(), null);

		HttpResponse<byte[]> redirect = admin.getWithoutRedirect("type=export&withPurview=true&idList=" + URLEncoder.encode("[\"" + top + "\"]", StandardCharsets.UTF_8));
		// When the redirect is not followed, the export answers 302 pointing to its download.
		assertEquals(302, redirect.statusCode());
		// The status request is made before the download is fetched, and it reports the export as
		// still running.
		assertEquals("{\"result\":{\"message\":\"Exporting...\"},\"retCode\":\"0\"}", new String(admin.get("type=getStatus").body(), StandardCharsets.UTF_8));
		String download = redirect.headers().firstValue("Location").get();
		// Bytes 5 to 9 are five bytes. In "<?xml version" they are " vers", since "<?xml" takes
		// bytes 0 to 4.
		HttpResponse<byte[]> part = admin.getWithoutRedirect(download, "Range", "bytes=5-9");
		assertEquals(206, part.statusCode());
		assertEquals(" vers", new String(part.body(), StandardCharsets.UTF_8));
		HttpResponse<byte[]> whole = admin.getWithoutRedirect(download);
		assertEquals("attachment;filename=migrate.xml", whole.headers().firstValue("Content-Disposition").get());
		// Content-Range ends with the full length after the slash.
		assertTrue(part.headers().firstValue("Content-Range").get().endsWith("/" + whole.body().length));

		Element root = XmlUtility.parse(new String(whole.body(), StandardCharsets.UTF_8)).getDocumentElement();
		List<String> names = new ArrayList<String>();
		// path plus name gives each folder's place, parents before children.
		for (Node node : XmlUtility.getChildNodesByTagName(root, "DEFAULT_TREENODE")) {
			names.add(((Element) node).getAttribute("path") + ((Element) node).getAttribute("name"));
		}
		assertEquals(List.of("DEFAULT_TREENODE/exportTop", "DEFAULT_TREENODE/exportTop/exportSub", "DEFAULT_TREENODE/exportTop/exportSub/exportSubSub"), names);
		// path2 is the same place spelled with aliases under Resources.
		assertEquals("Resources/exportTop alias/", ((Element) XmlUtility.getChildNodesByTagName(root, "DEFAULT_TREENODE").get(1)).getAttribute("path2"));
		assertTrue(XmlUtility.getChildElementByTagName(root, "PERMISSIONS") != null);
		Element icon = XmlUtility.getChildElementByTagName(XmlUtility.getChildElementByTagName(root, "CUSTOM_ICONS"), "uploadImage");
		assertEquals("EXPORT_ICON", icon.getAttribute("id"));
		// The icon's stored content is the element's text.
		assertEquals("iVBORw0KGgo=", XmlUtility.getTextContent(icon));
	}

	@Test
	public void importPreTellsOfEachItemAndItsConflict() throws Exception {
		Client admin = new Client("admin", "admin");
		String top = subtree(admin, "pre");
		byte[] file = export(admin, top);
		JSONArray items = items(admin.upload(Map.of("type", "importPre"), "migrate.xml", file));
		// Items come in file order: the three folders, top first, then a PERMISSIONS item. The top
		// already exists, and the third folder is marked to overwrite its existing copy.
		assertEquals(top, items.getJSONObject(0).getString("id"));
		assertTrue(items.getJSONObject(0).getBoolean("exists"));
		assertTrue(items.getJSONObject(2).getString("remark").startsWith("Overwrite||"));
		assertEquals("PERMISSIONS", items.getJSONObject(3).getString("id"));

		// Swapping top's id for OTHER_ID leaves an item whose name clashes with top under a
		// different id.
		byte[] other = new String(file, StandardCharsets.UTF_8).replace("id=\"" + top + "\"", "id=\"OTHER_ID\"").getBytes(StandardCharsets.UTF_8);
		JSONObject conflict = items(admin.upload(Map.of("type", "importPre"), "migrate.xml", other)).getJSONObject(0);
		// The remark joins its fields with "||": the verdict, the existing element's id, name and
		// alias, then Resources/ and DEFAULT_TREENODE, then the message.
		assertEquals("Import not allowed||" + top + "||preTop||preTop alias||Resources/||DEFAULT_TREENODE||a resource with the same name exists in the target folder,"
				+ "Import not allowed.\n\nRecommended: change the target path", conflict.getString("remark"));
	}

	@Test
	public void anImportRecreatesADeletedSubtreeWhereItsPathSays() throws Exception {
		Client admin = new Client("admin", "admin");
		String top = subtree(admin, "import");
		// The unusual order 777 shows whether the import restores the exported order.
		admin.call(TREE, "changeOrder", top, 777);
		// Captured before the delete; the import brings sub back under the same id.
		String sub = ((JSONObject) ((JSONArray) admin.call(TREE, "getChildElements", top)).get(0)).getString("id");
		try (Connection conn = DbUtil.getRepoConnection();
				PreparedStatement prep = conn.prepareStatement("insert into t_upload_image (c_id, c_name, c_content, c_created, c_lastmodified) values ('IMPORT_ICON', 'i.png', 'x', current_timestamp, current_timestamp)")) {
			prep.executeUpdate();
		}
		admin.call(TREE, "updateCatalogNode", top, new JSONObject().put("extended", "{\"customImageId\":\"IMPORT_ICON\"}").toString(), null);
		byte[] file = export(admin, top);
		admin.call(TREE, "deleteCatalogElement", top);
		// rmi rather than call, since only the image row count is checked afterwards.
		admin.rmi("uploadimg", "deleteImgById", "IMPORT_ICON");
		assertEquals(0, images("IMPORT_ICON"));

		String page = admin.upload(importFields(file, "DEFAULT_TREENODE/"), "migrate.xml", file);
		// A successful import page calls parent.doImportOK().
		assertTrue(page, page.contains("parent.doImportOK()"));
		JSONObject imported = (JSONObject) admin.call(TREE, "getCatalogElementById", top);
		assertEquals(777, imported.getInt("order"));
		assertEquals("IMPORT_ICON", imported.getString("customImageId"));
		assertEquals("importSubSub", ((JSONObject) ((JSONArray) admin.call(TREE, "getChildElements", sub)).get(0)).getString("name"));
		// The import recreates the icon row from the file.
		assertEquals(1, images("IMPORT_ICON"));

		admin.call(TREE, "deleteCatalogElement", top);
		// With the importTarget prefix, the subtree lands one level lower, as the full path of sub
		// shows.
		admin.upload(importFields(file, "DEFAULT_TREENODE/importTarget/"), "migrate.xml", file);
		assertEquals("Resources\\importTarget\\importTop alias\\importSub alias", admin.call(TREE, "getCatalogElementFullPath", sub));
	}

	@Test
	public void replaceDatasourceListsTheDataSourcesAndSchemasOfAFile() throws Exception {
		Client admin = new Client("admin", "admin");
		// The ids spell data source and schema as dotted parts. TAB.sales.public.orders gives
		// DS.sales with schema public, and FIELD.sales.crm.customers.name adds schema crm to it;
		// ds names DS.hr directly.
		String file = "<migrates><BUSINESS_VIEW id=\"BV\" sql=\"select * from TAB.sales.public.orders\" ds=\"DS.hr\">"
				+ "<field id=\"FIELD.sales.crm.customers.name\"/></BUSINESS_VIEW></migrates>";
		String page = admin.upload(Map.of("type", "importReplaceDatasource"), "m.xml", file.getBytes(StandardCharsets.UTF_8));
		// 25 is the length of "importReplaceDatasource('".
		JSONArray sources = new JSONArray(page.substring(page.indexOf("importReplaceDatasource('") + 25, page.indexOf("');")));
		assertEquals("DS.sales", sources.getJSONObject(0).getString("dsId"));
		assertEquals(List.of("public", "crm"), sources.getJSONObject(0).getJSONArray("schemas").toList());
		assertEquals("DS.hr", sources.getJSONObject(1).getString("dsId"));
	}

	@Test
	public void importPreRenamesTheConfiguredDataSourcesLongestFirst() throws Exception {
		Client admin = new Client("admin", "admin");
		byte[] file = ("<migrates><DEFAULT_TREENODE id=\"DS_FOLDER\" type=\"DEFAULT_TREENODE\" path=\"DEFAULT_TREENODE/\" path2=\"Resources/\" name=\"dsFolder\" alias=\"DS.ab\"/>"
				+ "<DATASOURCE id=\"DS.a\" name=\"a\"/></migrates>").getBytes(StandardCharsets.UTF_8);
		// datasourceConfig holds mappings separated by ";", with the source and target in the
		// first and third comma fields: DS.a to DS.z, DS.x to DS.w, DS.ab to DS.y. The folder's
		// alias DS.ab becomes DS.y rather than DS.zb, because the longer DS.ab is replaced before
		// DS.a.
		String page = admin.upload(Map.of("type", "importPre", "datasourceConfig", "DS.a,,DS.z,;DS.x,,DS.w,;DS.ab,,DS.y,"), "migrate.xml", file);
		assertEquals("DS.y", items(page).getJSONObject(0).getString("alias"));
		page = admin.upload(Map.of("type", "importPre", "datasourceConfig", "DS.a,,DS.R&D,"), "migrate.xml", file);
		// A target holding "&" makes importPre fail with an unknown error.
		assertTrue(page, page.contains("Import failed: Unknown error."));
	}

	@Test
	public void anImportNeedsTheImportFunction() throws Exception {
		Client admin = new Client("admin", "admin");
		byte[] file = export(admin, subtree(admin, "refused"));
		String page = new Client("bob", "bob").upload(importFields(file, "DEFAULT_TREENODE/"), "migrate.xml", file);
		// Bob lacks MANAGE_TOOLKIT_IMPORTRESOURCE, and the page says so.
		assertTrue(page, page.contains("Import failed: No permission. MANAGE_TOOLKIT_IMPORTRESOURCE"));
	}
}
