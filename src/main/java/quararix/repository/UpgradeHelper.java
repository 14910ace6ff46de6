/*
 * Answers whether a table or a column exists by scanning JDBC metadata. It also builds the create
 * table and add column statements that upgrade tasks run. Both builders map each ValueType to one
 * SQL type.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * Schema helpers for upgrade tasks. Table and column names are compared without regard to case.
 */
public class UpgradeHelper {

	public static boolean isTableExists(Connection conn, String table) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		// Every table of every catalog and schema is listed and matched here, so the match ignores
		// how the database stores name case; the first match returns true.
		try (ResultSet rs = meta.getTables(null, null, null, new String[] { "TABLE" })) {
			while (rs.next()) {
				if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isFieldExists(Connection conn, String table, String column) throws SQLException {
		DatabaseMetaData meta = conn.getMetaData();
		// All columns of all tables are scanned, not just those of the named table; the row must
		// match both table and column name.
		try (ResultSet rs = meta.getColumns(null, null, null, null)) {
			while (rs.next()) {
				if (table.equalsIgnoreCase(rs.getString("TABLE_NAME")) && column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A create table statement: columns, types and nullable flags line up by position, and the
	 * primary key columns follow.
	 */
	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types, boolean[] nullable, String[] primaryKey) {
		StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			// types and nullable are read at the same index as columns, so they must be at least
			// as long.
			sql.append(columns[i]).append(' ').append(getSQLType(types[i]));
			if (!nullable[i]) {
				sql.append(" not null");
			}
			// The trailing comma is always followed by the primary key clause: columns a, b as
			// STRING, INTEGER, nullable false, true and key a give create table t (a varchar(255)
			// not null, b integer, primary key (a)).
			sql.append(", ");
		}
		sql.append("primary key (").append(String.join(", ", primaryKey)).append("))");
		return sql.toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String column, ValueType valueType, boolean nullable) {
		// e.g. column c as INTEGER, not nullable, gives alter table t add c integer not null.
		return "alter table " + table + " add " + column + " " + getSQLType(valueType) + (nullable ? "" : " not null");
	}

	private static String getSQLType(ValueType type) {
		switch (type) {
		case ASCII:
			return "clob";
		case INTEGER:
			return "integer";
		case DATETIME:
			return "timestamp";
		// STRING and any kind not named above become varchar(255).
		default:
			return "varchar(255)";
		}
	}
}
