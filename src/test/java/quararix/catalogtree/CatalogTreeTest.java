/*
 * Drives CatalogService over RMI as admin, alice and bob: browsing, creating, updating, moving,
 * deleting, permissions, search and copy, with a closing direct check of PurviewTypeComparator.
 * All tests share one server and repository. Each test builds its own folders under
 * DEFAULT_TREENODE with names no other test uses, because createFolder refuses a name or alias
 * already taken in the same folder. The helpers wrap the RMI answers: folder returns the new id,
 * names and values pull one string per element out of a JSON array, and error expects a failure
 * and returns its message.
 */
package quararix.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import quararix.TestServer.Client;
import quararix.util.DbUtil;

/**
 * The catalog tree's jobs through CatalogService, as the administrator and as ordinary users.
 */
public class CatalogTreeTest {
	private static final String TREE = "CatalogService";

	private static String folder(Client client, String parent, String name) throws Exception {
		// The alias is always the name plus " alias", so both must be free in the parent. The two
		// empty strings and false fill the remaining createFolder arguments.
		return ((JSONObject) client.call(TREE, "createFolder", parent, name, name + " alias", "", "", false)).getString("id");
	}

	private static List<String> names(Object elements) {
		return values(elements, "name");
	}

	private static List<String> values(Object elements, String key) {
		List<String> values = new ArrayList<String>();
		// The answer must be a JSON array of objects that each carry the key; org.json's getString
		// throws otherwise.
		for (Object element : (JSONArray) elements) {
			values.add(((JSONObject) element).getString(key));
		}
		return values;
	}

	private static String error(Client client, String method, Object... params) throws Exception {
		JSONObject answer = client.rmi(TREE, method, params);
		// retCode 1 is the failure code, and the result then carries the error text.
		assertEquals(1, answer.getInt("retCode"));
		return answer.getString("result");
	}

	@Test
	public void browse() throws Exception {
		Client admin = new Client("admin", "admin");
		String top = folder(admin, "DEFAULT_TREENODE", "browseTop");
		String sub = folder(admin, top, "browseSub");
		assertEquals(List.of("browseSub"), names(admin.call(TREE, "getChildElements", top)));
		assertEquals("browseSub alias", ((JSONObject) admin.call(TREE, "getCatalogElementById", sub)).getString("alias"));
		// The path runs from the root down to the element itself, both included.
		assertEquals(List.of("DEFAULT_TREENODE", "browseTop", "browseSub"), names(admin.call(TREE, "getCatalogElementPath", sub)));
		// The full path joins aliases with backslashes, with the root shown as Resources.
		assertEquals("Resources\\browseTop alias\\browseSub alias", admin.call(TREE, "getCatalogElementFullPath", sub));
		assertTrue(names(admin.call(TREE, "getCatalogElementByType", "FUNCTION")).contains("CurrentUserName"));
		// Each user gets a root of their own, e.g. SELF_bob for bob.
		assertTrue(values(new Client("bob", "bob").call(TREE, "getRootElements"), "id").contains("SELF_bob"));
	}

	@Test
	public void create() throws Exception {
		Client admin = new Client("admin", "admin");
		String id = folder(admin, "DEFAULT_TREENODE", "createFolder");
		// The creator becomes the owner of the new folder.
		JSONObject owner = ((JSONObject) admin.call(TREE, "getAssignedPermissions", id)).getJSONObject("owner");
		assertEquals("admin", owner.getString("id"));
		// A repeated name is refused; the next call shows that a repeated alias is refused with
		// the alias named in the message.
		assertTrue(error(admin, "createFolder", "DEFAULT_TREENODE", "createFolder", "other", "", "", false).startsWith("A resource with the same name or alias exists."));
		assertTrue(error(admin, "createFolder", "DEFAULT_TREENODE", "other", "createFolder alias", "", "", false).contains("Alias: createFolder alias"));
		// The arguments are parent, id, name, alias, description, order 3 and type; the given id
		// becomes the element's id.
		JSONObject report = (JSONObject) admin.call(TREE, "createCatalogElement", id, "CREATED_REPORT", "report", "Report", "", 3, "SIMPLE_REPORT");
		assertEquals("CREATED_REPORT", report.getString("id"));
		assertEquals(List.of("report"), names(admin.call(TREE, "getChildElements", id)));
	}

