/*
 * Shows exchange rates in a five-column table: rate, source and target currency, and the validity
 * dates read from dateInterval. ExchangeRateForm is supplied as the editor through createEditForm.
 * Rows are loaded once, in the constructor, from ExchangeRateDAO.findAll using the list session.
 */
package si.quasara.blagajna.common.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.ExchangeRateDAO;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.ExchangeRate;

/** Form that lists all existing exchange rates and allows adding, removal and editing of exchange rates */
public class ExchangeRatesForm extends JTableAndEditForm<ExchangeRateForm, ExchangeRate> {


  public ExchangeRatesForm() {
    super(
            I18n.i18n("ExchangeRatesForm.Title", "Exchange rates"),
            new JSuperTable(
                    getTableColumnProviders()
            ));
    // Fills the table from the list session as part of construction, so the form opens populated.
    updateTable(ExchangeRateDAO.getInstance(getListSession()).findAll());
  }


  @Override
  protected ExchangeRateForm createEditForm() {
    return new ExchangeRateForm();
  }


  /**
   * Static because it runs inside the super(...) argument list, before the instance exists. The
   * two date columns pass an extra false flag to the provider.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    return Arrays.asList(
            new PropertyPathTableColumnProvider(I18n.i18n("Common.ExchangeRateListForm.Rate", "Rate"), String.class, "rate"),
            new PropertyPathTableColumnProvider(I18n.i18n("Sales.ExchangeRateListForm.FromCurrency", "From currency"), Currency.class, "fromCurrency"),
            new PropertyPathTableColumnProvider(I18n.i18n("Sales.ExchangeRateListForm.ToCurrency", "To currrency"), Currency.class, "toCurrency"),
            new PropertyPathTableColumnProvider(I18n.i18n("Sales.ExchangeRateListForm.ValidFrom", "Valid from"), Date.class, "dateInterval.fromDate", false),
            new PropertyPathTableColumnProvider(I18n.i18n("Sales.ExchangeRateListForm.ValidTo", "Valid to"), Date.class, "dateInterval.toDate", false)
    );
  }

}
