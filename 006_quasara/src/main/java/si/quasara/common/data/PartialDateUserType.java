/*
 * Hibernate user type that stores a PartialDate in one VARCHAR column as comma-separated
 * code=value pairs, for example "M=5,dM=17" for month and day of month, and parses that text back.
 * A static table maps the short codes to Calendar field constants in both directions of use. Every
 * copy Hibernate requests goes through PartialDate.clone, so snapshots and cached values do not
 * share a field map with the entity.
 */
package si.quasara.common.data;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * Persistable version of {@link PartialDate}
 *
 */
public class PartialDateUserType implements UserType {
    private static final int[] SQL_TYPES = { Types.VARCHAR };
    /**
     * Codes are case-sensitive: "M" is month and "m" is minute.
     */
    private static final Map<String, Integer> codeToFieldMap;

    static {
        codeToFieldMap = new HashMap<String, Integer>();
        codeToFieldMap.put("y", Calendar.YEAR);
        codeToFieldMap.put("M", Calendar.MONTH);
        codeToFieldMap.put("wy", Calendar.WEEK_OF_YEAR);
        codeToFieldMap.put("dy", Calendar.DAY_OF_YEAR);
        codeToFieldMap.put("wM", Calendar.WEEK_OF_MONTH);
        codeToFieldMap.put("dM", Calendar.DAY_OF_MONTH);
        codeToFieldMap.put("dw", Calendar.DAY_OF_WEEK);
        codeToFieldMap.put("hd", Calendar.HOUR_OF_DAY);
        codeToFieldMap.put("m", Calendar.MINUTE);
        codeToFieldMap.put("s", Calendar.SECOND);
        codeToFieldMap.put("ms", Calendar.MILLISECOND);
    }

    public PartialDateUserType() {
    }

    public int[] sqlTypes() { return SQL_TYPES; }

    public Class returnedClass() { return PartialDate.class; }

    public Object nullSafeGet(ResultSet resultSet, String[] names, Object owner)
            throws HibernateException, SQLException
    {
        String text = resultSet.getString(names[0]);
        // wasNull must be checked after getString. A NULL column yields a null PartialDate, while
        // an empty string has no tokens and yields one with no fields set.
        if (resultSet.wasNull()) return null;
        PartialDate cal = new PartialDate();
        StringTokenizer tokenizer = new StringTokenizer(text, ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Each token needs an '=', a known code and an integer value. Without '=', substring
            // throws; a non-numeric value throws NumberFormatException; an unknown code unboxes
            // null and throws NullPointerException.
            String code = token.substring(0, token.indexOf('='));
            int value = Integer.valueOf(token.substring(token.indexOf('=') + 1));
            int field = codeToFieldMap.get(code);
            cal.set(field, value);
        }
        return cal;
    }

    public void nullSafeSet(PreparedStatement preparedStatement, Object time,
                            int index) throws HibernateException, SQLException
    {
        if (null == time) {
            // A null value is written as SQL NULL of the VARCHAR type.
            preparedStatement.setNull(index, SQL_TYPES[0]);
        } else {
            PartialDate cal = (PartialDate) time;
            StringBuilder sbuf = new StringBuilder();
            // HashMap order is unspecified, so pair order in the stored text can vary; parsing
            // ignores order. Fields missing from the map are not stored.
            for (Map.Entry<String, Integer> entry : codeToFieldMap.entrySet()) {
                int field = entry.getValue();
                if (cal.isSet(field)) {
                    sbuf.append(entry.getKey() + "=" + cal.get(field) + ",");
                }
            }
            // Drops the trailing comma. A PartialDate with no fields is written as an empty string
            // rather than as NULL.
            if (sbuf.length() > 0) sbuf.setLength(sbuf.length() - 1);
            preparedStatement.setString(index, sbuf.toString());
        }
    }

    public Object deepCopy(Object value) throws HibernateException {
        if (value == null) return null;
        PartialDate cal = (PartialDate) value;
        return cal.clone();
    }

    /**
     * Declared mutable, so Hibernate keeps deepCopy snapshots and detects changes with equals,
     * which compares the field maps.
     */
    public boolean isMutable() { return true; }

    public Object assemble(Serializable cached, Object owner)
            throws HibernateException { return deepCopy(cached); }

    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) deepCopy(value);
    }

    public Object replace(Object original, Object target, Object owner)
            throws HibernateException { return deepCopy(original); }

    /**
     * Assumes x is non-null.
     */
    public int hashCode(Object x) throws HibernateException { return x.hashCode();}

    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) return true;
        if (null == x || null == y) return false;
        return x.equals(y);
    }
}
