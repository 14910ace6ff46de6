package quararix.util;

/**
 * Repository database kinds. H2 is the one this server runs on; the others are named by upgrade
 * code that treats them specially.
 */
public enum DBType {
	H2,
	DB2,
	DB2_V9,
	DB2_400,
	ORACLE,
	ORACLE_OCI,
	SYBASE,
	GBASE8T,
	GBASE8S_V84,
}
