package si.quasara.common.database;

/**
 * Database related actions. By default return value for method isProgressTextVisible is set to false and
 * method getProgressText returns null.
 */
public abstract class AbstractDbFix implements DbFix {

  @Override
  public String getProgressText() {
    // Null pairs with isProgressTextVisible returning false.
    return null;
  }

  @Override
  public boolean isProgressTextVisible() {
    return false;
  }

  /**
   * Does nothing by default; subclasses override it only when they need work after run.
   */
  @Override
  public void performAfterCompletion() {
  }

}
