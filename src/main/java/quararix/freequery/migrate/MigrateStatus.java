package quararix.freequery.migrate;

/**
 * What a migration in progress is doing, kept in the session for type=getStatus.
 */
public class MigrateStatus {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
