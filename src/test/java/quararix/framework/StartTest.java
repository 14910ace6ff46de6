/*
 * Checks what the booted server offers through CatalogService: the seeded root elements plus the
 * admin's own space, the fixed children of ADVANCED_SECURITY, and the retCode 1 answers for an
 * unknown method and an unknown id. The ids helper turns a JSON array of elements into their id
 * strings, in order.
 */
package quararix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import quararix.TestServer.Client;

public class StartTest {

	private static List<String> ids(Object elements) {
		List<String> ids = new ArrayList<String>();
		for (Object element : (JSONArray) elements) {
			ids.add(((JSONObject) element).getString("id"));
		}
		return ids;
	}

	@Test
	public void rootElementsAreTheSeededRootsAndMySpace() throws Exception {
		Client admin = new Client("admin", "admin");
		JSONArray roots = (JSONArray) admin.call("CatalogService", "getRootElements");
		List<String> ids = ids(roots);
		// containsAll leaves room for other roots; SELF_admin is the admin's own space.
		assertTrue(ids.containsAll(List.of("DEFAULT_TREENODE", "ADVANCED_SECURITY", "FUNCTIONS", "DATASOURCES", "SELF_admin")));
		assertEquals("My space", roots.getJSONObject(ids.indexOf("SELF_admin")).getString("alias"));
		// A second listing must match the first, order included.
		assertEquals(ids, ids(admin.call("CatalogService", "getRootElements")));
		// The children must be exactly these five, in this order.
		assertEquals(List.of("PARAMS", "MACROS", "JUMPRULES", "TRANSFORMRULES", "DATAFORMATS"),
				ids(admin.call("CatalogService", "getChildElements", "ADVANCED_SECURITY")));
	}

	@Test
	public void failuresAnswerRetCodeOneWithTheErrorText() throws Exception {
		Client admin = new Client("admin", "admin");
		JSONObject answer = admin.rmi("CatalogService", "noSuchMethod");
		assertEquals(1, answer.getInt("retCode"));
		// The message names the service, the method and the argument count, here zero.
		assertEquals("No such method: CatalogService.noSuchMethod/0", answer.getString("result"));
		answer = admin.rmi("CatalogService", "getChildElements", "NO_SUCH_ID");
		assertEquals(1, answer.getInt("retCode"));
		assertEquals("The resource was not found. NO_SUCH_ID", answer.getString("result"));
	}
}
