/*
 * Singleton data access for UploadImage rows keyed by a String id, built on AbstractDAO and bound
 * at construction to the catalog tree module's DAO module. Lookups by resource id, with or without
 * a mark, run named queries and treat more than one match as duplicates. Deletes run named queries
 * and return their int result.
 */
package quararix.uploadimg.repository;

import java.util.List;

import quararix.catalogtree.CatalogTreeModule;
import quararix.repository.AbstractDAO;

public class UploadImageDAO extends AbstractDAO<UploadImage, String>
{
	private static UploadImageDAO instance = new UploadImageDAO();

	public static UploadImageDAO getInstance() {
		return instance;
	}

	UploadImageDAO() {
		super(CatalogTreeModule.getInstance().getDaoModule());
	}
	
	/**
	 * With several matches the first is kept and returned and the rest are deleted; for example,
	 * three rows delete indexes 1 and 2. No match returns null.
	 */
	public UploadImage getByResId(String resId){
		List<UploadImage> imgs = findByNamedQuery("UploadImage.getByResId",new Object[] { resId });
		if(imgs.size() > 1){
			for(int i = 1; i < imgs.size(); i++)
				this.delete(imgs.get(i));
			return imgs.get(0);
		}
		if(imgs.size() == 1)
			return imgs.get(0);
		return null;
	}
	
	/**
	 * Same duplicate rule as getByResId, applied to each resource id and mark pair.
	 */
	public UploadImage getByResIdAndMark(String resId, String imgMark){
		List<UploadImage> imgs = findByNamedQuery("UploadImage.getByResIdAndMark",new Object[] { resId, imgMark });
		if(imgs.size() > 1){
			for(int i = 1; i < imgs.size(); i++)
				this.delete(imgs.get(i));
			return imgs.get(0);
		}
		if(imgs.size() == 1)
			return imgs.get(0);
		return null;
	}
	
	public int deleteImgById(String id)
	{
		return executeNamedQuery("UploadImage.deleteById", new Object[] { id });
	}
	
	public int deleteByResId(String resId){
		return executeNamedQuery("UploadImage.deleteByResId", new Object[] { resId });
	}
	
	public int deleteByResIdAndMark(String resId, String imgMark){
		return executeNamedQuery("UploadImage.deleteByResIdAndMark", new Object[] { resId, imgMark });
	}
}
