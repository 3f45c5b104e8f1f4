package si.quasara.common.database;

import si.quasara.common.ProgressCallBack;

/**
 * Database related actions.
 */
public interface DbFix {

  /**
   * Does the database work and reports progress through the callback; performAfterCompletion is
   * invoked afterwards.
   */
  void run(ProgressCallBack progressCallBack);

  String getDescription();

  /**
   * @return String that is shown on progress bar
   */
  String getProgressText();

  boolean isProgressTextVisible();

  /**
   * Method invoked after DbFix is run
   */
  void performAfterCompletion();

}
