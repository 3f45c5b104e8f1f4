/*
 * Maps a java.awt.Color to one nullable INTEGER column for Hibernate. nullSafeSet writes the
 * color's 24-bit RGB value, and nullSafeGet builds a Color from it. SQL NULL stands for a null
 * color in both directions. Because the type reports itself as immutable, the copy, cache and
 * merge methods all hand back the instance they are given.
 */
package si.quasara.common.data.hibernate;

import java.awt.Color;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Stores a Color as its RGB value in one integer column.
 */
public class ColorUserType implements UserType {

    private static final int[] SQL_TYPES = {Types.INTEGER};

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return Color.class;
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        return x == null ? y == null : x.equals(y);
    }

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
        int rgb = rs.getInt(names[0]);
        // getInt returns 0 for SQL NULL, so wasNull must be checked after it, or a null color
        // would come back as black.
        return rs.wasNull() ? null : new Color(rgb);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.INTEGER);
        } else {
            // The mask drops the alpha byte. Opaque red, whose getRGB is 0xFFFF0000 (a negative
            // int), is stored as 0xFF0000, which is 16711680. new Color(int) reads that back as
            // opaque, so translucency is not kept.
            st.setInt(index, ((Color) value).getRGB() & 0xFFFFFF);
        }
    }

    /**
     * Handing back the same instance is enough because a Color's components cannot be changed
     * after it is built.
     */
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
