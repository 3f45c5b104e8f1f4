/*
 * Hibernate mapping that stores a Privilege as its integer id in a single INTEGER column. Reads
 * look the id up with Privilege.getPrivilege and writes take getId, and null passes through as SQL
 * NULL in both directions. Privileges count as immutable, so copies and merges reuse the same
 * instance instead of building new ones.
 */
package si.quasara.blagajna.user.data;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Stores a Privilege by its id and reads it back from the registry of Privilege constants.
 */
public class PrivilegeUserType implements UserType {

    private static final int[] SQL_TYPES = {Types.INTEGER};

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return Privilege.class;
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        // Compared by identity: two values are equal only when they are the same object.
        return x == y;
    }

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
        // getInt returns 0 for SQL NULL, so wasNull has to be checked after the read to tell a
        // missing value from id 0.
        int id = rs.getInt(names[0]);
        return rs.wasNull() ? null : Privilege.getPrivilege(id);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.INTEGER);
        } else {
            // Only the id is written; the rest of the privilege is not stored in this column.
            st.setInt(index, ((Privilege) value).getId());
        }
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        // The cache entry is the Integer id, which assemble casts back and looks up again.
        return value == null ? null : ((Privilege) value).getId();
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached == null ? null : Privilege.getPrivilege((Integer) cached);
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
