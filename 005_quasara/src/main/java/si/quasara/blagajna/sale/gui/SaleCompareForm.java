/*
 * Displays per-product sales for two periods side by side, with their differences, in a table
 * whose rows come from a SaleCompareFilterForm and whose columns come from
 * createTableColumnProviders. Each column reads one property of SaleCompareRow by name, so the
 * derived delta and percentage columns are recomputed by the row's getters rather than stored.
 * Rows where either the quantity or the revenue fell are painted red. Printing adds both period
 * intervals and other header values to the report parameters, then hands over to the inherited
 * printing.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

public class SaleCompareForm extends JTableAndEditForm<DummyForm<SaleCompareRow>, SaleCompareRow>
{
  public SaleCompareForm()
  {
    super(I18n.i18n("SaleCompareForm.Title", "Sale compare form"), new JSuperTable(createTableColumnProviders()),
          new SaleCompareFilterForm(),
          false, false, false, false);
    // A row turns red when either delta is negative, meaning the second period is below the first;
    // for example, quantities 10 then 7 give a delta of -3. Every other row gets null.
    getSuperTable().setRowDecorator(new TableRowDecorator()
                                    {
                                      public Color getRowTextColor(int row, Object rowObject)
                                      {
                                        SaleCompareRow data = (SaleCompareRow) rowObject;
                                        // Both deltas are computed afresh on each call by
                                        // subtracting period 1 from period 2, so one negative
                                        // value is enough to colour the row.
                                        if (data.getDeltaQuantity().isNegative() || data.getDeltaRevenue().isNegative())
                                          return Color.RED;
                                        else
                                          return null;
                                      }
                                    });
    setReportFilename("/si/quasara/blagajna/sale/report/SaleCompareReport.jasper");
  }

  /**
   * No edit form is provided; the table only shows computed comparison rows.
   */
  @Override
  protected DummyForm<SaleCompareRow> createEditForm()
  {
    return null;
  }

  @Override
  protected void handlePrint()
  {
    // This cast holds because the constructor passes a SaleCompareFilterForm as the filter.
    SaleCompareFilterForm filterForm = (SaleCompareFilterForm) getFilter();
    // The intervals are read from the choosers at print time. If the user changed them after the
    // last query, the printed header can differ from the rows shown.
    DateTimeInterval period1 = filterForm.getPeriod1DateInterval();
    DateTimeInterval period2 = filterForm.getPeriod2DateInterval();
    // The values are put into the shared parameter map before super.handlePrint(), so they are
    // already present when the inherited printing runs.
    Map<String, Object> parameters = getReportParameterMap();
    parameters.put("title", I18n.i18n("SaleCompareForm.SaleCompareReport", "Sale compare report"));
    // The print date is the current moment, formatted as a short date.
    parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));
    parameters.put("organization", Party.currentOrganizationUnit().getName());
    parameters.put("period1DateInterval", I18n.i18n(period1, DateFormatKey.SHORT_DATE));
    parameters.put("period2DateInterval", I18n.i18n(period2, DateFormatKey.SHORT_DATE));

    super.handlePrint();
  }

  /**
   * Each provider takes a column id, a localized header, a value class and a property path that
   * must match a SaleCompareRow getter. Only the three revenue columns are marked summable. The
   * percentage columns can hold null when the period-1 base is zero.
   */
  private static List<? extends TableColumnProvider> createTableColumnProviders()
  {
    return Arrays.asList(
            new PropertyPathTableColumnProvider("productTypeName",
                                                I18n.i18n("SaleCompareForm.ProductName", "Product name"),
                                                String.class, "productTypeName"),
            new PropertyPathTableColumnProvider("period1Quantity",
                                                I18n.i18n("SaleCompareForm.Period1Quantity", "1st period quantity"),
                                                Quantity.class, "period1Quantity"),
            new PropertyPathTableColumnProvider("period1Revenue",
                                                I18n.i18n("SaleCompareForm.Period1Revenue", "1st period revenue"),
                                                Money.class, "period1Revenue").makeSummable(),
            new PropertyPathTableColumnProvider("period2Quantity",
                                                I18n.i18n("SaleCompareForm.Period2Quantity", "2nd period quantity"),
                                                Quantity.class, "period2Quantity"),
            new PropertyPathTableColumnProvider("period2Revenue",
                                                I18n.i18n("SaleCompareForm.Period2Revenue", "2nd period revenue"),
                                                Money.class, "period2Revenue").makeSummable(),
            new PropertyPathTableColumnProvider("deltaQuantity",
                                                I18n.i18n("SaleCompareForm.DeltaQuantity", "Delta quantity"),
                                                Quantity.class, "deltaQuantity"),
            new PropertyPathTableColumnProvider("deltaRevenue",
                                                I18n.i18n("SaleCompareForm.DeltaRevenue", "Delta revenue"),
                                                Money.class, "deltaRevenue").makeSummable(),
            new PropertyPathTableColumnProvider("deltaQuantityPercentage",
                                                I18n.i18n("SaleCompareForm.DeltaQuantityPercentage", "Delta quantity percentage"),
                                                BigDecimal.class, "deltaQuantityPercentage"),
            new PropertyPathTableColumnProvider("deltaRevenuePercentage",
                                                I18n.i18n("SaleCompareForm.DeltaRevenuePercentage", "Delta revenue percentage"),
                                                BigDecimal.class, "deltaRevenuePercentage")
                   );
  }
}
