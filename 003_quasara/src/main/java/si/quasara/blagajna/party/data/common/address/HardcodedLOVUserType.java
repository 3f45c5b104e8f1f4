/*
 * Hibernate mapping that stores a list value as its code in a single VARCHAR column and reads it
 * back through the subclass's getByCode. On reads SQL NULL becomes null, and on writes null
 * becomes SQL NULL, so getCode and getByCode are only called with non-null input. Values count as
 * immutable, so copies and merges reuse the same object, and cache entries hold the code string.
 */
package si.quasara.blagajna.party.data.common.address;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Stores a value of a list that the program holds itself (countries, municipalities, languages) by
 * its code. The subclass turns codes into values and back.
 */
public abstract class HardcodedLOVUserType implements UserType {

	private static final int[] SQL_TYPES = {Types.VARCHAR};

	private final Class<?> returnedClass;

	protected HardcodedLOVUserType(Class<?> returnedClass) {
		this.returnedClass = returnedClass;
	}

	protected abstract Object getByCode(String code);

	protected abstract String getCode(Object value);

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class returnedClass() {
		return returnedClass;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		// Two nulls are equal; otherwise the value's own equals decides.
		return x == null ? y == null : x.equals(y);
	}

	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		String code = rs.getString(names[0]);
		return code == null ? null : getByCode(code);
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
		} else {
			st.setString(index, getCode(value));
		}
	}

	public Object deepCopy(Object value) throws HibernateException {
		// No copy is made because isMutable reports the values as immutable.
		return value;
	}

	public boolean isMutable() {
		return false;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		// The cache entry is the code string, the same form that is written to the column.
		return value == null ? null : getCode(value);
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		// Cast back to the String that disassemble produced, then resolved by the subclass.
		return cached == null ? null : getByCode((String) cached);
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}
}
