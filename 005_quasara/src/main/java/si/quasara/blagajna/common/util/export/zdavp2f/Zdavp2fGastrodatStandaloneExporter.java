/*
 * Starts the Gastrodat ZDavP-2f export as a standalone program with no login and no database. It
 * installs a default uncaught-exception handler, loads the configuration and installs a globals
 * provider whose user is always the NullUser. The export form is created only after all of this is
 * in place. A configuration read failure becomes a RuntimeException, so no form appears.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.IOException;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.GlobalsProvider;
import si.quasara.blagajna.common.exception.DefaultExceptionHandler;
import si.quasara.blagajna.user.data.NullUser;
import si.quasara.blagajna.user.data.User;

public class Zdavp2fGastrodatStandaloneExporter {

    public Zdavp2fGastrodatStandaloneExporter() {

        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

        try {
            Configuration.load(null);
        } catch (IOException e) {
            throw new RuntimeException("Can not read config file.", e);
        }

        // No one logs in to the standalone exporter and it opens no database: its user is the NullUser.
        Globals.setGlobalsProvider(new GlobalsProvider() {
            private final Globals globals = new Globals(false) {
                @Override
                public synchronized User xxx_getUser() {
                    return NullUser.getInstance();
                }
            };

            public Globals getGlobals() {
                return globals;
            }

            // The Globals instance is built together with the provider, so it already exists when
            // anyone asks.
            public boolean isInstantiated() {
                return true;
            }
        });

        // The constructor shows the form itself, so no reference needs to be kept.
        new Zdavp2fGastrodatStandaloneForm();

    }

    public static void main(String[] args) {
        new Zdavp2fGastrodatStandaloneExporter();
    }
}
