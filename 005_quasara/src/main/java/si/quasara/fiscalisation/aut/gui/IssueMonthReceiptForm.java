/*
 * Null-receipt form preset to the MONTH special invoice type, with its own localized title and
 * confirmation question; confirmation and issuing come from the parent forms.
 */
package si.quasara.fiscalisation.aut.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SpecialInvoiceType;

public class IssueMonthReceiptForm extends IssueNullReceiptForm
{
    public IssueMonthReceiptForm()
    {
        // The type is fixed here and handed to the issue process once the user confirms.
        super( SpecialInvoiceType.MONTH );
    }

    @Override
    protected String getTitle()
    {
        return I18n.i18n( "IssueNullReceiptForm.MonthReceipt.Title", "Issue month receipt" );
    }

    @Override
    protected String getConfirmationMessage()
    {
        return I18n.i18n( "IssueNullReceiptForm.MonthReceipt.ConfirmationMessage", "Are you sure you want to issue month receipt?");
    }
}
