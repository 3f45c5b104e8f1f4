/*
 * Helpers for standalone entry points. getConfFile pulls the configuration path from the command
 * line, and initApplication loads that file and then sets up the application globals and the
 * locale.
 */
package si.quasara.blagajna;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.SingletonGlobalsProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.i18n.LocaleManager;

/**
 * Provides common functionality for standalone services (i.e. services that run independent from UI part of the Advantik system)
 */
public class StandaloneService {

    @Nullable
    protected static String getConfFile(Logger log, String[] args) {
        String conf = null;

        // Only even positions are read as option names, so arguments are taken as name-value
        // pairs. For {"-x", "-conf"} the loop reads only "-x" and returns null. A later -conf
        // overrides an earlier one.
        for (int i = 0; i < args.length; i+=2) {
            String param = args[i]; 
            if ("-conf".equals(param)) {
                // A trailing -conf with no value is logged and stops the scan, keeping any earlier
                // value.
                if (i + 1 >= args.length) {
                    log.error("Missing value after -conf");
                    break;
                }
                conf = args[i+1];
                log.info("Using conf file " + conf);
            }
        }
        return conf;
    }

    protected static void initApplication(String conf) throws IOException {
        initApplication(conf, true);
    }

    protected static void initApplication(String conf, boolean listenToBroadcasts) throws IOException {
        // conf must not be null, because new File(null) throws NullPointerException and
        // getConfFile can return null.
        Application.loadProperties(new File(conf));
        Application.setRunning(true);

        Globals.setGlobalsProvider(new SingletonGlobalsProvider(listenToBroadcasts));

        Application.initApplication(null);
        LocaleManager.setLocale(OrganizationUnitSettings.getInstance().getLocale(), false);
    }
}
