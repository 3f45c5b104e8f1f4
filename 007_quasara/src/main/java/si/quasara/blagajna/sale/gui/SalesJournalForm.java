/*
 * Shows sales journal rows in a table with export, combining fixed columns read by property path
 * from each SalesJournalRow with one money column per payment method that is not marked deleted.
 * The filter panel comes from SalesJournalFilterForm, and no edit form is created. The table is
 * built through createSuperTable, which asks getTableColumnProviders for the column list. Payment
 * columns are looked up with getListSession at that point, so they reflect the payment methods
 * stored when the table is built. Exported files use a semicolon as separator, and table sorting
 * is turned off.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ExportAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class SalesJournalForm extends JTableAndEditForm<DummyForm<SalesJournalRow>, SalesJournalRow> {


    private static final char CSV_DELIMITER = ';';


    public SalesJournalForm() {
        super(I18n.i18n("SalesJournalForm.Title", "Sales Journal"), null, new SalesJournalFilterForm(),
                false, false, false, false);
        getSuperTable().setSortable(false);
    }


    @Override
    protected ExportAction createExportAction() {
        return new ExportAction(this, CSV_DELIMITER);
    }


    @Override
    protected JSuperTable createSuperTable() {
        return new JSuperTable(getTableColumnProviders());
    }


    private List<? extends TableColumnProvider> getTableColumnProviders() {
        // Arrays.asList returns a fixed-size list, so the property columns are copied into an
        // ArrayList before the payment columns are appended after them; adding to the original
        // list would throw UnsupportedOperationException.
        List<TableColumnProvider> columnProviders = new ArrayList<>(getPropertyPathColumnProviders());

        // Each payment method found, except those marked deleted, becomes a column whose
        // identifier is its code, whose header is its name and whose cells are Money values; with
        // no methods only the fixed columns remain.
        for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(getListSession()).findAll()) {
            if (!paymentMethod.isDeleted()) {
                columnProviders.add(new PaymentTableColumnProvider(
                        paymentMethod.getCode(), paymentMethod.getName(), Money.class, paymentMethod));
            }
        }
        return columnProviders;
    }


    private List<PropertyPathTableColumnProvider> getPropertyPathColumnProviders() {
        // Column identifier and property path are the same string in every entry. The four Money
        // amount columns get an MgTableCellRenderer limited to the default currency's maximum
        // digits, while the others use the table's default rendering for their class.
        return Arrays.asList(
                new PropertyPathTableColumnProvider("timestamp",
                        I18n.i18n("SalesJournalForm.OrderLineCreatedTimestamp", "Timestamp"), Date.class, "timestamp"),
                new PropertyPathTableColumnProvider("orderNumber",
                        I18n.i18n("SalesJournalForm.OrderNumber", "Order number"), DocumentNumber.class, "orderNumber"),
                new PropertyPathTableColumnProvider("type",
                        I18n.i18n("SalesJournalForm.Type", "Type"), SalesOrderType.class, "type"),
                new PropertyPathTableColumnProvider("productTypeName",
                        I18n.i18n("SalesJournalForm.ProductType", "Product type"), String.class, "productTypeName"),
                new PropertyPathTableColumnProvider("grossPricePerUnit",
                        I18n.i18n("SalesJournalForm.GrossPricePerUnit", "Gross price per unit"), Money.class, "grossPricePerUnit",
                        new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
                new PropertyPathTableColumnProvider("quantity",
                        I18n.i18n("SalesJournalForm.Quantity", "Quantity"), Quantity.class, "quantity"),
                new PropertyPathTableColumnProvider("grossValue",
                        I18n.i18n("SalesJournalForm.GrossValue", "Gross value"), Money.class, "grossValue",
                        new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
                new PropertyPathTableColumnProvider("taxPercentage",
                        I18n.i18n("SalesJournalForm.TaxPercentage", "Tax (%)"), BigDecimal.class, "taxPercentage"),
                new PropertyPathTableColumnProvider("documentNumber",
                        I18n.i18n("SalesJournalForm.DocumentNumber", "Document number"), DocumentNumber.class, "documentNumber"),
                new PropertyPathTableColumnProvider("netValue",
                        I18n.i18n("SalesJournalForm.NetValue", "Net value"), Money.class, "netValue",
                        new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
                new PropertyPathTableColumnProvider("taxValue",
                        I18n.i18n("SalesJournalForm.TaxValue", "Tax"), Money.class, "taxValue",
                        new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
                new PropertyPathTableColumnProvider("salesAgent",
                        I18n.i18n("SalesJournalForm.SalesAgent", "Sales agent"), PartySummary.class, "salesAgent")
                );
    }


    @Override
    protected DummyForm<SalesJournalRow> createEditForm() {
        // Returning null means no DummyForm is provided for editing journal rows.
        return null;
    }


    /**
     * Column that reads one payment method's amount out of a row's payment summaries, so the
     * journal shows a separate amount for each method.
     */
    private static class PaymentTableColumnProvider extends AbstractTableColumnProvider {

        private PaymentMethod paymentMethod;

        public PaymentTableColumnProvider(String name, String title, Class dataClass, PaymentMethod paymentMethod) {
            super(name, title, dataClass);
            this.paymentMethod = paymentMethod;
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            // The row object is cast to SalesJournalRow, so the table must hold only such rows.
            SalesJournalRow.PaymentSummaries payments = ((SalesJournalRow)object).getPayments();
            // A row without payment summaries yields null for this cell instead of failing.
            if (payments != null) {
                return payments.getPaymentAmount(paymentMethod);
            }
            return null;
        }
    }
}
