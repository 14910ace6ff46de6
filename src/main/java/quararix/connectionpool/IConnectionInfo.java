/*
 * Connection settings of a data source: driver, URL, charset and maximum connection count.
 */
package quararix.connectionpool;

import quararix.util.DBType;

public interface IConnectionInfo {
	DBType getDriverType();

	String getDriver();

	String getUrl();

	String getDbCharset();

	int getMaxConnection();
}
