/*
 * Error codes whose text MessageHelper reads from the resource named after this class.
 */
package quararix.util;

public enum CommonErrorCode {
	UNKOWN_ERROR,
	SESSION_INVALID,
	SQL_ERROR,
	GET_CONNECTION_FAIL,
	;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	@Override
	public String toString() {
		// A code with no message reads as its own name.
		return helper.getMessage(name());
	}
}
