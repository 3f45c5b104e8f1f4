/*
 * A global holder for the source of the current username; setInstance must be called before
 * getInstance.
 */
package si.quasara.common.data;

public abstract class UserProvider {

  private static UserProvider instance;

  public static UserProvider getInstance() {
    assert instance != null;
    return instance;
  }

  public static void setInstance(UserProvider instance) {
    UserProvider.instance = instance;
  }

  public abstract String getUsername();

}
