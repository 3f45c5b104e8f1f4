/*
 * Turns an Adyen payment result into a sale ElectronicPaymentSlip. Terminal and merchant
 * identifiers come from the optional additional data, while card, authorization, amount and
 * transaction details come from the result itself.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.transaction.AdditionalData;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.blagajna.common.cashregister.paymentplugin.SlipConverter;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

public class AdyenSlipConverter implements SlipConverter<PaymentResult> {

    @Override
    public ElectronicPaymentSlip toSlip(PaymentResult data) {
        ElectronicPaymentSlip slip = new ElectronicPaymentSlip();
        
        slip.setTransactionTypeName("SALE");

        // Any exception while reading additional data leaves the identifier fields unset but does
        // not stop the rest of the slip from being filled.
        try {
            AdditionalData additionalData = data.getAdditionalData();
            if (additionalData != null) {
                slip.setAid(additionalData.getAid());
                slip.setMid(additionalData.getMid());
                slip.setTerminalId(additionalData.getTid());
                slip.setReference(additionalData.getMerchantReference());
                slip.setIssuerCountryCode(additionalData.getIssuerCountry());
            }
        }
        catch (Exception e) {
            // ignore
        }
        slip.setCardCompanyName(data.getCardCompanyName());
        slip.setMaskedCardNumber(data.getMaskedCardNumber());
        slip.setAuthorizationCode(data.getAuthorizationCode());
        slip.setTransactionAmount(data.getAuthorizedAmount());
        // Same split as the refund slip: "123.456" gives batch 123 and transaction 456, otherwise
        // the whole ID is the transaction number.
        if (data.getPoiTransactionId()!=null && data.getPoiTransactionId().indexOf(".")>0) {
            slip.setBatchNumber(data.getPoiTransactionId().substring(0, data.getPoiTransactionId().indexOf(".")));
            slip.setTransactionNumber(data.getPoiTransactionId().substring(data.getPoiTransactionId().indexOf(".")+1));
        }
        else {
            slip.setTransactionNumber(data.getPoiTransactionId());
        }
        slip.setTransactionTimestamp(data.getPoiTransactionDate());
        // OK maps to the approval text; every other status maps to the rejection text.
        slip.setMessage(data.getStatus().equals(Status.OK) ? "ODOBRENO" : "ZAVRNJENO");

        return slip;
    }

}