	@Test
	public void update() throws Exception {
		Client admin = new Client("admin", "admin");
		String parent = folder(admin, "DEFAULT_TREENODE", "updateParent");
		String a = folder(admin, parent, "updateA");
		String b = folder(admin, parent, "updateB");
		admin.call(TREE, "updateCatalogNode", a, new JSONObject().put("alias", "New alias").put("desc", "New desc")
				.put("extended", "{\"k1\":\"v1\",\"k2\":\"v2\"}").toString(), null);
		// Extended values merge. After the first update they are k1=v1 and k2=v2; this call adds
		// k3=v3 and drops k1 through deletedExtKeys, leaving k2 and k3.
		admin.call(TREE, "updateCatalogNode", a, new JSONObject().put("extended", "{\"k3\":\"v3\"}").put("deletedExtKeys", "k1").toString(), null);
		JSONObject element = (JSONObject) admin.call(TREE, "getCatalogElementById", a);
		assertEquals("New alias", element.getString("alias"));
		assertEquals("New desc", element.getString("desc"));
		JSONObject extended = new JSONObject(element.getString("extended"));
		assertEquals("v2", extended.getString("k2"));
		assertEquals("v3", extended.getString("k3"));
		assertFalse(extended.has("k1"));
		// Giving b order 20000 lists it before a.
		admin.call(TREE, "changeOrder", b, 20000);
		assertEquals(List.of("updateB", "updateA"), names(admin.call(TREE, "getChildElements", parent)));
		// The list sets the children's order to a, then b.
		admin.call(TREE, "changeChildrenOrders", parent, List.of(a, b));
		assertEquals(List.of("updateA", "updateB"), names(admin.call(TREE, "getChildElements", parent)));
	}

	@Test
	public void move() throws Exception {
		Client admin = new Client("admin", "admin");
		String from = folder(admin, "DEFAULT_TREENODE", "moveFrom");
		String to = folder(admin, "DEFAULT_TREENODE", "moveTo");
		String child = folder(admin, from, "moveChild");
		// A successful move answers "S".
		assertEquals("S", admin.call(TREE, "moveCatalogElement", from, to));
		assertEquals(List.of("moveFrom"), names(admin.call(TREE, "getChildElements", to)));
		assertEquals("A resource cannot be moved into itself or its own descendant.", error(admin, "moveCatalogElement", from, child));
		// Admin's roots are listed before SELF_admin is used as a parent.
		admin.call(TREE, "getRootElements");
		String mine = folder(admin, "SELF_admin", "moveMine");
		String mineSub = folder(admin, mine, "moveMineSub");
		// Folders made in the personal space take the type SELF_TREENODE. The move retypes the
		// whole subtree to DEFAULT_TREENODE, as the check on mineSub shows.
		assertEquals("SELF_TREENODE", ((JSONObject) admin.call(TREE, "getCatalogElementById", mineSub)).getString("type"));
		assertEquals("S", admin.call(TREE, "moveCatalogElement", mine, to));
		assertEquals("DEFAULT_TREENODE", ((JSONObject) admin.call(TREE, "getCatalogElementById", mineSub)).getString("type"));
	}

	@Test
	public void delete() throws Exception {
		Client admin = new Client("admin", "admin");
		String top = folder(admin, "DEFAULT_TREENODE", "deleteTop");
		String sub = folder(admin, top, "deleteSub");
		folder(admin, sub, "deleteSubSub");
		// Alice has no grant on the folder, so her delete fails with No permission.
		assertTrue(error(new Client("alice", "alice"), "deleteCatalogElement", top).startsWith("No permission."));
		admin.call(TREE, "deleteCatalogElement", top);
		// Deleting the top folder removes its descendants too; a missing element comes back as
		// JSON null.
		assertEquals(JSONObject.NULL, admin.call(TREE, "getCatalogElementById", sub));
		assertFalse(names(admin.call(TREE, "getChildElements", "DEFAULT_TREENODE")).contains("deleteTop"));
		// The log path is relative to the working directory. Each removed element gets its own
		// Delete resource entry, the sub folder as well as the top.
		String log = Files.readString(Paths.get("logs/quararix.log"));
		assertTrue(log.contains("operation=Delete resource; detail=Resource id:" + sub + ";"));
		assertTrue(log.contains("operation=Delete resource; detail=Resource id:" + top + ";"));

		String waiting = folder(admin, "DEFAULT_TREENODE", "deleteWaiting");
		admin.call(TREE, "updateResourceTreeNodeStatus", waiting, "WAITING");
		assertEquals("WAITING", admin.call(TREE, "getResourceTreeNodeStatus", waiting));
		try (Connection conn = DbUtil.getRepoConnection(); Statement stat = conn.createStatement()) {
			// With RESOURCES_AUDIT set in t_systemconfig, a folder in WAITING status cannot be
			// deleted. The row is removed again before admin deletes the folder.
			stat.executeUpdate("insert into t_systemconfig (c_key, c_value) values ('RESOURCES_AUDIT', 'true')");
			assertEquals("The resource is waiting for an audit and cannot be deleted. " + waiting, error(admin, "deleteCatalogElement", waiting));
			stat.executeUpdate("delete from t_systemconfig where c_key = 'RESOURCES_AUDIT'");
		}
		admin.call(TREE, "deleteCatalogElement", waiting);
	}

