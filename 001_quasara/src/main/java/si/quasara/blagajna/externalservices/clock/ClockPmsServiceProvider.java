/*
 * Creates a new client on each call from the organization unit settings; the subscription and
 * account ids are parsed from strings, so a non-numeric setting throws NumberFormatException.
 */
package si.quasara.blagajna.externalservices.clock;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

public class ClockPmsServiceProvider {

  public static ClockPmsServiceApiClient getClient() {
    OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();
    return new ClockPmsServiceApiClient(orgUnitSettings.getClockApiUser(), orgUnitSettings.getClockApiKey(),
        Long.parseLong(orgUnitSettings.getClockSubscriptionId()), Long.parseLong(orgUnitSettings.getClockAccountId()));
  }

}
