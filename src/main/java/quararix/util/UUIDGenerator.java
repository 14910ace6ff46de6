package quararix.util;

import java.util.UUID;

public class UUIDGenerator {
	/**
	 * A new id: "I" and 32 hex digits, the form of the seeded ids.
	 */
	public static String generate() {
		return "I" + UUID.randomUUID().toString().replace("-", "");
	}
}
