package quararix.uploadimg;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Uploaded images: written into and read from export XML, and deleted by id.
 */
public interface IUploadImageService {
	void exportUploadImage(String id, TransformerHandler handler) throws SAXException;

	void importUploadImage(Element parentElement);

	int deleteImgById(String id);
}
