/*
 * A department as seen here: it exposes only its id.
 */
package quararix.user;

public interface IDepartment {
	String getId();
}
