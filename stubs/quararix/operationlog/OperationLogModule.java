/*
 * Stand-in for the product's operation log module, which is not part of this program. It records
 * the operation types named in its "types" setting as one line each on its own log4j logger,
 * which the shipped log configuration writes to the log file; it keeps no table of entries and
 * offers no search over them.
 */
package quararix.operationlog;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.repository.IOperationLogModule;
import quararix.util.StringUtil;

public class OperationLogModule implements IOperationLogModule {
	private static final Logger log = Logger.getLogger(OperationLogModule.class);

	private final Set<String> types = new HashSet<String>();

	/**
	 * The operation types to record, as a comma list.
	 */
	public void setTypes(String types) {
		for (String type : StringUtil.split(types, ",")) {
			this.types.add(type.trim());
		}
	}

	public boolean isWirteLog(String typeName) {
		return types.contains(typeName);
	}

	public void addOperationLog(String userName, String userAlias, String msg, String detail, String sessionId) {
		log.info("user=" + userName + "; alias=" + userAlias + "; operation=" + msg + "; detail=" + detail + "; session=" + sessionId);
	}
}
