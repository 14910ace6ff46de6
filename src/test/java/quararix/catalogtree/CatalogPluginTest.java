/*
 * Boots the server with a catalogtree configuration that names ResourcePermissionAuthorizationTest
 * as the resource permission authorization and RecordingListener as the catalog tree listener. It
 * then drives CatalogService as admin and as alice. TestServer applies catalogtree attributes only
 * on the first start in the JVM, so the plug-ins are in force only when this class boots the
 * server. The listener writes into the shared events list and the tests check it with containsAll,
 * so events from other tests and their order do not matter.
 */
package quararix.catalogtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.TestServer.Client;
import quararix.catalogtree.auth.ResourcePermissionAuthorizationTest;

/**
 * The plug-ins that the catalogtree configuration names.
 */
public class CatalogPluginTest {
	/**
	 * Synchronized because the listener adds to it from server request threads while the test
	 * thread reads it.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static class RecordingListener implements ICatalogTreeListener {
		public void onCatalogElementCreated(ICatalogElement element) {
			// Creations, updates and deletions are recorded by element name; moves are recorded by
			// id, since that callback gets no element.
			events.add("created " + element.getName());
		}

		public void onCatalogElementUpdated(ICatalogElement element) {
			events.add("updated " + element.getName());
		}

		/**
		 * Only the finished deletion is recorded, not this notice.
		 */
		public void onCatalogElementDeleting(ICatalogElement element) {
		}

		public void onCatalogElementDeleted(ICatalogElement element) {
			events.add("deleted " + element.getName());
		}

		public void onCatalogElementMoved(String id, String originalParent, String toDir) {
			events.add("moved " + id);
		}

		public void onCatalogElementDeleteWithTable(ICatalogElement element, boolean containTable) {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(Map.of("resourcePermissionAuthorization", ResourcePermissionAuthorizationTest.class.getName(),
				"catalogTreeListener", RecordingListener.class.getName()));
	}

	@Test
	public void theListenerIsToldOfChanges() throws Exception {
		Client admin = new Client("admin", "admin");
		String a = ((JSONObject) admin.call("CatalogService", "createFolder", "DEFAULT_TREENODE", "pluginA", "", "", "", false)).getString("id");
		String b = ((JSONObject) admin.call("CatalogService", "createFolder", "DEFAULT_TREENODE", "pluginB", "", "", "", false)).getString("id");
		// The reorder is expected to reach the listener as an update of pluginA.
		admin.call("CatalogService", "changeOrder", a, 5);
		// Moves pluginB into pluginA, so the deletion that follows removes both.
		admin.call("CatalogService", "moveCatalogElement", b, a);
		// Deleting pluginA, which now holds pluginB, is expected to report a deletion for each of
		// them.
		admin.call("CatalogService", "deleteCatalogElement", a);
		assertTrue(events.containsAll(List.of("created pluginA", "created pluginB", "updated pluginA", "moved " + b, "deleted pluginB", "deleted pluginA")));
	}

	@Test
	public void theAuthorizationLeavesTheBuiltInRulesInForce() throws Exception {
		Client admin = new Client("admin", "admin");
		Client alice = new Client("alice", "alice");
		String folder = ((JSONObject) admin.call("CatalogService", "createFolder", "DEFAULT_TREENODE", "pluginReports", "", "", "", false)).getString("id");
		admin.call("CatalogService", "createCatalogElement", folder, "PLUGIN_REPORT", "pluginReport", "", "", 0, "SIMPLE_REPORT");
		// With the plug-in authorization in place, alice still sees the report and may READ it but
		// not WRITE it, and her delete answers retCode 1, as under the built-in rules.
		assertEquals("PLUGIN_REPORT", ((JSONArray) alice.call("CatalogService", "getChildElements", folder)).getJSONObject(0).getString("id"));
		assertEquals(true, alice.call("CatalogService", "isCatalogElementAccessible", "PLUGIN_REPORT", "READ"));
		assertEquals(false, alice.call("CatalogService", "isCatalogElementAccessible", "PLUGIN_REPORT", "WRITE"));
		assertEquals(1, alice.rmi("CatalogService", "deleteCatalogElement", "PLUGIN_REPORT").getInt("retCode"));
		// Removes the report so later tests do not find it.
		admin.call("CatalogService", "deleteCatalogElement", "PLUGIN_REPORT");
	}
}
