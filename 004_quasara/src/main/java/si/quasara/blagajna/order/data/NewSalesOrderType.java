/*
 * Lists the sales order choices that can be offered, each paired with a SalesOrderType and a
 * consignment flag. CONSIGNMENT_INVOICE reuses SALE with the flag set, so the pair, not the type
 * alone, tells the constants apart. valueOf maps a stored type and flag back to a constant, and
 * the label shown comes from the paired type except for the consignment invoice.
 * getAvailableTypesBasedOnSettings narrows the full list by module switches, restaurant mode and
 * the default party.
 */
package si.quasara.blagajna.order.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.Localized;

public enum NewSalesOrderType implements Localized {

  SALE(SalesOrderType.SALE),
  CONSUMPTION(SalesOrderType.CONSUMPTION),
  INTERNAL_CONSUMPTION(SalesOrderType.INTERNAL_CONSUMPTION),
  REPRESENTATION(SalesOrderType.REPRESENTATION),
  WRITE_OFF(SalesOrderType.WRITE_OFF),
  CONSIGNMENT(SalesOrderType.CONSIGNMENT),
  /**
   * Only constant whose flag is true, so valueOf(SALE, true) yields this one and valueOf(SALE,
   * false) yields SALE.
   */
  CONSIGNMENT_INVOICE(SalesOrderType.SALE, true),
  REVERSE(SalesOrderType.REVERSE),
  LEASE(SalesOrderType.LEASE),
  GROUP(SalesOrderType.GROUP);

  private SalesOrderType salesOrderType;
  private boolean consignment;

  NewSalesOrderType(SalesOrderType salesOrderType) {
    this(salesOrderType, false);
  }

  NewSalesOrderType(SalesOrderType salesOrderType, boolean consignment) {
    this.salesOrderType = salesOrderType;
    this.consignment = consignment;
  }

  /**
   * Scans the constants in declaration order for an exact match on both type and flag. A pair with
   * no constant, such as CONSIGNMENT with true, ends in IllegalArgumentException and not in null.
   */
  public static NewSalesOrderType valueOf(SalesOrderType salesOrderType, boolean consignment) {
    for (NewSalesOrderType mySalesOrderType : values()) {
      if (mySalesOrderType.salesOrderType == salesOrderType && mySalesOrderType.consignment == consignment) {
        return mySalesOrderType;
      }
    }
    throw new IllegalArgumentException("oops!?");
  }

  public SalesOrderType getSalesOrderType() {
    return salesOrderType;
  }

  public boolean isConsignment() {
    return consignment;
  }

  public String toLocalizedString() {
    // The consignment invoice gets its own translated label because its paired type would
    // otherwise show the plain sale text.
    return this == CONSIGNMENT_INVOICE ? I18n.i18n("MySalesOrderType.CONSIGNMENT_SALE", "Consignment invoice") : salesOrderType.toLocalizedString();
  }

  @Override
  public String toString() {
    // Delegating here makes any string conversion of a constant show the localized label instead
    // of the constant name.
    return toLocalizedString();
  }

  /**
   * Keeps the declaration order. Write-off survives if the unit is a restaurant or write-offs are
   * enabled. Representation needs a restaurant, and lease needs the default party to be
   * Quasara.
   */
  public static NewSalesOrderType[] getAvailableTypesBasedOnSettings() {
    // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size and would
    // reject remove.
    List<NewSalesOrderType> list = new ArrayList<NewSalesOrderType>(Arrays.asList(values()));
    // One module switch controls both consignment entries, so they are offered or hidden together.
    if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.OUTWARD_CONSIGNMENT)) {
      list.remove(CONSIGNMENT);
      list.remove(CONSIGNMENT_INVOICE);
    }
    if (!OrganizationUnitSettings.getInstance().isRestaurant()) {
      list.remove(REPRESENTATION);
    }
    if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.INTERNAL_CONSUMPTIONS)) {
      list.remove(INTERNAL_CONSUMPTION);
    }
    if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CONSUMPTIONS)) {
      list.remove(CONSUMPTION);
    }
    if (!OrganizationUnitSettings.getInstance().isRestaurant() && !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WRITE_OFFS)) {
      list.remove(WRITE_OFF);
    }
    if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REVERSES)) {
      list.remove(REVERSE);
    }
    // SALE and GROUP pass every check, so the returned array is never empty.
    if (!Party.defaultParty().isQuasara()) {
      list.remove(LEASE);
    }
    return list.toArray(new NewSalesOrderType[list.size()]);
  }

}
