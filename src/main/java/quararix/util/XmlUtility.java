package quararix.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;

/**
 * DOM and SAX helpers. Parse and write failures are unchecked, as UNKOWN_ERROR.
 */
public class XmlUtility {

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document newDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public static Document parse(String xml) {
		return parse(new InputSource(new StringReader(xml)));
	}

	public static Document parse(InputStream is) {
		return parse(new InputSource(is));
	}

	private static Document parse(InputSource source) {
		try {
			return newBuilder().parse(source);
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * The document as text, without the XML declaration.
	 */
	public static String save(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * The first child element with that tag name, or null; a null parent gives null.
	 */
	public static Element getChildElementByTagName(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	public static List<Node> getChildNodesByTagName(Element parent, String name) {
		List<Node> result = new ArrayList<Node>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				result.add(node);
			}
		}
		return result;
	}

	public static String getTextContent(Element element) {
		return element.getTextContent();
	}

	/**
	 * Sets the bean properties named by the element's attributes and child elements, as
	 * setProperty does; a null element changes nothing.
	 */
	public static void loadObject(Element element, Object bean) {
		if (element == null) {
			return;
		}
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			setProperty(bean, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				setProperty(bean, node.getNodeName(), node.getTextContent().trim());
			}
		}
	}

	/**
	 * Calls the bean's one-argument setter of that property. A text value is converted to the
	 * setter's String, int or boolean; any other value is passed when the setter takes its type.
	 * A property without such a setter is skipped.
	 */
	public static void setProperty(Object bean, String name, Object value) {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
				Class<?> type = method.getParameterTypes()[0];
				Object arg;
				if (type.isInstance(value)) {
					arg = value;
				} else if (type == int.class || type == Integer.class) {
					arg = Integer.valueOf((String) value);
				} else if (type == boolean.class || type == Boolean.class) {
					arg = Boolean.valueOf((String) value);
				} else {
					continue;
				}
				try {
					method.invoke(bean, arg);
				} catch (Exception e) {
					throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(name);
				}
				return;
			}
		}
	}

	/**
	 * A SAX handler writing UTF-8 XML to the stream; CDATA sections stay CDATA.
	 */
	public static TransformerHandler newTransformerHandler(OutputStream os) {
		try {
			SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
			TransformerHandler handler = factory.newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			handler.setResult(new StreamResult(os));
			return handler;
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * A null value is written as an empty string.
	 */
	public static void addAttribute(AttributesImpl attrs, String name, String value) {
		attrs.addAttribute("", "", name, "CDATA", value == null ? "" : value);
	}
}
