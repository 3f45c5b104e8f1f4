/*
 * Lists a party's maintenance contracts in an editable table, with one column per contract
 * property, and opens a MaintenanceContractForm to edit a row. The column list is built by static
 * factory methods because it has to exist before the superclass constructor runs. A row decorator
 * colours the text of contracts that report themselves invalid. Deletion is handed to the item
 * itself, using the list's session.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.party.data.common.MaintenanceContract;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class MaintenanceContractsForm extends JTableAndEditForm<MaintenanceContractForm,MaintenanceContract>{

  public MaintenanceContractsForm() {
    this(I18n.i18n("MaintenanceContract.Plural"));
  }

  public MaintenanceContractsForm(String formName) {
    // The columns are created by a static method because arguments to super() are evaluated before
    // the instance exists, so no instance method can be called there.
    super(formName, new JSuperTable(createTableColumnProviders(null)), true, true, true, true);

    // The decorator runs for each row as it is drawn, and rowData is cast straight to
    // MaintenanceContract. Any other row type would throw a ClassCastException.
    getSuperTable().setRowDecorator(new TableRowDecorator() {
      @Override
      public Color getRowTextColor(int row, Object rowData){
        MaintenanceContract maintenanceContract = (MaintenanceContract) rowData;
        // Valid contracts return null, so only invalid ones get the negative-value colour.
        return maintenanceContract.isValid() ? null : AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR;
      }
    });

  }

  @Override
  protected boolean performDelete(Deletable item, boolean hardDelete) {
    // The hardDelete flag is not consulted. Every delete goes through item.delete with the list
    // session, and the method then reports success.
    item.delete(getListSession());
    return true;
  }

  private static List<? extends  TableColumnProvider> createTableColumnProviders(Object nothing) {
    // The order of this list is the left-to-right column order: validity from/to, invoice date,
    // charging from/to, payment frequency, type, description.
    return Arrays.asList(
        maintenanceContractValidityFromColumn(),
        maintenanceContractValidityToColumn(),
        maintenanceContractIssuedInvoiceColumn(),
        chargingFromColumns(),
        chargingToColumns(),
        maintenancePaymentFrequencyColumn(),
        maintenanceContractTypeColumn(),
        descriptionColumn()

      );
  }

  private static PropertyPathTableColumnProvider maintenanceContractValidityFromColumn() {
    // The property path is dotted: it reads fromDate of the contract's ValidityDateInterval. It is
    // rendered as a zero-padded short date.
    return new PropertyPathTableColumnProvider("contractValidityFrom", I18n.i18n("Parties.Parties.ContractValidityFrom", "Contract validity from"), Date.class, "ValidityDateInterval.fromDate", new MgTableCellRenderer(si.quasara.blagajna.common.I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), true);
  }

  private static PropertyPathTableColumnProvider maintenanceContractValidityToColumn() {
    return new PropertyPathTableColumnProvider("contractValidityTo", I18n.i18n("Parties.Parties.ContractValidityTo", "Contract validity to"), Date.class, "ValidityDateInterval.toDate", new MgTableCellRenderer(si.quasara.blagajna.common.I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), true);
  }

  private static PropertyPathTableColumnProvider maintenanceContractIssuedInvoiceColumn(){
    // The issued invoice date shows only month and day, the same as both charging columns.
    return new PropertyPathTableColumnProvider("invoiceDate", I18n.i18n("Parties.Parties.InvoiceDate", "Issued invoice date"), Date.class, "invoiceDate", new MgTableCellRenderer(si.quasara.blagajna.common.I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT)), true);
  }

  private static PropertyPathTableColumnProvider chargingFromColumns(){
    // This reads the start of the contract's ChargingDateInterval. chargingToColumns reads its
    // end.
    return new PropertyPathTableColumnProvider("chargingFrom", I18n.i18n("Parties.Parties.chargingFrom", "Charging from"), Date.class, "ChargingDateInterval.fromDate", new MgTableCellRenderer(si.quasara.blagajna.common.I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT)), true);
  }

  private static PropertyPathTableColumnProvider chargingToColumns(){
    return new PropertyPathTableColumnProvider("chargingTo", I18n.i18n("Parties.Parties.chargingTo", "Charging to"), Date.class, "ChargingDateInterval.toDate", new MgTableCellRenderer(si.quasara.blagajna.common.I18n.getDateFormat(DateFormatKey.MONTH_DAY_SHORT)), true);
  }

  private static PropertyPathTableColumnProvider maintenanceContractTypeColumn() {
    // A null renderer is passed here, and also for the payment frequency and description columns.
    return new PropertyPathTableColumnProvider("contractType", I18n.i18n("Parties.Parties.ContractType", "Contract type"), String.class, "Type", null, true);
  }

  private static PropertyPathTableColumnProvider maintenancePaymentFrequencyColumn(){
   // The column is declared with DateInterval as its value class, while the label text comes from
   // the blagajna I18n class rather than the common one.
   return new PropertyPathTableColumnProvider("PaymentFrequency", si.quasara.blagajna.common.I18n.i18n("Parties.Parties.MaintenancePaymentFrequency", "Payment frequency"), DateInterval.class, "PaymentFrequency", null, true);
  }

  private static PropertyPathTableColumnProvider descriptionColumn(){
    return  new PropertyPathTableColumnProvider("Description", si.quasara.blagajna.common.I18n.i18n("MaintenanceContractsForm.description", "Description" ), String.class, "Description", null, true);
  }

  @Override
  protected MaintenanceContractForm createEditForm() {
    // The table-and-edit base class calls this to get the form used for editing contracts.
    return new MaintenanceContractForm();
  }
}
