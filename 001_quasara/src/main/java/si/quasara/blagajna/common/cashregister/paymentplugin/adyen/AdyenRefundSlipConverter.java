/*
 * Turns an Adyen refund result into an ElectronicPaymentSlip marked as a void transaction. It
 * fills in batch and transaction numbers from the POI transaction ID, the timestamp, and an
 * approval or rejection message.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.math.BigDecimal;
import java.math.RoundingMode;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.transaction.AdditionalData;
import si.quasara.adyen.terminal.transaction.RefundResult;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.cashregister.paymentplugin.SlipConverter;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.common.util.StringUtils;

/**
 * Builds a void slip. Without additional data the AID, MID, terminal ID, reference, card company
 * and amount stay unset.
 */
public class AdyenRefundSlipConverter implements SlipConverter<RefundResult> {

    @Override
    public ElectronicPaymentSlip toSlip(RefundResult data) {
        ElectronicPaymentSlip slip = new ElectronicPaymentSlip();
        slip.setTransactionTypeName(TransactionType.VOID_TRANSACTION.name());
        
        AdditionalData additionalData = data.getAdditionalData();
        if (additionalData!=null) {
            slip.setAid(additionalData.getAid());
            slip.setMid(additionalData.getMid());
            slip.setTerminalId(additionalData.getTid());
            slip.setReference(additionalData.getMerchantReference());
            slip.setCardCompanyName(additionalData.getPaymentMethod());
            slip.setTransactionAmount(getRefundTransactionAmount(additionalData.getPosAuthAmountValue()));
        }
        
        // A POI transaction ID such as "123.456" is split at the first dot into batch 123 and
        // transaction 456; with no dot, or a dot at index 0, the whole ID becomes the transaction
        // number and the batch stays unset.
        if (data.getPoiTransactionId()!=null && data.getPoiTransactionId().indexOf(".")>0) {
            slip.setBatchNumber(data.getPoiTransactionId().substring(0, data.getPoiTransactionId().indexOf(".")));
            slip.setTransactionNumber(data.getPoiTransactionId().substring(data.getPoiTransactionId().indexOf(".")+1));
        }
        else {
            slip.setTransactionNumber(data.getPoiTransactionId());
        }
        
        slip.setTransactionTimestamp(data.getPoiTransactionDate());
        // Status OK yields the approval text, any other status the rejection text.
        slip.setMessage(data.getStatus().equals(Status.OK) ? "ODOBRENO" : "ZAVRNJENO");
        return slip;
    }
    
    /**
     * Reads the amount as hundredths and returns it negated with two decimals, so "1250" gives
     * -12.50; null or empty gives zero, and a non-numeric string throws NumberFormatException.
     */
    private BigDecimal getRefundTransactionAmount(String amount) {
        if (StringUtils.isEmptyOrNull(amount)) {
            return BigDecimal.ZERO;
        }

        BigDecimal refund = new BigDecimal(amount).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        return refund.negate();
    }
    
}
