/*
 * States of the search index, as IMetadataModule.getIndexStatus reports them.
 */
package quararix.index;

public enum IndexStatus {
	EMPTY,
	AVAILABLE,
	REBUILDING,
}
