/*
 * Implements IResourcePermissionAuthorization with fixed answers. config does no setup,
 * shallValidate accepts only elements whose type is SIMPLE_REPORT, and isAccessible returns the
 * same constant for every call. A private routine parses a settings XML stream with DOCTYPE
 * declarations disabled. It reads the text of the first server, port, name, password and
 * serviceName elements into local variables. Parser configuration and SAX errors are logged rather
 * than thrown, while an IOException from parsing propagates to the caller.
 */
package quararix.catalogtree.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import quararix.catalogtree.ICatalogElement;

public class ResourcePermissionAuthorizationTest implements IResourcePermissionAuthorization {

    private static final Logger logger = Logger.getLogger(ResourcePermissionAuthorizationTest.class);
	/**
	 * Accepts the servlet context and does nothing with it, so the class needs no setup before its
	 * checks are called.
	 */
	public void config(ServletContext ctx) throws IOException {
	}

	private void init(InputStream is) throws IOException {
		String server = "";
        int port = 0;
        String name = "";
        String password = "";
        String serviceName = "";
        String encoding = "";
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations disallowed, any input that carries one fails in parse with
			// a SAXException, which is logged below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			
            NodeList nl = doc.getElementsByTagName("server");
            Node node = nl.item(0);
            // Each value is the text of the first child node of the first matching element, so the
            // element must be present and hold text; an absent or empty element makes this lookup
            // throw a NullPointerException.
            server = node.getFirstChild().getNodeValue();

            nl = doc.getElementsByTagName("port");
            node = nl.item(0);
            // The port text must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException, which neither catch below handles.
            port = Integer.parseInt(node.getFirstChild().getNodeValue());

            nl = doc.getElementsByTagName("name");
            node = nl.item(0);
            name = node.getFirstChild().getNodeValue();

            nl = doc.getElementsByTagName("password");
            node = nl.item(0);
            password = node.getFirstChild().getNodeValue();

            nl = doc.getElementsByTagName("serviceName");
            node = nl.item(0);
            serviceName = node.getFirstChild().getNodeValue();

            nl = doc.getElementsByTagName("encoding");

		} catch (ParserConfigurationException e) {
			logger.error("Error", e);
		} catch (SAXException e) {
			logger.error("Error", e);
		}
	}
	
	/**
	 * A null element is never validated; otherwise the type must equal SIMPLE_REPORT exactly, so
	 * simple_report gives false.
	 */
	public boolean shallValidate(ICatalogElement element) {
		if(element != null){
			return element.getType().equals("SIMPLE_REPORT");
		}else{
			return false;
		}
	}

	/**
	 * Ignores the user name, the operation type and the element list, and returns 3 for every
	 * call.
	 */
	public int isAccessible(String username, String operateType, List<ICatalogElement> element) {
		return 3;
	}
	
}
