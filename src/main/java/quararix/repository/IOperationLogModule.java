package quararix.repository;

/**
 * The operation log: records who did what, for the operation types it is set to record.
 */
public interface IOperationLogModule {
	boolean isWirteLog(String typeName);

	void addOperationLog(String userName, String userAlias, String msg, String detail, String sessionId);
}
