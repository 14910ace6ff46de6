package quararix.metadata;

import java.util.Map;
import java.util.Set;

import quararix.index.IndexStatus;

/**
 * The search index of resources.
 */
public interface IMetadataModule {
	void addDocument(String id);

	void addDocuments(Set<String> ids);

	void deleteDocument(String id);

	/**
	 * Keys are resource ids, values their types.
	 */
	void deleteDocumentsWithType(Map<String, String> documents);

	void beginAddCache();

	void endAddCache();

	IndexStatus getIndexStatus();

	void cleanAndRebuildAllIndex();

	String getIndexDirectory();
}
