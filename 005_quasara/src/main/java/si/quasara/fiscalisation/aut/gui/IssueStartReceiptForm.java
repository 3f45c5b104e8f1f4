package si.quasara.fiscalisation.aut.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

/**
 * Null-receipt form for start receipts. Only the title and the confirmation text are defined here;
 * issuing is left to the base.
 */
public class IssueStartReceiptForm extends IssueNullReceiptForm
{
    public IssueStartReceiptForm()
    {
        super( SpecialInvoiceType.START );
    }

    @Override
    protected String getTitle()
    {
        return I18n.i18n( "IssueNullReceiptForm.StartReceipt.Title", "Issue start receipt" );
    }

    @Override
    protected String getConfirmationMessage()
    {
        return I18n.i18n( "IssueNullReceiptForm.StartReceipt.ConfirmationMessage", "Are you sure you want to issue start receipt?");
    }
}
