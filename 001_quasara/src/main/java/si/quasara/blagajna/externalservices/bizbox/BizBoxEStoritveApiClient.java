/*
 * Wraps an EStoritveApiClientImpl built once in the constructor from the organization unit's
 * username and password and the default party's VAT number; the parent class forwards its calls to
 * it through getDelegate.
 */
package si.quasara.blagajna.externalservices.bizbox;

import si.quasara.bizbox.DelegatingEStoritveApiClient;
import si.quasara.bizbox.EStoritveApiClient;
import si.quasara.bizbox.EStoritveApiClientImpl;
import si.quasara.bizbox.HostnameProvider;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;

public class BizBoxEStoritveApiClient extends DelegatingEStoritveApiClient {

  /**
   * Field initializers run before the constructor body, so this flag is already set when
   * getHostname runs; it is true only outside development mode and for a non-demo default party.
   */
  private final boolean PRODUCTION = !Application.isDevelopmentMode() && !Party.defaultParty().isDemoFiscalisationParty();

  private final EStoritveApiClient delegate;

  public BizBoxEStoritveApiClient() {
    OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
    this.delegate = new EStoritveApiClientImpl(getHostname(), organizationUnitSettings.getBizBoxUsername(),
        organizationUnitSettings.getBizBoxPassword(), Party.defaultParty().getVatNumber());
  }

  @Override
  protected EStoritveApiClient getDelegate() {
    return delegate;
  }

  private String getHostname() {
    return PRODUCTION ? HostnameProvider.getProduction() : HostnameProvider.getStaging();
  }

}
