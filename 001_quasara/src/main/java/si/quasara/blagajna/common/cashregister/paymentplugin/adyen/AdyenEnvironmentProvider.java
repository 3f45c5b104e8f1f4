/*
 * Decides once, on first use, whether Adyen calls go to the live or the test environment: live
 * only when the application is not in development mode and the default party is not a demo
 * fiscalisation party.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import com.adyen.enums.Environment;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;

public class AdyenEnvironmentProvider {

  private static AdyenEnvironmentProvider instance;

  private final boolean production;

  public static AdyenEnvironmentProvider getInstance() {
    if (instance == null) {
      instance = new AdyenEnvironmentProvider();
    }

    return instance;
  }

  private AdyenEnvironmentProvider() {
    // This is evaluated once in the constructor, so later changes to development mode or to the
    // default party do not affect the shared instance.
    production = !Application.isDevelopmentMode() && !Party.defaultParty().isDemoFiscalisationParty();
  }

  public boolean isProduction() {
    return production;
  }

  public Environment getEnvironment() {
    return production ? Environment.LIVE : Environment.TEST;
  }

}
