package si.quasara.fiscalisation.aut.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

/**
 * Null-receipt form for sum receipts. Only the title and the confirmation text are defined here;
 * issuing is left to the base.
 */
public class IssueSumReceiptForm extends IssueNullReceiptForm
{
    public IssueSumReceiptForm()
    {
        super( SpecialInvoiceType.SUM );
    }

    @Override
    protected String getTitle()
    {
        return I18n.i18n( "IssueNullReceiptForm.SumReceipt.Title", "Issue sum receipt" );
    }

    @Override
    protected String getConfirmationMessage()
    {
        return I18n.i18n( "IssueNullReceiptForm.SumReceipt.ConfirmationMessage", "Are you sure you want to issue sum receipt?");
    }
}
