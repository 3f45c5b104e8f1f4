/*
 * Exports payments for received invoices to a file for a chosen bank account, then marks those
 * invoices as exported. export opens a Hibernate session and asks the user for a target account.
 * Inside a transaction it loads invoices from the provider, drops already exported ones if the
 * user says so, and drops those failing any validator. It hands the rest to the subclass's
 * exportPayments. The invoices are flagged and the transaction committed only after that call
 * returns; a UserException or IOException on the way skips the commit, and the session is closed
 * in every case.
 */
package si.quasara.blagajna.order.gui.edit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ExportMethod;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.SelectBankAccountDialog;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class PaymentExportMethod implements ExportMethod {

	/**
	 * Supplies the invoices to export; it is queried once per export call, with the session opened
	 * there.
	 */
	protected ReceivedInvoicesProvider invoiceProvider;

	
	public PaymentExportMethod(ReceivedInvoicesProvider invoiceProvider) {
		this.invoiceProvider = invoiceProvider;
	}
	
	
	@Override
	public void export(MgTable table, File file) throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			// The dialog gets the same session; a null result means no account was chosen, and it
			// is reported the same way as an empty export.
			BankStatementSettings bankStatementSettings = SelectBankAccountDialog.show(table, I18n.i18n("PaymentsExportMethod.SelectBankAccount", "Select target bank account:"), session);
			
			if (bankStatementSettings == null) {
				throw new UserException(I18n.i18n("PurchaseOrdersForm.NoPaymentsToExport", "No payments were exported"));
			}
			
			// The transaction starts only after an account has been chosen, so cancelling the
			// dialog never opens one.
			Transaction tx = session.beginTransaction();
			List<ReceivedInvoice> invoices = invoiceProvider.getInvoices(session);
			removeAlreadyExported(invoices);
			if (invoices.isEmpty()) {
				throw new UserException(I18n.i18n("PurchaseOrdersForm.NoPaymentsToExport", "No payments were exported"));
			}
			// The same list object comes back with failing invoices removed, so only invoices that
			// reach exportPayments get flagged.
			invoices = performAllNecessaryChecksAndReturnOnlyCompleteInvoicesForExport(invoices);
			exportPayments(file, invoices, bankStatementSettings);
			// Flags are set only after exportPayments returns; if it throws, the commit is skipped
			// and no invoice is marked as exported.
			for (ReceivedInvoice invoice : invoices) {
				invoice.setExportedToEbank(true);
			}
			tx.commit();

		} finally {
			session.close();
		}
	}

	
	protected abstract void exportPayments(File file, List<ReceivedInvoice> invoices, BankStatementSettings bankStatementSettings) throws IOException;

	
	/**
	 * Asks at most once per call, on the first already exported invoice, and applies that answer
	 * to the rest. YES keeps them for re-export, NO removes them, and any other answer throws. For
	 * example, three invoices with two exported and the answer NO leave one; if none remain,
	 * export reports that nothing was exported.
	 */
	private void removeAlreadyExported(List<ReceivedInvoice> invoices) {
		Boolean skipExported = null;
		Iterator<ReceivedInvoice> it = invoices.iterator();
		while (it.hasNext()) {
			ReceivedInvoice receivedInvoice = it.next();
			if (receivedInvoice.isExportedToEbank()) {				
				if (skipExported == null) {
					MgOptionPaneAnswer response = MgOptionPane.showConfirmDialog(null, 
							I18n.i18n("PurchaseOrdersForm.ConfirmReexportText", "Some of the lines have already been exported. Export them again?"),
							I18n.i18n("PurchaseOrdersForm.ConfirmReexportTitle", "Re-export confirmation"), 
							MgOptionPane.OptionType.YES_NO_CANCEL_OPTION);
					if (response == MgOptionPaneAnswer.YES) {
						skipExported = Boolean.FALSE;
					} else if (response == MgOptionPaneAnswer.NO) {
						skipExported = Boolean.TRUE;
					} else {
						throw new UserException(I18n.i18n("PurchaseOrdersForm.ExportCancelled", "Export cancelled"));
					}
				}
				if (skipExported) {
					it.remove();
				}
			}
		}		
	}

	
	/**
	 * Each invoice is removed at its first failing validator, then one message is shown per
	 * validator that collected entries. Validators run in list order, so an invoice without a
	 * vendor is caught by the vendor check and never reaches the later ones.
	 */
	private List<ReceivedInvoice> performAllNecessaryChecksAndReturnOnlyCompleteInvoicesForExport(List<ReceivedInvoice> invoices) {
		List<ReceivedInvoiceValidator> validators = getReceivedInvoiceValidators();
		Iterator<ReceivedInvoice> it = invoices.iterator();
		while (it.hasNext()) {
			ReceivedInvoice invoice = it.next();
			for (ReceivedInvoiceValidator validator : validators) { //if we break immediately, validator.getWarningText() wont have all the warnings because this loop is skipped...
				if (!validator.isValid(invoice)) {
					it.remove();
					break;
				}
			}
		}
		for (ReceivedInvoiceValidator validator : validators) {
			String warningText = validator.getWarningText();
			if (warningText != null) {
				MgOptionPane.showMessageDialog(null, warningText);
			}
		}
		return invoices;
	}

	
	/**
	 * A new list with new validators is built on each call, so each export starts with empty
	 * warning sets; subclasses may override this to change the checks.
	 */
	protected List<ReceivedInvoiceValidator> getReceivedInvoiceValidators() {
		List<ReceivedInvoiceValidator> validators = new ArrayList<ReceivedInvoiceValidator>();
		validators.add(new DocumentWithoutVendorValidator());
		validators.add(new PartyWithoutBankAccountValidator());
		return validators;
	}
	
	
	private class DocumentWithoutVendorValidator implements ReceivedInvoiceValidator {
		/**
		 * Full document numbers, de-duplicated by the set and sorted only when the warning text is
		 * built.
		 */
		Set<String> documentsWithoutVendor = new HashSet<String>();
		
		@Override
		public boolean isValid(ReceivedInvoice invoice) {
			PartySummary vendorSummary = invoice.getOrder().getVendor();
			if (vendorSummary == null) {				
				documentsWithoutVendor.add(invoice.getNumber().getFullNumber());
				return false;
			}
			return true;
		}
		
		@Override
		public String getWarningText() {
			// Null means there is nothing to report, so the caller shows no dialog for this
			// validator.
			if (documentsWithoutVendor.isEmpty()) {
				return null;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(I18n.i18n("PurchaseOrdersForm.OrdersWithoutVendors", "The following receipt invoices have order without vendor:"));
				sb.append("\n\n");
				List<String> sorted = new ArrayList<String>(documentsWithoutVendor);
				Collections.sort(sorted);
				for (String s : sorted) {
					sb.append(s);
					sb.append("\n");
				}
				sb.append("\n");
				sb.append(I18n.i18n("PurchaseOrdersForm.ReceivedInvoicesFromListAreNotExported"));
				return sb.toString();
			}
		}
	}
	
	
	private class PartyWithoutBankAccountValidator implements ReceivedInvoiceValidator {
		private Set<String> partiesWithoutAccount = new HashSet<String>();

		@Override
		public boolean isValid(ReceivedInvoice invoice) {
			PartySummary vendorSummary = invoice.getOrder().getVendor();
			// A missing vendor fails here without recording a name, so this warning lists only
			// parties that exist but have no bank account.
			if (vendorSummary == null) {
				return false;
			} else {
				Party party = vendorSummary.getParty();
				if (party.getBankAccounts().isEmpty()) {
					// Keyed by party name, so several invoices from one party appear once in the
					// warning.
					partiesWithoutAccount.add(party.getName());
					return false;					
				}
				return true;
			}
		}
		
		@Override
		public String getWarningText() {
			if (partiesWithoutAccount.isEmpty()) {
				return null;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(I18n.i18n("PurchaseOrdersForm.PartiesWithoutBankAccount", "The following parties have no bank account:"));
				sb.append("\n\n");
				List<String> sorted = new ArrayList<String>(partiesWithoutAccount);
				Collections.sort(sorted);
				for (String s : sorted) {
					sb.append(s);
					sb.append("\n");
				}
				sb.append("\n");
				sb.append(I18n.i18n("PurchaseOrdersForm.ReceivedInvoicesFromListAreNotExported"));
				return sb.toString();
			}
		}
	}
	
	
	/**
	 * isValid is called per invoice and may collect details; getWarningText is read once
	 * afterwards and returns null when there is nothing to show.
	 */
	protected interface ReceivedInvoiceValidator {
		boolean isValid(ReceivedInvoice receivedInvoice);
		String getWarningText();
	}
}
