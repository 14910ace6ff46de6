package quararix.catalogtree;

/**
 * Audit status of a resource; WAITING and IMPORTWAITING wait for an audit.
 */
public enum ResourceStatus {
	NULL,
	WAITING,
	IMPORTWAITING,
}
