/*
 * Builds a new client on each getClient call from the organization unit settings, using the
 * configured API key and hostname.
 */
package si.quasara.blagajna.externalservices.bentral;

import si.quasara.bentral.BentralClient;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.util.StringUtils;

public class BentralServiceProvider {

  private static final String BENTRAL_API_HOSTNAME = "https://api.bentral.com";

  public static BentralClient getClient() {
    OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();
    return new BentralClient(getBentralApiHostname(orgUnitSettings), orgUnitSettings.getBentralApiKey());
  }

  private static String getBentralApiHostname(OrganizationUnitSettings orgUnitSettings) {
    // An empty or null hostname setting falls back to the built-in default; any other value is
    // used exactly as given.
    return StringUtils.isEmptyOrNull(orgUnitSettings.getBentralApiHostname()) ? BENTRAL_API_HOSTNAME : orgUnitSettings.getBentralApiHostname();
  }

}
