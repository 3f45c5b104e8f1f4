package si.quasara.common.database;

/**
 * A fix that first asks for input through a form; a false result from showForm means it was
 * canceled.
 */
public interface DbFixWithGUI extends DbFix {

  /**
   * @return true if form was shown, false if dbFix was canceled
   */
  boolean showForm();

}
