/*
 * Shows sales journal rows in a table with a fixed set of property-path columns followed by one
 * column per payment method that is not flagged deleted, read through PaymentMethodDAO when the
 * table is created. No edit form is supplied, and user sorting is switched off once the base
 * constructor has returned. Each payment column reads its cell from the row's PaymentSummaries,
 * keyed by the PaymentMethod it was built for.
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

	public SalesJournalForm(){
		super(I18n.i18n("SalesJournalForm.Title", "Sales Journal"), null, 
				new SalesJournalFilterForm(), false, false, false, false);
		// Runs after the base constructor, so getSuperTable() already returns the table built
		// there.
		getSuperTable().setSortable(false);
	}
	
	@Override
	protected JSuperTable createSuperTable(){
		// The column set is computed here, so a payment method added after the table was built
		// only gets a column in a newly created form.
		return new JSuperTable(getTableColumnProviders());
	}

	private List<? extends TableColumnProvider> getTableColumnProviders() {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the add
		// below would throw UnsupportedOperationException.
		List<TableColumnProvider> columnProviders = new ArrayList<>(getPropertyPathColumnProviders());

		// Payment columns follow the fixed columns in the order findAll returns the methods; each
		// column takes the method's code as its name and its name as the title.
		Iterable<PaymentMethod> methods = PaymentMethodDAO.getInstance(getListSession()).findAll();
		for (PaymentMethod paymentMethod : methods) {
			if (paymentMethod.isDeleted()) {
				continue;
			}

			columnProviders.add(
					new PaymentTableColumnProvider(paymentMethod.getCode(), paymentMethod.getName(), Money.class, paymentMethod));
		}
		
		return columnProviders;
	}

	private List<PropertyPathTableColumnProvider> getPropertyPathColumnProviders() {
		// Each property path names a getter on SalesJournalRow, e.g. "grossValue" reads
		// getGrossValue() and "type" reads getType(); the four Money columns get a renderer built
		// with the currency's default maximum digit count.
		return Arrays.asList(new PropertyPathTableColumnProvider(
				"timestamp",
				I18n.i18n("SalesJournalForm.OrderLineCreatedTimestamp", "Timestamp"), 
				Date.class, 
				"timestamp"),
			new PropertyPathTableColumnProvider(
					"orderNumber",
					I18n.i18n("SalesJournalForm.OrderNumber", "Order number"), 
					DocumentNumber.class, 
					"orderNumber"),
			new PropertyPathTableColumnProvider(
					"type",
					I18n.i18n("SalesJournalForm.Type", "Type"), 
					SalesOrderType.class, 
					"type"),
			new PropertyPathTableColumnProvider(
					"productTypeName",
					I18n.i18n("SalesJournalForm.ProductType", "Product type"), 
					String.class, 
					"productTypeName"),
				new PropertyPathTableColumnProvider(
					"grossPricePerUnit",
					I18n.i18n("SalesJournalForm.GrossPricePerUnit", "Gross price per unit"), 
					Money.class, 
					"grossPricePerUnit",
					new MgTableCellRenderer(Currency.getDefaultMaxDigits())
						),
				new PropertyPathTableColumnProvider(
					"quantity",
					I18n.i18n("SalesJournalForm.Quantity", "Quantity"), 
					Quantity.class, 
					"quantity"),
				new PropertyPathTableColumnProvider(
					"grossValue",
					I18n.i18n("SalesJournalForm.GrossValue", "Gross value"), 
					Money.class, 
					"grossValue",
					new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
				new PropertyPathTableColumnProvider(
					"taxPercentage",
					I18n.i18n("SalesJournalForm.TaxPercentage", "Tax (%)"), 
					BigDecimal.class, 
					"taxPercentage"),
				new PropertyPathTableColumnProvider(
					"documentNumber",
					I18n.i18n("SalesJournalForm.DocumentNumber", "Document number"), 
					DocumentNumber.class, 
					"documentNumber"),
				new PropertyPathTableColumnProvider(
					"netValue",
					I18n.i18n("SalesJournalForm.NetValue", "Net value"), 
					Money.class, 
					"netValue",
					new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
				new PropertyPathTableColumnProvider(
					"taxValue",
					I18n.i18n("SalesJournalForm.TaxValue", "Tax"), 
					Money.class, 
					"taxValue",
					new MgTableCellRenderer(Currency.getDefaultMaxDigits())),
				new PropertyPathTableColumnProvider(
					"salesAgent",
					I18n.i18n("SalesJournalForm.SalesAgent", "Sales agent"), 
					PartySummary.class, 
					"salesAgent")
			);
	}

	@Override
	protected DummyForm<SalesJournalRow> createEditForm() {
		// Returning null leaves the form with no edit form for journal rows.
		return null;
	}

	/**
	 * Table column that shows, for each row, the amount paid with one payment method.
	 */
	private static class PaymentTableColumnProvider extends AbstractTableColumnProvider
	{
		private PaymentMethod paymentMethod;

		public PaymentTableColumnProvider(String name, String title, Class dataClass, PaymentMethod paymentMethod)
		{
			super(name, title, dataClass);
			this.paymentMethod = paymentMethod;
		}

		@Override
		public Object getData(int rowIndex, Object object)
		{
			// Order-line rows carry no PaymentSummaries, so their payment cells get null; a row
			// with summaries but no entry for this method also yields null.
			SalesJournalRow.PaymentSummaries payments = ((SalesJournalRow) object).getPayments();
			if (payments != null) {
				return payments.getPaymentAmount(paymentMethod);
			} else {
				return null;
			}
		}
	}

}
