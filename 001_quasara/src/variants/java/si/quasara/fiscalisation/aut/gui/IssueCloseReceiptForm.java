/*
 * Reuses the null-receipt issuing form for close receipts by passing the CLOSE type to the parent
 * and supplying its own title and confirmation text.
 */
package si.quasara.fiscalisation.aut.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

public class IssueCloseReceiptForm extends IssueNullReceiptForm {
   public IssueCloseReceiptForm() {
      super(SpecialInvoiceType.CLOSE);
   }

   @Override
   protected String getTitle() {
      return I18n.i18n("IssueNullReceiptForm.CloseReceipt.Title", "Issue close receipt");
   }

   @Override
   protected String getConfirmationMessage() {
      return I18n.i18n("IssueNullReceiptForm.CloseReceipt.ConfirmationMessage", "Are you sure you want to issue close receipt?");
   }
}
