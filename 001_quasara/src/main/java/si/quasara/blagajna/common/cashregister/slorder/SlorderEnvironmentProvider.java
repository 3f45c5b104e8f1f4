/*
 * Chooses the slorder environment once, when the singleton is created. It picks production unless
 * the application runs in development mode or the default party is a demo fiscalisation party, and
 * staging otherwise.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.slorder.client.Environment;

public class SlorderEnvironmentProvider {
  private static SlorderEnvironmentProvider instance;

  private final boolean production;

  public static SlorderEnvironmentProvider getInstance() {
    if (instance == null) {
      instance = new SlorderEnvironmentProvider();
    }
    return instance;
  }

  private SlorderEnvironmentProvider() {
    // Evaluated only in the constructor, so later changes to the mode or the party do not affect
    // an existing instance.
    production = !Application.isDevelopmentMode() && !Party.defaultParty().isDemoFiscalisationParty();
  }

  public boolean isProduction() {
    return production;
  }

  public Environment getEnvironment() {
    return this.production ? Environment.PRODUCTION : Environment.STAGING;
  }
}
