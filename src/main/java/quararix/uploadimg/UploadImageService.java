/*
 * Moves single image records between the database and XML. Export loads a record by id and streams
 * it as SAX events. Import reads an uploadImage element back and saves it, updating an existing
 * row or inserting a new one. Both directions go through the shared UploadImageDAO singleton; the
 * injected daoModule is used only by activate to register the UploadImage class, so setDaoModule
 * must run before activate. Deletion is passed straight to the DAO's named query.
 */
package quararix.uploadimg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.framework.IModule;
import quararix.repository.IDAOModule;
import quararix.uploadimg.repository.UploadImage;
import quararix.uploadimg.repository.UploadImageDAO;
import quararix.util.XmlUtility;

public class UploadImageService implements IModule,IUploadImageService
{

	/**
	 * Eagerly created single instance returned by getInstance, so all callers share its injected
	 * daoModule.
	 */
	private static UploadImageService instance = new UploadImageService();

	public void UploadImageService()
	{
		
	}
	
	public static UploadImageService getInstance()
	{
		return instance;
	}
	
	@Override
	public void activate()
	{
		daoModule.addPOJOClass(UploadImage.class);
	}

	private IDAOModule daoModule;
	
	public IDAOModule getDaoModule() 
	{
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) 
	{
		this.daoModule = daoModule;
	}

	@Override
	public void exportUploadImage(String id, TransformerHandler handler)
			throws SAXException 
			{
			// An unknown id writes nothing to the handler, so the output simply has no uploadImage
			// element.
			UploadImage upImg = UploadImageDAO.getInstance().load(id);
			if (null == upImg)
			{
				return;
			}

			AttributesImpl attris = new AttributesImpl();
			XmlUtility.addAttribute(attris, "id", upImg.getId());
			// Null mark, resId and dates are written as empty strings, so a round trip brings
			// mark and resId back as "" rather than null.
			XmlUtility.addAttribute(attris, "imageMark", null == upImg.getImageMark() ? "" : upImg.getImageMark());
			XmlUtility.addAttribute(attris, "name", upImg.getName());
			XmlUtility.addAttribute(attris, "resId", null == upImg.getResId() ? "" : upImg.getResId());
			XmlUtility.addAttribute(attris, "createdDate", null == upImg.getCreatedDate() ? "" : upImg.getCreatedDate().toString());
			XmlUtility.addAttribute(attris, "lastModifiedDate", null == upImg.getLastModifiedDate() ? "" : upImg.getLastModifiedDate().toString());
	
			// Output shape: an uploadImage element carrying the attributes and wrapping one
			// content element whose text is a CDATA section.
			handler.startElement("", "", "uploadImage", attris);
	
			handler.startElement("", "", "content", new AttributesImpl());
			handler.startCDATA();
			// Null content is written as an empty CDATA section.
			char[] buff = (upImg.getContent() == null ? new char[0] : upImg.getContent().toCharArray());
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "content");
	
			handler.endElement("", "", "uploadImage");			
	}
	
	@Override
	public void importUploadImage(Element parentElement) 
	{
		if (parentElement == null)
		{
			return;
		}
		
		Element imageElem;
		String rootNodeName = "uploadImage";
		// Accepts either the uploadImage element itself or a parent that holds it as a child; any
		// other element is ignored.
		if (rootNodeName.equals(parentElement.getNodeName()))
			imageElem = parentElement;
		else
			imageElem = XmlUtility.getChildElementByTagName(parentElement, rootNodeName);
		if (null == imageElem)
		{
			return;
		}
		
		String id = imageElem.getAttribute("id");
		String name = imageElem.getAttribute("name");
		String imageMark = imageElem.getAttribute("imageMark");
		String resId = imageElem.getAttribute("resId");
		String createdDate = imageElem.getAttribute("createdDate");
		String lastModifiedDate = imageElem.getAttribute("lastModifiedDate");
	
		Element contentElement = XmlUtility.getChildElementByTagName(imageElem, "content");
		// If there is no content element, the stored content is null.
		String content = (contentElement == null ? null : XmlUtility.getTextContent(contentElement));

		// Loading by id first makes import update an existing row in place instead of adding a
		// duplicate. Attributes absent from the element come back from getAttribute as empty
		// strings.
		UploadImage upImg = UploadImageDAO.getInstance().load(id);
		if (null == upImg)
		{
			upImg = new UploadImage();
		}
		
		upImg.setContent(content);
		upImg.setId(id);
		upImg.setImageMark(imageMark);
		upImg.setName(name);
		upImg.setResId(resId);
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date cDate;
		try
		{		
			// Both dates must match the pattern. An empty value throws ParseException, which is
			// only printed; if createdDate fails, lastModifiedDate is not parsed either. The
			// record is still saved below with its other fields.
			cDate = sdf.parse(createdDate);
			upImg.setCreatedDate(cDate);
			Date lDate = sdf.parse(lastModifiedDate);
			upImg.setLastModifiedDate(lDate);
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		UploadImageDAO.getInstance().save(upImg);		
	}

	@Override
	public int deleteImgById(String id) 
	{
		// Returns the int result of the DAO's named delete query for this id.
		return UploadImageDAO.getInstance().deleteImgById(id);
	}

}
