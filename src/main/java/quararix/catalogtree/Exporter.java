package quararix.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * Writes the resources of the types it accepts into a resource export.
 */
public interface Exporter {
	boolean accept(ICatalogElement element);

	void export(ICatalogElement element, TransformerHandler handler) throws SAXException;
}
