/*
 * Builds a localized, multi-line text listing the machine's IPv4 addresses and the database host,
 * name and supported version, each part on its own line.
 */
package si.quasara.blagajna.common;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.common.data.DbInfo;
import si.quasara.common.util.NetworkUtils;

public class DatabaseUtils {

    public static final Logger LOG = Logger.getLogger(DatabaseUtils.class);

    /**
     * Each I18n call passes a key, an English fallback pattern and the value that fills {0}.
     */
    public static String getSystemInfo() {
        return NetworkUtils.getFormattedInet4Addresses() + "\n"
                + I18n.i18n("AboutForm.DatabaseHostname", "Database hostname: {0}", new Object[]{AdvantikDatabaseUtils.getDatabaseHostname()}) + "\n"
                + I18n.i18n("AboutForm.DatabaseName", "Database name: {0}", new Object[]{AdvantikDatabaseUtils.getDatabaseName()}) + "\n"
                + I18n.i18n("AboutForm.DatabaseVersionText", "Database version {0}", new Object[]{DbInfo.getSupportedDbVersion()});
    }

}
