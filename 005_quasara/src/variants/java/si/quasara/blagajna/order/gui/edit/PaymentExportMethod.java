/*
 * Exports payments for received invoices to a caller-chosen file, debiting a bank account the user
 * picks. export opens one Hibernate session, asks for the account, loads invoices from the
 * provider and may drop ones already exported after a single prompt. It then runs the validators,
 * which remove incomplete invoices and each show one warning listing what they rejected.
 * Subclasses write the file through exportPayments, and only after it returns are the remaining
 * invoices flagged as exported and the transaction committed; the session is closed in every case.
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
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.till.data.BankAccount;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class PaymentExportMethod implements ExportMethod {

  /**
   * Supplies the invoices to export; it is queried with the export's own session, after the
   * transaction has begun.
   */
  protected ReceivedInvoicesProvider invoiceProvider;

  public PaymentExportMethod(ReceivedInvoicesProvider invoiceProvider) {
    this.invoiceProvider = invoiceProvider;
  }

  @Override
  public void export(MgTable table, File file) throws IOException {
    Session session = HibernateUtils.createSession();
    try {
      // A null account means the dialog was dismissed, and it is reported with the same "nothing
      // exported" message as an empty invoice list.
      BankAccount bankAccount = SelectBankAccountDialog.show(table, I18n.i18n("PaymentsExportMethod.SelectBankAccount", "Select target bank account:"), session);
      if (bankAccount == null) {
        throw new UserException(I18n.i18n("PurchaseOrdersForm.NoPaymentsToExport", "No payments were exported"));
      }

      // The transaction begins only after an account is chosen, so dismissing the dialog opens
      // none.
      Transaction tx = session.beginTransaction();
      List<ReceivedInvoice> invoices = invoiceProvider.getInvoices(session);
      // Can throw UserException when the user cancels, which leaves the transaction uncommitted
      // before the session is closed.
      removeAlreadyExported(invoices);
      if (invoices.isEmpty()) {
        throw new UserException(I18n.i18n("PurchaseOrdersForm.NoPaymentsToExport", "No payments were exported"));
      }

      // This runs after the emptiness check, so if every invoice fails a check, exportPayments
      // still receives an empty list.
      invoices = performAllNecessaryChecksAndReturnOnlyCompleteInvoicesForExport(invoices);
      exportPayments(file, invoices, bankAccount.getNumber());
      // Flags are set only after exportPayments returns, so a write that throws IOException leaves
      // every invoice unflagged.
      for (ReceivedInvoice invoice : invoices) {
        invoice.setExportedToEbank(true);
      }
      tx.commit();

    } finally {
      session.close();
    }
  }

  /**
   * Writes the given invoices to destination in the subclass's format; debitAccount is the number
   * of the account the user selected, and the list may be empty.
   */
  protected abstract void exportPayments(File destination, List<ReceivedInvoice> invoices, BankAccountNumber debitAccount) throws IOException;

  /**
   * Remove invoices that have already been exported.
   *
   * @param invoices list to modify
   */
  private void removeAlreadyExported(List<ReceivedInvoice> invoices) {
    // Null until the first exported invoice triggers the prompt, then false to keep or true to
    // drop every exported invoice; the prompt appears at most once per call, and never if none was
    // exported.
    Boolean skipExported = null;
    for (Iterator<ReceivedInvoice> it = invoices.iterator(); it.hasNext();) {
      ReceivedInvoice receivedInvoice = it.next();
      if (receivedInvoice.isExportedToEbank()) {
        if (skipExported == null) {
          MgOptionPaneAnswer response = MgOptionPane.showConfirmDialog(null, I18n.i18n("PurchaseOrdersForm.ConfirmReexportText", "Some of the lines have already been exported. Export them again?"), I18n.i18n("PurchaseOrdersForm.ConfirmReexportTitle", "Re-export confirmation"), MgOptionPane.OptionType.YES_NO_CANCEL_OPTION);
          if (response == MgOptionPaneAnswer.YES) {
            skipExported = false;
          } else if (response == MgOptionPaneAnswer.NO) {
            skipExported = true;
          } else {
            // Any answer other than YES or NO, such as cancel or closing the dialog, aborts the
            // whole export.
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
   * Check for missing vendors, missing bank accounts, etc.
   *
   * @param invoices to check
   * @return cleared list
   */
  private List<ReceivedInvoice> performAllNecessaryChecksAndReturnOnlyCompleteInvoicesForExport(List<ReceivedInvoice> invoices) {
    // New validators are built per call, so each warning lists only this export's rejections.
    List<ReceivedInvoiceValidator> validators = getReceivedInvoiceValidators();
    for (Iterator<ReceivedInvoice> it = invoices.iterator(); it.hasNext();) {
      ReceivedInvoice invoice = it.next();
      // The first failing validator removes the invoice and later validators never see it, so an
      // invoice without a vendor is logged only by the vendor check.
      for (ReceivedInvoiceValidator validator : validators) {
        if (!validator.isValid(invoice)) {
          it.remove();
          break;
        }
      }
    }
    // Warnings come after all invoices are checked: one dialog per validator that rejected
    // anything, in list order.
    for (ReceivedInvoiceValidator validator: validators) {
      String warningText = validator.getWarningText();
      if (warningText != null) {
        MgOptionPane.showMessageDialog(null, warningText);
      }
    }
    return invoices;
  }

  /**
   * The order matters: PartyWithoutBankAccountValidator skips vendorless invoices without logging
   * them, relying on the vendor validator running first.
   */
  protected List<ReceivedInvoiceValidator> getReceivedInvoiceValidators() {
    List<ReceivedInvoiceValidator> validators = new ArrayList<ReceivedInvoiceValidator>();
    validators.add(new DocumentWithoutVendorValidator());
    validators.add(new PartyWithoutBankAccountValidator());
    return validators;
  }

  private class DocumentWithoutVendorValidator implements ReceivedInvoiceValidator {

    /**
     * Holds full invoice numbers; the set collapses repeats, and the warning lists them sorted.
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
      if (documentsWithoutVendor.isEmpty()) {
        return null;
      }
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

  private class PartyWithoutBankAccountValidator implements ReceivedInvoiceValidator {

    //ensure no duplicates
    private Set<String> partiesWithoutAccount = new HashSet<String>();

    @Override
    public boolean isValid(ReceivedInvoice invoice) {
      PartySummary vendorSummary = invoice.getOrder().getVendor();
      if (vendorSummary == null) {
        return false; //this document has already been logged
      }
      Party party = vendorSummary.getParty();
      RegisteredIdentifier bankAccount = party.getRegisteredIdentifier(RegisteredIdentifierType.BANK_ACCOUNT);
      // A missing identifier, a null value and an empty string all count as no account, while a
      // whitespace-only value counts as present.
      if (bankAccount == null || bankAccount.getIdentifier() == null || bankAccount.getIdentifier().isEmpty()) {
        // Keyed by party name, so two parties sharing a name appear once, and several invoices
        // from one party add one entry.
        partiesWithoutAccount.add(party.getName());
        return false;
      }
      return true;
    }

    @Override
    public String getWarningText() {
      if (partiesWithoutAccount.isEmpty()) {
        return null;
      }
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

  /**
   * isValid is called once per remaining invoice and may record what it rejects; getWarningText is
   * called afterwards and returns null when there is nothing to report.
   */
  protected interface ReceivedInvoiceValidator {

    boolean isValid(ReceivedInvoice invoice);

    String getWarningText();
  }
}
