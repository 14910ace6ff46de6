package quararix.catalogtree;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.SAXException;

/**
 * Writes the server's sessions for the log export. The repository restore interrupts its
 * recording and starts it again.
 */
public interface IExportSessions {
	void exportSessions(OutputStream out) throws IOException, SAXException;

	void interruptSessionThread();

	void startSessionThread();
}
