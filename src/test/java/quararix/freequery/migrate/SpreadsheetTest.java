/*
 * Exercises the spreadsheet export and import of MigrateServlet over HTTP, using an admin client
 * and a client without toolkit permissions. Two helpers convert between .xls bytes and lists of
 * rows of cell text, so a test can read an exported sheet, edit cells and upload it back. Each
 * import is judged by the returned page containing "parent.doImportOK()" or a failure message,
 * then confirmed through catalog service calls, a fresh index export or a login. The index test
 * drops an index through a repository connection, so it changes database state other tests can
 * see.
 */
package quararix.freequery.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;
import org.junit.Test;

import quararix.TestServer.Client;
import quararix.util.DbUtil;

/**
 * The spreadsheets of MigrateServlet: database functions, hand-made indexes and users.
 */
public class SpreadsheetTest {

	/**
	 * Reads only the first sheet and renders every cell with DataFormatter as its displayed text,
	 * so numeric cells such as the index position compare as strings like "1"; POI's iterators
	 * skip rows and cells that were never created.
	 */
	private static List<List<String>> rows(byte[] xls) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Workbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			for (Row row : book.getSheetAt(0)) {
				List<String> cells = new ArrayList<String>();
				for (Cell cell : row) {
					cells.add(new DataFormatter().formatCellValue(cell));
				}
				rows.add(cells);
			}
		}
		return rows;
	}

	/**
	 * Writes every value as a string cell at row r and column c of a new HSSF (.xls) workbook and
	 * serializes it into memory.
	 */
	private static byte[] xls(List<List<String>> rows) throws Exception {
		try (Workbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = book.createSheet();
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows.get(r).size(); c++) {
					row.createCell(c).setCellValue(rows.get(r).get(c));
				}
			}
			book.write(out);
			return out.toByteArray();
		}
	}

	@Test
	public void exportedFunctionsImportBackWithAnEditedAliasAndANewFunction() throws Exception {
		Client admin = new Client("admin", "admin");
		List<List<String>> rows = rows(admin.get("type=exportdbfunc").body());
		assertEquals(List.of("id", "name", "alias", "description", "category"), rows.get(0));
		assertEquals(List.of("func_DoubleValue", "DoubleValue", "DoubleValue", "Converts a value to a double", "catalog_number"), rows.get(1));
		// A header plus five function rows.
		assertEquals(6, rows.size());
		// Column 2 is the alias, so this edits an existing function, while the appended row asks
		// for a new one under catalog_string.
		rows.get(1).set(2, "Double value");
		rows.add(List.of("func_Upper", "Upper", "Upper case", "Converts to upper case", "catalog_string"));
		String page = admin.upload(Map.of("type", "importFunction"), "db_functions.xls", xls(rows));
		assertTrue(page, page.contains("parent.doImportOK()"));
		assertEquals("Double value", ((JSONObject) admin.call("CatalogService", "getCatalogElementById", "func_DoubleValue")).getString("alias"));
		JSONObject upper = (JSONObject) admin.call("CatalogService", "getCatalogElementById", "func_Upper");
		assertEquals("FUNCTION", upper.getString("type"));
		assertEquals("catalog_string", ((JSONObject) admin.call("CatalogService", "getParentCatalogElement", "func_Upper")).getString("id"));

		// A file that is not a spreadsheet must be refused with the wrong-parameter message rather
		// than imported.
		page = admin.upload(Map.of("type", "importFunction"), "functions.txt", "id".getBytes());
		assertTrue(page, page.contains("Import failed: Wrong parameter: an .xls file is expected"));
	}

	@Test
	public void aDroppedIndexIsCreatedAgainFromTheExportedSheet() throws Exception {
		Client admin = new Client("admin", "admin");
		byte[] sheet = admin.get("type=exportindex").body();
		// The only hand-made index expected is C_RESTREE_PID on T_RESTREE.C_PID.
		assertEquals(List.of(List.of("table", "index", "column", "position"), List.of("T_RESTREE", "C_RESTREE_PID", "C_PID", "1")), rows(sheet));
		try (Connection conn = DbUtil.getRepoConnection(); Statement stat = conn.createStatement()) {
			stat.executeUpdate("drop index c_restree_pid");
		}
		// With the index dropped, the export holds only its header row.
		assertEquals(1, rows(admin.get("type=exportindex").body()).size());
		// Uploading the sheet saved before the drop must recreate the index, so the export matches
		// the saved one again.
		String page = admin.upload(Map.of("type", "replaceIndex"), "manual.xls", sheet);
		assertTrue(page, page.contains("parent.doImportOK()"));
		assertEquals(rows(sheet), rows(admin.get("type=exportindex").body()));
	}

	@Test
	public void theIndexAndFunctionSheetsNeedTheirToolkitFunctions() throws Exception {
		Client bob = new Client("bob", "bob");
		// Denials come back as the export body, decoded here as UTF-8; each names the permission
		// its action needs.
		String page = new String(bob.get("type=exportindex").body(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Export failed: No permission. MANAGE_TOOLKIT_REPOSITORYBACKUP"));
		page = new String(bob.get("type=exportdbfunc").body(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Export failed: No permission. MANAGE_TOOLKIT_IMPORTDATABASEFUNCTION"));
		page = bob.upload(Map.of("type", "replaceIndex"), "manual.xls", xls(List.of(List.of("table", "index", "column", "position"))));
		assertTrue(page, page.contains("Import failed: No permission. MANAGE_TOOLKIT_REPOSITORYRESTORE"));
	}

	@Test
	public void importedUsersCanLogIn() throws Exception {
		Client admin = new Client("admin", "admin");
		// A fresh anonymous client cannot log in as carol before the import.
		assertEquals(false, new Client().call("UserService", "login", "carol", "secret"));
		byte[] users = xls(List.of(List.of("name", "alias", "password", "roles"), List.of("carol", "Carol", "secret", "ANALYSTS")));
		String page = admin.upload(Map.of("type", "importUser"), "users.xls", users);
		assertTrue(page, page.contains("parent.doImportOK()"));
		// After the import the same plain password logs carol in.
		assertEquals(true, new Client().call("UserService", "login", "carol", "secret"));
		// The same valid bytes under a .txt name are refused, so the check depends on the file
		// name.
		page = admin.upload(Map.of("type", "importUser"), "users.txt", users);
		assertTrue(page, page.contains("Import failed: Wrong parameter: an .xls file is expected"));
	}
}
