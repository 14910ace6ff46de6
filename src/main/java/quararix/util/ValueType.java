package quararix.util;

/**
 * Column kinds of the upgrade helper: ASCII is long text (a CLOB).
 */
public enum ValueType {
	STRING,
	ASCII,
	INTEGER,
	DATETIME,
}
