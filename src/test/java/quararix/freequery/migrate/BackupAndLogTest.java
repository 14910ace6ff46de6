/*
 * Drives MigrateServlet's backup, restore and log export as different users, and calls ExportLog's
 * thread dump scheduler directly. Each zip download is read into a map from entry names to text.
 * The backup test deletes and then restores only a folder it made itself. The session count read
 * from the log export checks that a login after a failed restore is still recorded.
 */
package quararix.freequery.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;

import quararix.TestServer.Client;

/**
 * Repository backup and restore, the log exports and the thread dumps.
 */
public class BackupAndLogTest {

	/**
	 * Entries are decoded as UTF-8 text; when a name repeats, the last entry wins.
	 */
	private static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				entries.put(entry.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	/**
	 * The sessions that the log export lists.
	 */
	private static int sessions(Client client) throws Exception {
		// Counts "<session " occurrences: split yields one piece more than there are sessions, so
		// two sessions give three pieces and a count of 2.
		return unzip(client.get("type=exportlog").body()).get("sessionsInfo.xml").split("<session ").length - 1;
	}

	@Test
	public void aBackupRestoresADeletedFolder() throws Exception {
		Client admin = new Client("admin", "admin");
		String id = ((JSONObject) admin.call("CatalogService", "createFolder", "DEFAULT_TREENODE", "backedUp", "", "", "", false)).getString("id");
		HttpResponse<byte[]> backup = admin.get("type=backup");
		// The download is the backup zip, whose repository.sql holds the repository as SQL, the
		// new folder included.
		assertEquals("attachment;filename=backup.zip", backup.headers().firstValue("Content-Disposition").get());
		assertTrue(unzip(backup.body()).get("repository.sql").contains(id));
		admin.call("CatalogService", "deleteCatalogElement", id);
		assertEquals(JSONObject.NULL, admin.call("CatalogService", "getCatalogElementById", id));

		// A file that is not an SQL script makes the restore fail with a repository error.
		String failed = admin.upload(Map.of("type", "restore"), "backup.sql", "not a script".getBytes(StandardCharsets.UTF_8));
		assertTrue(failed, failed.contains("Import failed: Repository error."));
		int sessions = sessions(admin);
		// Logging bob in must add exactly one session to the export's list.
		new Client("bob", "bob");
		assertEquals(sessions + 1, sessions(admin));

		String refused = new Client("alice", "alice").upload(Map.of("type", "restore"), "backup.zip", backup.body());
		// Alice lacks MANAGE_TOOLKIT_REPOSITORYRESTORE.
		assertTrue(refused, refused.contains("No permission. MANAGE_TOOLKIT_REPOSITORYRESTORE"));
		String page = admin.upload(Map.of("type", "restore"), "backup.zip", backup.body());
		// On success the page calls parent.doRestoreDone(), and the deleted folder is back, read
		// through a new admin login.
		assertTrue(page, page.contains("parent.doRestoreDone()"));
		assertEquals("backedUp", ((JSONObject) new Client("admin", "admin").call("CatalogService", "getCatalogElementById", id)).getString("name"));
	}

	@Test
	public void theLogExportHoldsVersionsThreadsSessionsPoolsAndTheLog() throws Exception {
		Client admin = new Client("admin", "admin");
		String id = ((JSONObject) admin.call("CatalogService", "createFolder", "DEFAULT_TREENODE", "logged", "", "", "", false)).getString("id");
		// A rotated log under logs, here quararix.log.5, goes into the export under its own name.
		// The finally removes it even when the request fails.
		File lastBackup = new File("logs/quararix.log.5");
		Files.writeString(lastBackup.toPath(), "the oldest backup");
		HttpResponse<byte[]> export;
		try {
			export = admin.get("type=exportlog");
		} finally {
			lastBackup.delete();
		}
		assertEquals("attachment;filename=Quararix-logs.zip", export.headers().firstValue("Content-Disposition").get());
		Map<String, String> entries = unzip(export.body());
		assertEquals("the oldest backup", entries.get("quararix.log.5"));
		// versions.txt pairs each module with its version, separated by a tab.
		assertTrue(entries.get("versions.txt").contains("quararix.catalogtree\t0.0.13"));
		assertTrue(entries.get("Quararix.SystemProperties.log").contains("java.version="));
		assertTrue(entries.get("ThreadDump.txt").contains("\tat "));
		assertTrue(entries.get("sessionsInfo.xml").contains("user=\"admin\""));
		// pools.txt names the H2 in-memory URL that TestServer set.
		assertTrue(entries.get("pools.txt").contains("jdbc:h2:mem:test"));
		assertTrue(entries.get("quararix.log").contains("operation=Add resource; detail=Resource id:" + id + ";"));
	}

	@Test
	public void withoutTheLogFunctionTheExportIsEncrypted() throws Exception {
		// Bob lacks the log function, so his export comes as a .dmp file.
		HttpResponse<byte[]> export = new Client("bob", "bob").get("type=exportQuararixLog");
		assertEquals("attachment;filename=Quararix-logs.dmp", export.headers().firstValue("Content-Disposition").get());
		Properties settings = new Properties();
		settings.load(getClass().getClassLoader().getResourceAsStream("quararix.properties"));
		// The key is the first 16 bytes of the SHA-256 digest of the encryptKey setting in
		// quararix.properties. That gives AES-128 in ECB mode with PKCS5 padding.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(settings.getProperty("encryptKey").getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		Map<String, String> entries = unzip(cipher.doFinal(export.body()));
		// The encrypted export carries only versions.txt and quararix.log.
		assertEquals(2, entries.size());
		assertTrue(entries.get("versions.txt").startsWith("Product: Quararix"));
		assertTrue(entries.containsKey("quararix.log"));
	}

	@Test
	public void threadDumpsAreWrittenUntilStoppedAndOldOnesRemoved() throws Exception {
		File dir = ExportLog.getThreamDumpDir();
		assertTrue(dir.getPath().endsWith("logs" + File.separator + "monitor" + File.separator + "threaddump"));
		// The folder is emptied first, so the dump count starts at zero.
		for (File file : dir.listFiles()) {
			file.delete();
		}
		ExportLog.startThreadDump(1);
		assertTrue(ExportLog.isThreadDumping());
		assertEquals(1, ExportLog.getThreadDumpInterval());
		// Polls every 100 ms, at most 50 times (about 5 seconds), until two dumps exist.
		for (int i = 0; i < 50 && dir.list().length < 2; i++) {
			Thread.sleep(100);
		}
		ExportLog.stopThreadDump();
		assertFalse(ExportLog.isThreadDumping());
		// A stopped scheduler reports -1 as its interval.
		assertEquals(-1, ExportLog.getThreadDumpInterval());
		String[] dumps = dir.list();
		// Names begin with yyyy-MM-dd, so sorting puts the oldest first, and even that one must be
		// from today.
		Arrays.sort(dumps);
		assertTrue(dumps[0].startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		File dump = new File(dir, dumps[0]);
		assertTrue(Files.readString(dump.toPath()).contains("\tat "));

		// A dump whose name is dated in the past is removed, while today's dump stays.
		File old = new File(dir, "2020-01-01 00_00_00.txt");
		old.createNewFile();
		ExportLog.removeThreamDumpOldFile();
		assertFalse(old.exists());
		assertTrue(dump.exists());
	}
}
