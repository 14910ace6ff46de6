/*
 * Stand-in for the product's session manager, which is not part of this program. It records the
 * HTTP sessions the server creates (unless interrupted, as during a repository restore) and
 * writes them as XML for the log export; it neither limits nor ends sessions.
 */
package quararix.sessions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.IExportSessions;
import quararix.state.StateModule;
import quararix.user.IUser;
import quararix.util.XmlUtility;

public class ExportSessions implements IExportSessions, HttpSessionListener {
	private final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();
	private volatile boolean recording = true;

	public void sessionCreated(HttpSessionEvent event) {
		if (recording) {
			sessions.put(event.getSession().getId(), event.getSession());
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		sessions.remove(event.getSession().getId());
	}

	/**
	 * One session element per recorded session: id, creation and last access time, user.
	 */
	public void exportSessions(OutputStream out) throws IOException, SAXException {
		TransformerHandler handler = XmlUtility.newTransformerHandler(out);
		handler.startDocument();
		handler.startElement("", "", "sessions", new AttributesImpl());
		for (HttpSession session : sessions.values()) {
			AttributesImpl attrs = new AttributesImpl();
			try {
				IUser user = (IUser) session.getAttribute(StateModule.CURRENT_USER);
				XmlUtility.addAttribute(attrs, "id", session.getId());
				XmlUtility.addAttribute(attrs, "created", new Date(session.getCreationTime()).toString());
				XmlUtility.addAttribute(attrs, "lastAccessed", new Date(session.getLastAccessedTime()).toString());
				XmlUtility.addAttribute(attrs, "user", user == null ? "" : user.getName());
			} catch (IllegalStateException e) {
				continue;
			}
			handler.startElement("", "", "session", attrs);
			handler.endElement("", "", "session");
		}
		handler.endElement("", "", "sessions");
		handler.endDocument();
	}

	public void interruptSessionThread() {
		recording = false;
	}

	public void startSessionThread() {
		recording = true;
	}
}
