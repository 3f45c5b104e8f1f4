/*
 * The one shared User instance that answers isNull with true and reports the username SYSTEM. The
 * private constructor keeps it the only instance.
 */
package si.quasara.blagajna.user.data;

import org.jetbrains.annotations.NotNull;

public class NullUser extends User {

    private static final NullUser instance = new NullUser();


    private NullUser() {
    }


    @Override
    public String getUsername() {
        return "SYSTEM";
    }

    @NotNull
    public static User getInstance() {
        return instance;
    }

    @Override
    public boolean isNull() {
        return true;
    }
}
