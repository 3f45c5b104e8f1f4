/*
 * Builds FURS confirmation data from an invoice's full number, document timestamp, ZOI and EOR. It
 * returns null when the invoice has no tax reference, so callers must handle null.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.StringUtils;
import si.quasara.mbills.data.FursConfirmationData;

class FursConfirmationDataCreator
{
    static FursConfirmationData create(Invoice invoice) {
        if (!StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
            FursConfirmationData data = new FursConfirmationData();
            data.setBillNumber(invoice.getNumber().getFullNumber());
            data.setDocumentTimestamp(invoice.getDocumentTimestamp());
            data.setZoi(invoice.getProtectedTaxReference());
            data.setEor(invoice.getTaxReference());
            return data;
        }
        return null;
    }
}
