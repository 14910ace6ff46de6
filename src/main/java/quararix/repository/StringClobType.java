/*
 * Lets Hibernate keep a String property in one CLOB column. Reading and binding go to an
 * UpgradeTask instance, so entities handle CLOBs the same way upgrade steps do.
 */
package quararix.repository;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

import quararix.util.DBType;

/**
 * Hibernate type of a String property kept in a CLOB column, read and bound as the upgrade tasks
 * do it.
 */
public class StringClobType implements UserType {
	/**
	 * An UpgradeTask kept only for its nullSafeGet and nullSafeSet; this class calls neither
	 * doUpgrade nor getNewVersion.
	 */
	private static final UpgradeTask HELPER = new UpgradeTask() {
		@Override
		public boolean doUpgrade(java.sql.Connection conn, DBType type) {
			return false;
		}

		@Override
		public String getNewVersion() {
			return null;
		}
	};

	public int[] sqlTypes() {
		return new int[] { Types.CLOB };
	}

	public Class<?> returnedClass() {
		return String.class;
	}

	public boolean equals(Object x, Object y) {
		return Objects.equals(x, y);
	}

	public int hashCode(Object x) {
		return Objects.hashCode(x);
	}

	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
		// Only the first column name is used; findColumn turns it into the index the helper reads
		// by, and a null CLOB comes back as null.
		return HELPER.nullSafeGet(rs, rs.findColumn(names[0]));
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
		// The database kind is fixed as H2; the helper's binding ignores it, so null binds a null
		// CLOB and text binds a character stream of its length.
		HELPER.nullSafeSet(DBType.H2, st, (String) value, index);
	}

	public Object deepCopy(Object value) {
		// Strings cannot change, so handing back the same value is a full copy, as isMutable
		// states.
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) {
		// A String is Serializable, so the cast holds for every value this type returns.
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}
