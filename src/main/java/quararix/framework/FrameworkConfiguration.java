package quararix.framework;

import org.w3c.dom.Document;

/**
 * The framework configuration document: its root holds the port and product name, the module
 * elements and the settings elements of modules such as catalogtree.
 */
public class FrameworkConfiguration {
	private final Document document;

	public FrameworkConfiguration(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
