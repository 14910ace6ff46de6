/*
 * Maps one row of t_upload_image for Hibernate. The named queries find or delete images by id, by
 * owning resource id, or by resource id together with image mark.
 */
package quararix.uploadimg.repository;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An uploaded image, such as a custom icon; resId and imageMark tell which resource uses it and
 * how. The content is the image as text.
 */
@Entity
@Table(name = "t_upload_image")
@NamedQueries({
	// Parameters are positional, in the order they appear: resId first, then imageMark.
	@NamedQuery(name = "UploadImage.getByResId", query = "from UploadImage img where img.resId = ?"),
	@NamedQuery(name = "UploadImage.getByResIdAndMark", query = "from UploadImage img where img.resId = ? and img.imageMark = ?"),
	@NamedQuery(name = "UploadImage.deleteById", query = "delete from UploadImage img where img.id = ?"),
	@NamedQuery(name = "UploadImage.deleteByResId", query = "delete from UploadImage img where img.resId = ?"),
	@NamedQuery(name = "UploadImage.deleteByResIdAndMark", query = "delete from UploadImage img where img.resId = ? and img.imageMark = ?")
})
public class UploadImage implements Serializable {
	private static final long serialVersionUID = 1L;

	// Key column c_id; nothing here generates it, so it has to be set before the entity is saved.
	private String id;
	private String name;
	// Stored in c_content as a CLOB through StringClobType, so its length is not held to a varchar
	// size.
	private String content;
	// The getByResId and deleteByResId queries select images by this value.
	private String resId;
	// These two times sit in c_created and c_lastmodified; nothing in this class fills them.
	private Date createdDate;
	private Date lastModifiedDate;
	private String imageMark;

	// The mapping annotations sit on the getters, so Hibernate reads and writes the fields through
	// these accessors.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Makes Hibernate use StringClobType for this column in place of its default String mapping.
	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Column(name = "c_created")
	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	@Column(name = "c_lastmodified")
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	// Narrows the resource id queries when an image has to be picked by its mark.
	@Column(name = "c_image_mark")
	public String getImageMark() {
		return imageMark;
	}

	public void setImageMark(String imageMark) {
		this.imageMark = imageMark;
	}
}
