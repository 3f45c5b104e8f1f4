/*
 * Hibernate user type that keeps a java.awt.Point in one VARCHAR column as "x,y". For example,
 * Point(3, 4) is stored as "3,4" and parsed back on read. Point is mutable, so copies, cache
 * entries and replacements are new Point instances. null maps to SQL NULL both ways.
 */
package si.quasara.blagajna.common.data;

import java.awt.Point;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Stores a grid cell as "x,y" in one column.
 */
public class PointUserType implements UserType {

	private static final int[] SQL_TYPES = {Types.VARCHAR};

	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	public Class returnedClass() {
		return Point.class;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		return x == null ? y == null : x.equals(y);
	}

	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		// A NULL column gives null.
		String value = rs.getString(names[0]);
		if (value == null) {
			return null;
		}
		// Spaces around each number are trimmed, so "3, 4" also reads as (3, 4). Text without a
		// comma throws ArrayIndexOutOfBoundsException, and a non-integer part throws
		// NumberFormatException.
		String[] split = value.split(",");
		return new Point(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()));
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
		} else {
			Point point = (Point) value;
			// Written with no space, in the same form that nullSafeGet splits.
			st.setString(index, point.x + "," + point.y);
		}
	}

	public Object deepCopy(Object value) throws HibernateException {
		// Uses Point's copy constructor, so later changes to the entity's point do not affect the
		// snapshot.
		return value == null ? null : new Point((Point) value);
	}

	public boolean isMutable() {
		return true;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		// java.awt.Point is Serializable, so the cached form is just a copy of the point.
		return (Serializable) deepCopy(value);
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		// The cached value is a Point, which deepCopy casts and copies again.
		return deepCopy(cached);
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}
}
