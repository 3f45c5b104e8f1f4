package si.quasara.managerreport.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A user allowed to view the report on the web, with the password's hash as the program keeps it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Credentials {

    private final String username;
    private final String hexPassword;

    public Credentials(String username, String hexPassword) {
        this.username = username;
        this.hexPassword = hexPassword;
    }
}
