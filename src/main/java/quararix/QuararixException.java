package quararix;

/**
 * The product's unchecked exception. Its message is the text of its error code; the detail holds
 * what the code's text cannot know, such as the id of the element concerned.
 */
public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String detail;

	public QuararixException(Object errorCode) {
		super(String.valueOf(errorCode));
	}

	public QuararixException(Object errorCode, Throwable cause) {
		super(String.valueOf(errorCode), cause);
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getDetail() {
		return detail;
	}
}
