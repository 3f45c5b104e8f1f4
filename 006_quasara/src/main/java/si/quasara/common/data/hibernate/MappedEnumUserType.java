/*
 * Maps enum constants to and from VARCHAR codes for Hibernate. The constructor inverts the
 * code-to-constant map once; nullSafeGet reads a column through the map and nullSafeSet writes
 * through the inverse. A SQL null reads and writes as a null value, while an unknown code or a
 * constant without a code throws HibernateException. The constants are treated as immutable, so
 * copying, caching and merging all hand back the value itself.
 */
package si.quasara.common.data.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Hibernate mapping of an enum to the string code that the subclass's map gives each constant. A
 * stored code that the map does not hold is refused.
 */
public class MappedEnumUserType<E extends Enum<E>> implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};

    private final Class<E> enumClass;
    private final Map<String, E> codeToEnum;
    private final Map<E, String> enumToCode = new HashMap<E, String>();

    public MappedEnumUserType(Class<E> enumClass, Map<String, E> codeToEnum) {
        this.enumClass = enumClass;
        this.codeToEnum = codeToEnum;
        // If two codes map to the same constant, the entry that comes later in the map's iteration
        // wins in enumToCode. Writing then uses that code, while reading still accepts both.
        for (Map.Entry<String, E> entry : codeToEnum.entrySet()) {
            enumToCode.put(entry.getValue(), entry.getKey());
        }
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return enumClass;
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        // Identity comparison is enough because each enum constant is a single instance.
        return x == y;
    }

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
        String code = rs.getString(names[0]);
        if (code == null) {
            return null;
        }
        E value = codeToEnum.get(code);
        if (value == null) {
            throw new HibernateException("Unknown " + enumClass.getSimpleName() + " code: " + code);
        }
        return value;
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, SQL_TYPES[0]);
        } else {
            String code = enumToCode.get(value);
            if (code == null) {
                throw new HibernateException("No code for " + value);
            }
            st.setString(index, code);
        }
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        // Enum constants are Serializable, so the constant itself serves as its cached form.
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