	@Test
	public void permissions() throws Exception {
		Client admin = new Client("admin", "admin");
		Client alice = new Client("alice", "alice");
		Client bob = new Client("bob", "bob");
		assertTrue(values(admin.call(TREE, "getRootElements"), "id").contains("FUNCTIONS"));
		// The FUNCTIONS root is shown to admin but not to alice.
		assertFalse(values(alice.call(TREE, "getRootElements"), "id").contains("FUNCTIONS"));

		String top = folder(admin, "DEFAULT_TREENODE", "permTop");
		String child = folder(admin, top, "permChild");
		// Grants alice WRITE on top; permissionItems then holds that single grant.
		admin.call(TREE, "setAssignedPermissionByUser", top, "alice", "WRITE", false, "FOLDER_FILE");
		JSONArray items = ((JSONObject) admin.call(TREE, "getAssignedPermissions", top)).getJSONArray("permissionItems");
		assertEquals(1, items.length());
		assertEquals("alice", items.getJSONObject(0).getJSONObject("assignee").getString("id"));
		// The child has no grant of its own and reports the WRITE it inherits from top.
		JSONArray inherited = (JSONArray) admin.call(TREE, "getInheritedPermissions", child);
		assertEquals("WRITE", inherited.getJSONObject(0).getString("purviewType"));
		assertEquals(true, alice.call(TREE, "isCatalogElementAccessible", child, "WRITE"));
		// WRITE does not include DELETE.
		assertEquals(false, alice.call(TREE, "isCatalogElementAccessible", child, "DELETE"));
		assertEquals(false, bob.call(TREE, "isCatalogElementAccessible", top, "REF"));
		// Bob holds no grant, so permTop is hidden from his listing.
		assertFalse(names(bob.call(TREE, "getChildElements", "DEFAULT_TREENODE")).contains("permTop"));

		// Bob gains READ through the VIEWERS role, which is enough to list the child but not to
		// write.
		admin.call(TREE, "setAssignedPermissionByRole", top, "VIEWERS", "READ", false, "FOLDER_FILE");
		assertEquals(List.of("permChild"), names(bob.call(TREE, "getChildElements", top)));
		assertEquals(false, bob.call(TREE, "isCatalogElementAccessible", top, "WRITE"));

		String group = folder(admin, "DEFAULT_TREENODE", "permGroup");
		// With the final flag false, the sales grant reaches bob but not alice; set to true, it
		// reaches alice too.
		admin.call(TREE, "setAssignedPermissionByGroup", group, "sales", "READ", false, "FOLDER_FILE", false);
		assertEquals(true, bob.call(TREE, "isCatalogElementAccessible", group, "READ"));
		assertEquals(false, alice.call(TREE, "isCatalogElementAccessible", group, "READ"));
		admin.call(TREE, "setAssignedPermissionByGroup", group, "sales", "READ", false, "FOLDER_FILE", true);
		assertEquals(true, alice.call(TREE, "isCatalogElementAccessible", group, "READ"));

		// Admin may grant all six purview types, in this order. Alice, who holds WRITE, may grant
		// none.
		assertEquals(List.of("REF", "READ", "WRITE", "DELETE", "OWNER", "GRANT"), ((JSONArray) admin.call(TREE, "getCurrentUserGrantablePurviewTypes", top)).toList());
		assertEquals(List.of(), ((JSONArray) alice.call(TREE, "getCurrentUserGrantablePurviewTypes", top)).toList());
		// As owner of the child, bob gains DELETE on it.
		admin.call(TREE, "setOwner", child, "bob", "USER");
		assertEquals("bob", ((JSONObject) admin.call(TREE, "getAssignedPermissions", child)).getJSONObject("owner").getString("id"));
		assertEquals(true, bob.call(TREE, "isCatalogElementAccessible", child, "DELETE"));

		// Sharing adds a REF grant for the public assignee as the child's first permission item.
		assertEquals(true, admin.call(TREE, "shareCatalogTreeElement", child));
		JSONObject shared = ((JSONObject) admin.call(TREE, "getAssignedPermissions", child)).getJSONArray("permissionItems").getJSONObject(0);
		assertEquals("public", shared.getJSONObject("assignee").getString("id"));
		assertEquals("REF", shared.getString("purviewType"));
	}

