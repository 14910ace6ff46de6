/*
 * Rewrites the bundled framework.xml into a temporary configuration, starts the framework from it,
 * and keeps the server address in a static field that every Client reads when it builds request
 * URLs. Each Client constructor calls start first, so the server is up before any request is sent.
 * Only the first caller's catalogtree attributes take effect; later calls with other attributes
 * just return the cached address. A Client's RMI calls, MigrateServlet gets and multipart uploads
 * share one cookie store, so a login made through rmi carries over to the other requests.
 */
package quararix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.framework.Framework;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.XmlUtility;

/**
 * Boots the framework once per test JVM from the shipped framework.xml, on a free port and an
 * in-memory repository, and talks to it over HTTP as one browser session per Client.
 */
public class TestServer {
	private static String base;

	public static synchronized String start() throws Exception {
		// Same as start with no catalogtree attributes, so a server first booted this way never
		// gets any.
		return start(Map.of());
	}

	/**
	 * catalogtree: attributes set on the configuration's catalogtree element.
	 */
	public static synchronized String start(Map<String, String> catalogtree) throws Exception {
		// Checked under the class lock, so concurrent callers boot the framework only once.
		if (base == null) {
			Document doc;
			try (InputStream is = TestServer.class.getClassLoader().getResourceAsStream("framework.xml")) {
				doc = XmlUtility.parse(is);
			}
			Element root = doc.getDocumentElement();
			// Port 0 lets the framework bind to a free port; the real port is read back from
			// getPort after start.
			root.setAttribute("port", "0");
			// Only property children of the first module element are scanned. The one named url is
			// pointed at an H2 in-memory database, where DB_CLOSE_DELAY=-1 keeps the data alive
			// while no connection is open.
			for (Node property : XmlUtility.getChildNodesByTagName(XmlUtility.getChildElementByTagName(root, "module"), "property")) {
				if ("url".equals(((Element) property).getAttribute("name"))) {
					((Element) property).setAttribute("value", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
				}
			}
			// Each entry becomes an attribute of the catalogtree element, e.g. catalogTreeListener
			// mapped to a listener class name. An empty map leaves the element as shipped.
			for (Map.Entry<String, String> attr : catalogtree.entrySet()) {
				XmlUtility.getChildElementByTagName(root, "catalogtree").setAttribute(attr.getKey(), attr.getValue());
			}
			// Framework.start takes a file path, so the edited document is saved to a temporary
			// file that is removed when the JVM exits.
			File config = File.createTempFile("framework", ".xml");
			config.deleteOnExit();
			Files.writeString(config.toPath(), XmlUtility.save(doc));
			Framework.getInstance().start(config.getPath());
			base = "http://localhost:" + Framework.getInstance().getPort();
		}
		return base;
	}

	/**
	 * One browser session: both HttpClients use the same CookieManager, so a session cookie set
	 * through either one is sent by both.
	 */
	public static class Client {
		private final CookieManager cookies = new CookieManager();
		/**
		 * Follows redirects under the NORMAL policy, which is how get lands on an export's
		 * download.
		 */
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
		/**
		 * The default policy does not follow redirects, so callers can see a 302 and its Location
		 * header.
		 */
		private final HttpClient noRedirect = HttpClient.newBuilder().cookieHandler(cookies).build();

		public Client() throws Exception {
			start();
		}

		public Client(String user, String password) throws Exception {
			this();
			// The login answer's result must be true; otherwise the constructor throws rather than
			// return an anonymous session.
			if (!rmi("UserService", "login", user, password).getBoolean("result")) {
				throw new IllegalStateException("login failed: " + user);
			}
		}

		/**
		 * The RMIServlet's answer to a call of method on service with these arguments.
		 */
		public JSONObject rmi(String service, String method, Object... params) throws Exception {
			// Arguments travel as one JSON array in the params field. For example,
			// rmi("UserService", "login", "admin", "admin") posts params=["admin","admin"],
			// URL-encoded, next to className and methodName.
			String body = "className=" + encode(service) + "&methodName=" + encode(method) + "&params=" + encode(JSONArray.fromArray(params).toString());
			HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/vision/RMIServlet"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
			// The HTTP status is not checked; the body is parsed as the servlet's JSON answer with
			// retCode and result.
			return new JSONObject(http.send(request, HttpResponse.BodyHandlers.ofString()).body());
		}

		/**
		 * The result of a call that must succeed.
		 */
		public Object call(String service, String method, Object... params) throws Exception {
			JSONObject answer = rmi(service, method, params);
			// retCode 0 marks success. Any other value fails the test with the service, the method
			// and the result text, which then holds the error message.
			if (answer.getInt("retCode") != 0) {
				throw new AssertionError(service + "." + method + ": " + answer.get("result"));
			}
			return answer.get("result");
		}

		/**
		 * A get of MigrateServlet, following a redirect such as an export's to its download.
		 */
		public HttpResponse<byte[]> get(String query, String... headers) throws Exception {
			return send(http, base + "/vision/MigrateServlet?" + query, headers);
		}

		public HttpResponse<byte[]> getWithoutRedirect(String url, String... headers) throws Exception {
			// A value starting with http, such as a Location header, is used as it is; anything
			// else is taken as a MigrateServlet query string.
			return send(noRedirect, url.startsWith("http") ? url : base + "/vision/MigrateServlet?" + url, headers);
		}

		private static HttpResponse<byte[]> send(HttpClient client, String url, String... headers) throws Exception {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			// headers alternate names and values, e.g. "Range", "bytes=5-9"; the call is skipped
			// when none are given.
			if (headers.length > 0) {
				request.headers(headers);
			}
			return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}

		/**
		 * A multipart post to MigrateServlet: the form fields, and a file under the field "file".
		 */
		public String upload(Map<String, String> fields, String fileName, byte[] file) throws Exception {
			// The boundary is fixed, so it must not occur in any field value or in the file bytes.
			String boundary = "----quararix-test-boundary";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				// Each field is one part: the delimiter line, Content-Disposition with the field
				// name, a blank line, the value, then CRLF.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file);
			// CRLF ends the file bytes before the closing delimiter, whose trailing dashes mark
			// the end of the body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/vision/MigrateServlet"))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
			return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
		}

		private static String encode(String s) throws IOException {
			// Form encoding in UTF-8, where a space becomes a plus sign.
			return URLEncoder.encode(s, StandardCharsets.UTF_8);
		}
	}
}
