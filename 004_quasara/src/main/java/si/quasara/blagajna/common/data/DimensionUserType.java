/*
 * A Hibernate UserType that stores java.awt.Dimension in two integer columns, width first and
 * height second. A read gives null when the width column is SQL NULL, and writing null puts NULL
 * in both columns. Because Dimension is mutable, deepCopy, assemble, disassemble and replace all
 * build new instances, so later edits to an entity's Dimension do not change Hibernate's copy.
 */
package si.quasara.blagajna.common.data;

import java.awt.Dimension;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class DimensionUserType implements UserType {
    /**
     * The array order fixes the column order, width then height; nullSafeSet reuses it for the
     * NULL types.
     */
    private static final int[] SQL_TYPES = {Types.INTEGER, Types.INTEGER};

    @Override public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override public Class returnedClass() {
        return Dimension.class;
    }

    @Override public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner) throws HibernateException, SQLException {
        // Only width is tested for NULL, and wasNull must come straight after reading that column.
        // A stored width of 200 with a NULL height gives Dimension(200, 0).
        int width = resultSet.getInt((names[0]));
        if (resultSet.wasNull())
            return null;

        int height = resultSet.getInt(names[1]);
        return new Dimension(width, height);
    }

    /**
     * The two values go into the consecutive parameters index and index + 1, in the same order as
     * the columns.
     */
    @Override public void nullSafeSet(PreparedStatement preparedStatement, Object dimension, int index) throws HibernateException, SQLException {
        if (dimension == null) {
            preparedStatement.setNull(index, SQL_TYPES[0]);
            preparedStatement.setNull(index + 1, SQL_TYPES[1]);
        } else {
            preparedStatement.setInt(index, ((Dimension) dimension).width);
            preparedStatement.setInt(index + 1, ((Dimension) dimension).height);
        }
    }

    @Override public Object deepCopy(Object value) throws HibernateException {
        // The copy constructor takes width and height into a new, independent instance.
        return value == null ? null : new Dimension((Dimension) value);
    }

    @Override public boolean isMutable() {
        return true;
    }

    @Override public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return deepCopy(cached);
    }

    @Override public Serializable disassemble(Object value) throws HibernateException {
        // The cast holds because java.awt.Dimension is Serializable.
        return (Serializable) deepCopy(value);
    }

    @Override public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return deepCopy(original);
    }

    @Override public int hashCode(Object x) throws HibernateException {
        // x must be non-null here, or NullPointerException is thrown.
        return x.hashCode();
    }

    @Override public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) return true;
        if (null == x || null == y) return false;
        // Dimension.equals compares width and height, so two separate instances of 3x4 are equal.
        return x.equals(y);
    }
}
