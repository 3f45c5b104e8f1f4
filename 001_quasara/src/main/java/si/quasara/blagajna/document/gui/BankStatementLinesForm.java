/*
 * Shows the lines of one bank statement in a table with an edit form, and colours and annotates
 * each row by comparing the line's payment amount with its document mappings. The constructor
 * receives a map of unsaved mappings per line. That same map is handed to every
 * BankStatementLineForm built by createEditForm, and a line's entry is removed from it when the
 * line is deleted. The owner calls setLocked to block adding lines. The columns split the payment
 * into income and expense, list the mapped document numbers by kind, and summarise mapping
 * problems as short codes.
 */
package si.quasara.blagajna.document.gui;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class BankStatementLinesForm extends JTableAndEditForm<BankStatementLineForm, BankStatementLine> {

	/**
	 * Defaults to false, so adding is allowed until setLocked(true) is called; only handleAdd
	 * reads it.
	 */
	private boolean locked;
	/**
	 * The tooltip code compares against this exact instance by reference, so getColor must return
	 * this field and not an equal new Color.
	 */
	private final Color darkGreen = new Color(0, 128, 0);

	/**
	 * For each line, maps a document to the amount assigned to it; the instance is shared with
	 * every edit form this table creates.
	 */
	private Map<BankStatementLine, Map<Document, Money>> transientMappings;

	public BankStatementLinesForm(Map<BankStatementLine, Map<Document, Money>> transientMappings) {
		super(I18n.i18n("BankStatementLinesForm.Title", "Bank statement lines"),
			new JSuperTable(getTableColumnProviders()), true, false, true, true);
		this.transientMappings = transientMappings;
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			// An overpaid mapping takes priority over the sum check. Example: a mapping paying 120
			// against a document payment of 100 gives abs 120 > abs 100, so the row is black if
			// the line is processed and dark green if not. A mapping with either amount null is
			// skipped here.
			private Color getColor(BankStatementLine line) {
				for (BankStatementLineMapping mapping : line.getBankStatementLineMappings()) {
					Money documentAmount = mapping.getDocumentPayment();
					Money mappingAmount = mapping.getPaymentAmount();
					if (documentAmount != null && mappingAmount != null && mappingAmount.abs().greaterThan(documentAmount.abs())) {
						return line.isProcessed() ? Color.BLACK : darkGreen;
					}
				}

				Money amount = line.getPaymentAmount().newAmount(BigDecimal.ZERO);
				for (BankStatementLineMapping mapping : line.getBankStatementLineMappings()) {
					Money mappingAmount = mapping.getPaymentAmount();
					if (mappingAmount != null) {
						amount = amount.add(mappingAmount);
					}
				}
				if (!line.getPaymentAmount().equals(amount)) {
					return Color.RED;
				}

				return Color.BLACK;
			}

			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				BankStatementLine data = (BankStatementLine) rowData;
				return getColor(data);
			}

			@Override
			public String getRowToolTipText(int rowIndex, Object rowData) {
				BankStatementLine data = (BankStatementLine) rowData;
				Color color = getColor(data);
				// The reference comparison works because getColor returns only the Color.RED and
				// Color.BLACK constants or the darkGreen field; black rows get no tooltip.
				if (color == Color.RED) {
					return I18n.i18n("BankStatementLinesForm.BookedAmountLessThanTransaction", "Booked amount is less than transaction value");
				} else if (color == darkGreen) {
					return I18n.i18n("BankStatementLinesForm.OverpaymentOnTheLine", "A document is overpayed");
				}
				return null;
			}
		});
	}

	@Override
	public void handleAdd() {
		// The UserException is thrown before super.handleAdd runs, so no edit form is opened for a
		// locked statement.
		if (locked) {
			throw new UserException(I18n.i18n("BankStatementLinesForm.StatementLocked", "Lines cannot be added because the bank statement is locked"));
		}
		super.handleAdd();
	}

	@Override
	protected BankStatementLineForm createEditForm() {
		// Each edit form gets the same map instance, so mappings changed there are seen by this
		// table and are cleaned up by performDelete.
		return new BankStatementLineForm(transientMappings);
	}

	/**
	 * Static because it is called as an argument to the super constructor, before the instance
	 * exists.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {

		List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();

		list.addAll(Arrays.asList(
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementLinesForm.PartyName", "Name"),
				String.class, "partyName"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementLinesForm.PartyAccountNumber", "Account number"),
				String.class, "partyAccountNumber"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementLinesForm.PurposeOfPayment", "Purpose of payment"),
				String.class, "purposeOfPayment"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementLinesForm.OurReference", "Our reference"),
				String.class, "ourReference"),
			new PropertyPathTableColumnProvider(
				I18n.i18n("Documents.BankStatementLinesForm.TheirReference", "Their reference"),
				String.class, "theirReference"),
			new IncomeColumnProvider().makeSummable(),
			new ExpenseColumnProvider().makeSummable(),
			new MappedReceivedInvoiceProvider(),
			new MappedInvoiceProvider(),
			new MappedDocumentProvider(),
			new MappedQuotationProvider(),
			new MappingErrorsProvider()
		));

		// Last-modified columns are appended after all the fixed columns.
		LastModifiedColumns.addTo(list);

		return list;
	}

	@Override
	protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
		// Only removes the line's entry from the shared map and reports success; this override
		// makes no session call.
		transientMappings.remove(deletable);
		return true;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	private static class IncomeColumnProvider extends AbstractTableColumnProvider {

		public IncomeColumnProvider() {
			super("income",
				I18n.i18n("Documents.BankStatementLinesForm.Income", "Income"),
				Money.class);
		}

		@Override
		public Object getData(int rowIndex, Object object) {
			BankStatementLine line = (BankStatementLine) object;
			// Only positive amounts appear here and zero appears in neither column. Example: +50
			// gives Income 50 and an empty Expense.
			if (line.getPaymentAmount().getAmount().compareTo(BigDecimal.ZERO) > 0) {
				return line.getPaymentAmount();
			}
			return null;
		}
	}

	private static class ExpenseColumnProvider extends AbstractTableColumnProvider {

		public ExpenseColumnProvider() {
			super("expense",
				I18n.i18n("Documents.BankStatementLinesForm.Expense", "Expense"),
				Money.class);
		}

		@Override
		public Object getData(int rowIndex, Object object) {
			BankStatementLine line = (BankStatementLine) object;
			// Negative amounts are shown as positive values. Example: -30 gives Expense 30 and an
			// empty Income.
			if (line.getPaymentAmount().getAmount().compareTo(BigDecimal.ZERO) < 0) {
				return line.getPaymentAmount().negate();
			}
			return null;
		}
	}

	/**
	 * Joins one value per mapping with ", ". A separator is added only when earlier text exists,
	 * so an empty value from a mapping of another kind adds nothing at the start but can follow a
	 * comma later.
	 */
	private static abstract class AbstractMappedColumnProvider extends AbstractTableColumnProvider {

		public AbstractMappedColumnProvider(String name, String title, Class dataClass) {
			super(name, title, dataClass);
		}

		@Override
		public Object getData(int rowIndex, Object object) {
			// A line with no mappings yields the empty string.
			String data = "";
			BankStatementLine line = (BankStatementLine) object;
			if (!line.getBankStatementLineMappings().isEmpty()) {
				for (BankStatementLineMapping mapping : line.getBankStatementLineMappings()) {
					if (data.length() > 0) {
						data += ", ";
					}
					data += getMappingValue(mapping);
				}
			}
			return data;
		}

		protected abstract String getMappingValue(BankStatementLineMapping mapping);
	}

	private static class MappedReceivedInvoiceProvider extends AbstractMappedColumnProvider {

		public MappedReceivedInvoiceProvider() {
			super("receivedInvoice",
				I18n.i18n("Documents.BankStatementLinesForm.MappedReceivedInvoice", "Mapped received invoice"),
				String.class);
		}

		@Override
		protected String getMappingValue(BankStatementLineMapping mapping) {
			ReceivedInvoice receivedInvoice = mapping.getReceivedInvoice();
			// A mapping without a received invoice contributes an empty value; otherwise its full
			// number is used.
			return receivedInvoice == null ? "" : receivedInvoice.getNumber().getFullNumber();
		}
	}

	private static class MappedInvoiceProvider extends AbstractMappedColumnProvider {

		public MappedInvoiceProvider() {
			super("invoice",
				I18n.i18n("Documents.BankStatementLinesForm.MappedInvoice", "Mapped invoice"),
				String.class);
		}

		@Override
		protected String getMappingValue(BankStatementLineMapping mapping) {
			Invoice invoice = mapping.getInvoice();
			// A mapping without an invoice contributes an empty value; otherwise its full number
			// is used.
			return invoice == null ? "" : invoice.getNumber().getFullNumber();
		}
	}

	private static class MappedQuotationProvider extends AbstractMappedColumnProvider {

		public MappedQuotationProvider() {
			super("quotation",
				I18n.i18n("Documents.BankStatementLinesForm.MappedQuotation", "Mapped quotation"),
				String.class);
		}

		@Override
		protected String getMappingValue(BankStatementLineMapping mapping) {
			Quotation quotation = mapping.getQuotation();
			// A mapping without a quotation contributes an empty value; otherwise its full number
			// is used.
			return quotation == null ? "" : quotation.getNumber().getFullNumber();
		}
	}

	private static class MappedDocumentProvider extends AbstractMappedColumnProvider {

		public MappedDocumentProvider() {
			super("documentNumber",
				I18n.i18n("Documents.BankStatementLinesForm.MappedDocument", "Mapped document"),
				String.class);
		}

		@Override
		protected String getMappingValue(BankStatementLineMapping mapping) {
			Document document = mapping.getDocument();
			// A mapping without a document contributes an empty value; otherwise its full number
			// is used.
			return document == null ? "" : document.getNumber().getFullNumber();
		}
	}

	/**
	 * Builds a short code string per line from account, reference and amount checks on its
	 * mappings.
	 */
	private static class MappingErrorsProvider extends AbstractTableColumnProvider {

		public MappingErrorsProvider() {
			super("mappingErrors", I18n.i18n("Documents.BankStatementLinesForm.MappingErrors", "Mapping errors"), String.class);
		}

		@Override
		public Object getData(int rowIndex, Object object) {
			String data = "";
			BankStatementLine line = (BankStatementLine) object;
			Set<BankStatementLineMapping> mappings = line.getBankStatementLineMappings();
			Money documentsAmount = Money.ZERO;
			Money paymentAmount = line.getPaymentAmount();
			if (mappings != null && !mappings.isEmpty()) {
				boolean shouldCheckAmounts = true;
				for (BankStatementLineMapping mapping : mappings) {
					// Stays true only while every mapping iterated so far is unsaved.
					shouldCheckAmounts = shouldCheckAmounts && !HibernateUtils.isPersistent(mapping);
					// Sums every mapping's document payment starting from Money.ZERO, for the
					// amount check after the loop.
					documentsAmount = documentsAmount.add(mapping.getDocumentPayment());
					// The "TRR" code is only set for positive payment amounts.
					if (bankAccountMismatch(mapping) && paymentAmount.isPositive()) {
						data = "TRR";
					}
					// A plain assignment, so "Sklic" replaces any earlier "TRR" instead of being
					// appended to it.
					if (!HibernateUtils.isPersistent(mapping) && !mapping.isMappedByReference()) {
						data = "Sklic";
					}
				}
				// The amount check runs only when no mapping is persistent and the payment is
				// positive. Example: "TRR" already set, payment 100, documents summing to 80 gives
				// "TRR, Znesek".
				if (shouldCheckAmounts && !paymentAmount.equalTo(documentsAmount) && paymentAmount.isPositive()) {
					data = addCommaSeparatorIfNeeded(data);
					data += "Znesek";
				}
			} else {
				// Used whenever the mapping set is null or empty, regardless of amount.
				data = "Ni povezano";
			}
			return data;
		}

		/**
		 * Returns false only when the document party has an account whose normalized number equals
		 * the line's account number, ignoring case. A missing line, a missing party or no match
		 * all count as a mismatch.
		 */
		private boolean bankAccountMismatch(BankStatementLineMapping mapping) {
			BankStatementLine line = mapping.getBankStatementLine();
			if (line != null) {
				String paymentAccountNumber = line.getPartyAccountNumber();
				Party documentParty = mapping.getDocumentParty();
				if (documentParty != null) {
					for (BankAccount bankAccount : documentParty.getBankAccounts(true)) {
						if (bankAccount.getNormalizedNumber().equalsIgnoreCase(paymentAccountNumber)) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Adds ", " only after non-empty text, so a code appended to an empty string has no
		 * leading separator.
		 */
		private String addCommaSeparatorIfNeeded(String data) {
			if (!StringUtils.isEmptyOrNull(data)) {
				data += ", ";
			}
			return data;
		}

	}

}
