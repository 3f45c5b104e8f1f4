/*
 * Maps a Duration to six nullable integer columns for Hibernate, in the order years, months, days,
 * hours, minutes, seconds. nullSafeGet reads each column through readInteger, which keeps SQL NULL
 * apart from zero, and returns null only when all six columns are NULL. nullSafeSet writes six
 * parameters from the given index onward through setIntOrNull. Because the type reports itself as
 * mutable, Hibernate copies values through deepCopy, and disassemble, assemble and replace all
 * reuse it.
 */
package si.quasara.blagajna.common.data;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class DurationUserType implements UserType {
  /**
   * One entry per column, and the array index is the place offset that setIntOrNull uses to pick
   * the NULL type.
   */
  private static final int[] SQL_TYPES = {Types.INTEGER, Types.INTEGER, Types.INTEGER,
                                          Types.INTEGER, Types.INTEGER, Types.INTEGER};

  @Override
  public int[] sqlTypes() {
    return SQL_TYPES;
  }

  @Override
  public Class returnedClass() {
    return Duration.class;
  }

  @Override
  public boolean equals(Object x, Object y) throws HibernateException {
    if (x == y) return true;
    if (null == x || null == y) return false;
    return x.equals(y);
  }

  @Override
  public int hashCode(Object x) throws HibernateException {
    return x.hashCode();
  }

  private Integer readInteger(ResultSet rs, String field) throws SQLException {
    // getInt returns 0 for SQL NULL, so wasNull has to be checked right after the read to tell a
    // stored 0 from a missing value.
    Integer integer = rs.getInt(field);
    return rs.wasNull() ? null : integer;
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
    Integer years = readInteger(rs, names[0]);
    Integer months = readInteger(rs, names[1]);
    Integer days = readInteger(rs, names[2]);
    Integer hours = readInteger(rs, names[3]);
    Integer minutes = readInteger(rs, names[4]);
    Integer seconds = readInteger(rs, names[5]);
    if (years == null
            && months == null
            && days == null
            && hours == null
            && minutes == null
            && seconds == null) {
      return null;
    } else {
      return new Duration(years, months, days, hours, minutes, seconds);
    }
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
    // A null value is written as a fresh no-argument Duration, so whatever its getters return goes
    // into the six columns.
    Duration duration = value == null ? new Duration() : (Duration) value;
    setIntOrNull(st, index, 0, duration.getYears());
    setIntOrNull(st, index, 1, duration.getMonths());
    setIntOrNull(st, index, 2, duration.getDays());
    setIntOrNull(st, index, 3, duration.getHours());
    setIntOrNull(st, index, 4, duration.getMinutes());
    setIntOrNull(st, index, 5, duration.getSeconds());
  }

  private void setIntOrNull(PreparedStatement st, int index, int place, Integer value) throws SQLException {
    if (value == null) {
      // The place 0 to 5 is added to the starting index, so with index 3 the seconds go to
      // parameter 8.
      st.setNull(index + place, SQL_TYPES[place]);
    } else {
      st.setInt(index + place, value);
    }
  }

  @Override
  public Object deepCopy(Object value) throws HibernateException {
    // Builds a new instance through the copy constructor, so the entity and Hibernate's snapshot
    // are different objects.
    return value == null ? null : new Duration((Duration) value);
  }

  @Override
  public boolean isMutable() {
    return true;
  }

  @Override
  public Serializable disassemble(Object value) throws HibernateException {
    return (Serializable) deepCopy(value);
  }

  @Override
  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return deepCopy(cached);
  }

  @Override
  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    return deepCopy(original);
  }
}
