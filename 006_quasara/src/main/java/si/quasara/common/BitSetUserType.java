/*
 * Hibernate UserType that stores a java.util.BitSet in a SQL ARRAY column of booleans. Bit i+1 of
 * the set maps to array element i, so bit 0 is never written or read back. Writing sends a fixed
 * MAX_BITSET_LENGTH elements, while reading fills bits from however many elements the driver
 * returns. Copies for snapshots, caching and merge all go through deepCopy, since BitSet is
 * mutable.
 */
package si.quasara.common;

import com.mchange.v2.c3p0.C3P0ProxyConnection;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.BitSet;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class BitSetUserType implements UserType {

    // SQL types that could be stored by this object
    private static final int[] SQL_TYPES = {Types.ARRAY};

    // This must be big enough to accommodate your largest expected record
    private static final int MAX_BITSET_LENGTH = 250;

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public Class returnedClass() {
        return java.util.BitSet.class;
    }

    @Override
    public boolean equals(final Object x, final Object y) throws HibernateException {
        final BitSet b1 = (BitSet) x;
        final BitSet b2 = (BitSet) y;
        // Two nulls are equal; one null and one set are not.
        return b1 == b2 || (b1 != null && b1.equals(b2));
    }

    @Override
    public int hashCode(final Object x) throws HibernateException {
        return x.hashCode();
    }

    @Override
    public Object nullSafeGet(final ResultSet rs, final String[] names, final Object owner) throws HibernateException, SQLException {
        // wasNull reports on the column just read, so it must follow getArray.
        Array array = rs.getArray(names[0]);
        if (rs.wasNull()) return null;

        Boolean[] booleans = (Boolean[]) array.getArray();
        BitSet set = new BitSet(MAX_BITSET_LENGTH + 1);

        for (int i = 0; i < booleans.length; i++) {
            // Element i goes to bit i+1 and null elements leave the bit clear; for example {true,
            // null, false} sets only bit 1.
            set.set(i + 1, booleans[i] == null ? false : booleans[i].booleanValue());
        }

        return set;
    }

    @Override
    public void nullSafeSet(final PreparedStatement st, final Object value, final int index) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, SQL_TYPES[0]);
        } else {
            BitSet set = (BitSet) value;
            // Bits 1 to 250 are stored; higher bits are dropped on write.
            Boolean[] booleans = new Boolean[MAX_BITSET_LENGTH];

            for (int i = 0; i < booleans.length; i++) {
                booleans[i] = set.get(i + 1);
            }

            Array array;

            // Under c3p0 pooling, createArrayOf is looked up reflectively and run on the
            // underlying raw connection through rawConnectionOperation.
            if (st.getConnection() instanceof C3P0ProxyConnection) {
                try {
                    C3P0ProxyConnection proxyConnection = (C3P0ProxyConnection) (st.getConnection());
                    Method createArrayOfMethod = Connection.class.getMethod("createArrayOf", String.class, Object[].class);
                    array = (Array) proxyConnection.rawConnectionOperation(createArrayOfMethod, C3P0ProxyConnection.RAW_CONNECTION, new Object[] {"boolean", booleans});
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                array = st.getConnection().createArrayOf("boolean", booleans);
            }
            st.setArray(index, array);
        }
    }

    @Override
    public Object deepCopy(final Object value) throws HibernateException {
        return value == null ? null : (BitSet) ((BitSet) value).clone();
    }

    @Override
    public boolean isMutable() {
        // Returning true makes Hibernate snapshot values through deepCopy for dirty checking.
        return true;
    }

    @Override
    public Serializable disassemble(final Object value) throws HibernateException {
        // BitSet implements Serializable, so the copy can go to the second-level cache as is.
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(final Serializable cached, final Object owner) throws HibernateException {
        return deepCopy(cached);
    }

    @Override
    public Object replace(final Object original, final Object target, final Object owner) throws HibernateException {
        // Returns a fresh copy of original rather than writing into target.
        return deepCopy(original);
    }
}