	@Test
	public void search() throws Exception {
		Client admin = new Client("admin", "admin");
		String top = folder(admin, "DEFAULT_TREENODE", "searchTop");
		String sub = folder(admin, top, "searchNeedle");
		// Text made of only a space counts as empty.
		assertEquals("The search text is empty.", error(admin, "searchCatalogTree", " ", "REF"));
		// Each hit holds the element and the ids of its ancestors from the root, the element
		// itself excluded.
		JSONObject found = ((JSONArray) admin.call(TREE, "searchCatalogTree", "Needle", "REF")).getJSONObject(0);
		assertEquals(sub, found.getJSONObject("catalogElement").getString("id"));
		assertEquals(List.of("DEFAULT_TREENODE", top), found.getJSONArray("idPath").toList());
		assertEquals(1, ((JSONArray) admin.call(TREE, "searchCatalogElementLikeAlias", "searchNeedle alias", "REF")).length());
		// Each entry is the chain of elements from the root to a match, with the match last.
		JSONArray paths = (JSONArray) admin.call(TREE, "getNodesAndParent", "searchNeedle", "REF", 10);
		assertEquals(List.of("DEFAULT_TREENODE", "searchTop", "searchNeedle"), names(paths.get(0)));
		// Bob holds no WRITE on the folder, so the search finds nothing.
		assertEquals(0, ((JSONArray) new Client("bob", "bob").call(TREE, "searchCatalogTree", "searchNeedle", "WRITE")).length());
	}

	@Test
	public void copy() throws Exception {
		Client admin = new Client("admin", "admin");
		String src = folder(admin, "DEFAULT_TREENODE", "copySrc");
		String sub = folder(admin, src, "copySub");
		String to = folder(admin, "DEFAULT_TREENODE", "copyTo");
		// The arguments are target, source, name, alias and description. The answer is the new id,
		// and the subtree under it is copied with new ids.
		String copy = (String) admin.call(TREE, "copyAndPaste", to, src, "copySrc", "copySrc alias", "");
		assertNotEquals(src, copy);
		assertEquals(List.of("copySrc"), names(admin.call(TREE, "getChildElements", to)));
		JSONObject copiedSub = ((JSONArray) admin.call(TREE, "getChildElements", copy)).getJSONObject(0);
		assertEquals("copySub", copiedSub.getString("name"));
		assertNotEquals(sub, copiedSub.getString("id"));
		// The copy is logged with the source id.
		assertTrue(Files.readString(Paths.get("logs/quararix.log")).contains("operation=Copy resources; detail=Resource id:" + src + ";"));
		admin.call(TREE, "createCatalogElement", src, "COPY_REPORT", "copyReport", "", "", 0, "SIMPLE_REPORT");
		// A SIMPLE_REPORT cannot be pasted into the copyTo folder, and a folder cannot be pasted
		// into its own child. Both answer with the same message plus the source id.
		assertEquals("Resources of this type cannot be copied there. COPY_REPORT", error(admin, "copyAndPaste", to, "COPY_REPORT", "r", "r", ""));
		assertEquals("Resources of this type cannot be copied there. " + src, error(admin, "copyAndPaste", sub, src, "copySrc", "copySrc alias", ""));
	}

	@Test
	public void purviewTypesCompareWithinTheirOrderList() {
		// compare takes the name of an order list and two purview types. Integer.MIN_VALUE is the
		// answer expected for READ against GRANT under DEFAULT.
		PurviewTypeComparator comparator = PurviewTypeComparator.getInstance();
		assertEquals(-2, comparator.compare("ANY", PurviewType.READ, PurviewType.DELETE));
		assertEquals(1, comparator.compare("DEFAULT", PurviewType.WRITE, PurviewType.READ));
		assertEquals(Integer.MIN_VALUE, comparator.compare("DEFAULT", PurviewType.READ, PurviewType.GRANT));
	}
}
