/*
 * Adds no behavior: the constructor passes the API user, key, subscription id and account id
 * straight to ClockServiceApiClientImpl.
 */
package si.quasara.blagajna.externalservices.clock;

import si.quasara.clock.ClockServiceApiClientImpl;

public class ClockPmsServiceApiClient extends ClockServiceApiClientImpl {

  public ClockPmsServiceApiClient(String apiUser, String apiKey, Long subscriptionId, Long accountId) {
    super(apiUser, apiKey, subscriptionId, accountId);
  }

}
