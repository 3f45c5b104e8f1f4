package si.quasara.fiscalisation.aut.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

/**
 * Null-receipt form for year receipts. Only the title and the confirmation text are defined here;
 * issuing is left to the base.
 */
public class IssueYearReceiptForm extends IssueNullReceiptForm
{
    public IssueYearReceiptForm()
    {
        super( SpecialInvoiceType.YEAR );
    }

    @Override
    protected String getTitle()
    {
        return I18n.i18n( "IssueNullReceiptForm.YearReceipt.Title", "Issue year receipt" );
    }

    @Override
    protected String getConfirmationMessage()
    {
        return I18n.i18n( "IssueNullReceiptForm.YearReceipt.ConfirmationMessage", "Are you sure you want to issue year receipt?");
    }
}
