/*
 * Null-receipt form preset to the CLOSE special invoice type, with its own localized title and
 * confirmation question; confirmation and issuing come from the parent forms.
 */
package si.quasara.fiscalisation.aut.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

public class IssueCloseReceiptForm extends IssueNullReceiptForm
{
    public IssueCloseReceiptForm()
    {
        // The type is fixed here and handed to the issue process once the user confirms.
        super( SpecialInvoiceType.CLOSE );
    }

    @Override
    protected String getTitle()
    {
        return I18n.i18n( "IssueNullReceiptForm.CloseReceipt.Title", "Issue close receipt" );
    }

    @Override
    protected String getConfirmationMessage()
    {
        return I18n.i18n( "IssueNullReceiptForm.CloseReceipt.ConfirmationMessage", "Are you sure you want to issue close receipt?");
    }
}
