/*
 * Issues consecutive numbers for named numberings, each kept as a table row with a next_value
 * column. getInstance caches one generator per name. generateNextNumber checks once per instance
 * that the row exists, inserting it with next_value 1 if it does not. It then reads next_value
 * with SELECT ... FOR UPDATE and increments it on the same connection, so concurrent callers wait
 * on the row lock for the length of their transaction. A timer cancels a select that stays blocked
 * longer than TIMEOUT, reset overwrites next_value, and eraseAllNumberingData empties the default
 * table.
 */
package si.quasara.blagajna.common.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.exception.GenericJDBCException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class NumberGenerator
{
  public static final Logger LOG = Logger.getLogger(NumberGenerator.class);

  /**
   * Guarded by the synchronized getInstance and never cleared, so a cached generator lives as long
   * as the class.
   */
  private static Map<String, NumberGenerator> instances = new HashMap<String, NumberGenerator>();

  private String numberingName;
  private String tableName;
  private String[] fields;
  private String whereCondition;
  /**
   * Set once the row is known to exist, so later calls skip the lookup; reset does not set it.
   */
  private boolean rowExistsCheckPerformed;

  /**
   * 15 * 1000 = 15000 ms before a waiting select is cancelled.
   */
  public static final int TIMEOUT = 15 * 1000;  //*1000 : ms


  /**
   * getInstance only creates generators for document_numbering_values keyed by the name column;
   * the protected constructor serves other tables.
   */
  private NumberGenerator(String numberingName) {
    this(numberingName,
         "document_numbering_values",
         new String[] {"name"});
  }

  protected NumberGenerator(String numberingName, String tableName, String[] fields) {
    this.numberingName = numberingName;
    this.tableName = tableName;
    this.fields = fields;
    whereCondition = StringUtils.build(" = ? AND ", fields) + " = ?";
  }

  public static synchronized NumberGenerator getInstance(String numberingName) {
    NumberGenerator numberGenerator = instances.get(numberingName);

    if (numberGenerator == null) {
      numberGenerator = new NumberGenerator(numberingName);
      instances.put(numberingName, numberGenerator);
    }

    return numberGenerator;
  }

  public long generateNextNumber(Connection conn) {
    return generateNextNumber(conn, true);
  }

  /**
   * With consumeSequence false the value is only peeked: there is no row lock and no increment,
   * and the result is 1 if the row is missing, without inserting it or marking the check done.
   * Example: next_value 42 returns 42 either way, but only the consuming call leaves 43 behind.
   */
  public long generateNextNumber(Connection conn, boolean consumeSequence) {
    long nextNumber;

    try {
      // This lock covers only the existence check and insert; the numbering itself is serialized
      // by the database row lock taken in selectNextValue.
      synchronized (this) {
        if (!rowExistsCheckPerformed) {
          if (!doesRowExist(conn)) {
            if (!consumeSequence) {
              return 1;
            }
            insertRow(conn); // Ensure there is a row in order for locking to work.
          }

          rowExistsCheckPerformed = true;
        }
      }

      nextNumber = selectNextValue(conn, consumeSequence);

      if (consumeSequence) {
        increaseNextValue(conn);
      }

      LOG.debug("Retrieved sequence value " + nextNumber + " for " + numberingName);

      // When the DatabaseLockingTest system property is set, the call waits 60 seconds while the
      // row lock is still held; an interrupt becomes a RuntimeException.
      if (System.getProperty("DatabaseLockingTest") != null) {
        try {
          Thread.sleep(60L * 1000L);
        }
        catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    catch (SQLException ex) {
      throw new GenericJDBCException("Cannot get next sequence number.", ex);
    }

    return nextNumber;
  }

  /**
   * Builds one placeholder per field, and substring(2) drops the leading ", ". next_value starts
   * at 1, so the first number issued is 1.
   */
  private void insertRow(Connection conn) throws SQLException {
    StringBuilder questionMarks = new StringBuilder();

    for (String field : fields) {
      questionMarks.append(", ?");
    }

    PreparedStatement stat = conn.prepareStatement(
          "INSERT INTO " + tableName + " (" + StringUtils.build(",", fields) + ", next_value) " +
          "VALUES (" + questionMarks.substring(2) + ", 1)");
    try {
      stat.setString(1, numberingName);
      stat.executeUpdate();
    }
    finally {
      stat.close();
    }
  }

  private void increaseNextValue(Connection conn) throws SQLException {
    PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName +
                                                   " SET next_value = next_value + 1 WHERE " + whereCondition);
    try {
      stat.setString(1, numberingName);
      stat.executeUpdate();
    }
    finally {
      stat.close();
    }
  }

  private long selectNextValue(Connection conn, boolean lockRow) throws SQLException {
    long l;

    PreparedStatement stat = conn.prepareStatement("SELECT next_value FROM " +
                                                   tableName + " WHERE " + whereCondition + (lockRow ? " FOR UPDATE" : ""));

    try {
      stat.setString(1, numberingName);

      // After TIMEOUT, the timer thread logs database activity and locks and cancels the
      // statement; the cancel surfaces as SQLState 57014, which is rethrown below as a
      // database-locked RuntimeException.
      Timer timeoutTimer = new Timer("NumberGenerator.TimeoutTimer");

      timeoutTimer.schedule(new TimerTask() {
        public void run() {
          HibernateUtils.logPgStatActivityAndLocks();
          try {
            stat.cancel();
          }
          catch (SQLException e) {
            throw new RuntimeException(e);
          }
        }
      }, TIMEOUT);

      try {
        ResultSet rset = stat.executeQuery();

        rset.next();

        l = rset.getLong(1);
      }
      catch (SQLException ex) {
        if ("57014".equals(ex.getSQLState())) {
          throw new RuntimeException("NumberGenerator.selectNextValue() timed out! Database locked!?");
        }
        else {
          throw ex;
        }
      }
      finally {
        // Cancelling here ends the timer thread, so a query that has already finished is not
        // cancelled later.
        timeoutTimer.cancel();
      }
    }
    finally {
      stat.close();
    }

    return l;
  }

  private boolean doesRowExist(Connection conn) throws SQLException {
    PreparedStatement stat = conn.prepareStatement("SELECT 1 FROM " + tableName + " WHERE " + whereCondition);

    try {
      stat.setString(1, numberingName);
      ResultSet rset = stat.executeQuery();

      return rset.next();
    }
    finally {
      stat.close();
    }
  }

  /**
   * Makes sure the row exists, then sets next_value to startNumber, so the next consuming call
   * returns startNumber; returns the updated row count.
   */
  public int reset(Connection conn, long startNumber) {
    try {
      if (!doesRowExist(conn)) {
        insertRow(conn);
      }
      PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName +
                                                     " SET next_value = ? WHERE " + whereCondition);
      try {
        stat.setLong(1, startNumber);
        stat.setString(2, numberingName);

        return stat.executeUpdate();
      }
      finally {
        stat.close();
      }
    }
    catch (SQLException ex) {
      throw new GenericJDBCException("Cannot reset numbering.", ex);
    }
  }

  /**
   * The local tableName shadows the field, so the default table is truncated whatever this
   * generator's table is. execute returns false because TRUNCATE yields no result set.
   */
  public boolean eraseAllNumberingData(Connection conn) {
    String tableName = "document_numbering_values";
    try {
      PreparedStatement stat = conn.prepareStatement("TRUNCATE " + tableName);

      try {
        return stat.execute();
      }
      finally {
        stat.close();
      }
    }
    catch (SQLException e) {
      throw new GenericJDBCException("Cannot erase numbering data.", e);
    }
  }
}
