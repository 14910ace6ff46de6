/*
 * Gives the repository's database kind and the details for connecting to it.
 */
package quararix.repository;

import quararix.connectionpool.IConnectionInfo;
import quararix.util.DBType;

public interface IRepository {
	DBType getDatabaseType();

	IConnectionInfo getConnectionInfo();
}
