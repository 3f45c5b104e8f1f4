/*
 * Base Hibernate user type that keeps a value of type T as JSON in one VARCHAR column, using one
 * shared Jackson mapper. Reading parses the column text into getClazz(); writing serialises the
 * value, and null maps to SQL NULL both ways. Copying, caching (disassemble and assemble) and
 * replace all go through the same JSON conversion, so any value stored this way must survive a
 * write and read by the mapper.
 */
package si.quasara.blagajna.common.data;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stores an object as JSON text in one column. The subclass names the object's class.
 */
public abstract class JsonUserType<T> implements UserType {

	/**
	 * Maps to a single VARCHAR column.
	 */
	private static final int[] SQL_TYPES = {Types.VARCHAR};

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * Used both as returnedClass and as the target type when parsing, so it must be the concrete
	 * class that the JSON deserialises into.
	 */
	protected abstract Class<T> getClazz();

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class returnedClass() {
		return getClazz();
	}

	/**
	 * Delegates to T's own equals, which Hibernate's dirty check relies on. With identity
	 * equality, every JSON copy would look changed.
	 */
	public boolean equals(Object x, Object y) throws HibernateException {
		return x == null ? y == null : x.equals(y);
	}

	/**
	 * x must not be null, or this throws NullPointerException.
	 */
	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}

	/**
	 * Only the first column name is read. A NULL column gives null, and anything else is parsed as
	 * JSON.
	 */
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		String json = rs.getString(names[0]);
		return json == null ? null : fromJson(json);
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
		} else {
			st.setString(index, toJson(value));
		}
	}

	/**
	 * Jackson's IOException is wrapped in a HibernateException, so failures surface as Hibernate
	 * errors.
	 */
	private String toJson(Object value) {
		try {
			return OBJECT_MAPPER.writeValueAsString(value);
		} catch (IOException e) {
			throw new HibernateException(e);
		}
	}

	private T fromJson(String json) {
		try {
			return OBJECT_MAPPER.readValue(json, getClazz());
		} catch (IOException e) {
			throw new HibernateException(e);
		}
	}

	/** The object may be changed in place, so Hibernate works on a copy made through JSON. */
	public Object deepCopy(Object value) throws HibernateException {
		// Anything the mapper does not write, or cannot read back, is lost in the copy.
		return value == null ? null : fromJson(toJson(value));
	}

	public boolean isMutable() {
		return true;
	}

	/**
	 * The cache holds the JSON string; assemble later casts it back to String and parses it.
	 */
	public Serializable disassemble(Object value) throws HibernateException {
		return value == null ? null : toJson(value);
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached == null ? null : fromJson((String) cached);
	}

	/**
	 * Ignores target and returns a fresh copy of original.
	 */
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}
}
