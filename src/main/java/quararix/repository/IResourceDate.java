package quararix.repository;

import java.util.Date;

/**
 * A stored object with its creation and last change times; the DAO sets them on save and update.
 */
public interface IResourceDate {
	Date getCreatedDate();

	void setCreatedDate(Date createdDate);

	Date getLastModifiedDate();

	void setLastModifiedDate(Date lastModifiedDate);
}
