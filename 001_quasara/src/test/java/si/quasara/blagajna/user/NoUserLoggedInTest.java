package si.quasara.blagajna.user;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;

/**
 * Before the login (the start's database picker, the login screen's buttons) the widgets ask the
 * current user for its privileges and whether it is the maker's built-in user.
 */
public class NoUserLoggedInTest {

    @Test
    public void noOneHoldsPrivilegesBeforeTheLogin() {
        assertFalse(User.currentUser().isHardcoded());
        assertFalse(User.currentUser().hasPrivilege(Privilege.MANAGER_MENU));
    }
}
