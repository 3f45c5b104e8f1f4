/*
 * Copies a Bankart RequestTransactionResponse into an ElectronicPaymentSlip field by field:
 * terminal and merchant ids, card data, EMV data, batch and transaction numbers, amounts and
 * response codes. Numeric values become strings through String.valueOf, the transaction type is
 * stored by its enum name, and the card number is masked before it is stored.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import si.quasara.bankart.CryptogramType;
import si.quasara.bankart.EmvData;
import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.cashregister.paymentplugin.SlipConverter;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.common.util.StringUtils;

public class BankartSlipConverter implements SlipConverter<RequestTransactionResponse> {

    @Override
    public ElectronicPaymentSlip toSlip(RequestTransactionResponse response) {
        ElectronicPaymentSlip slip = new ElectronicPaymentSlip();
        slip.setTerminalId(response.getTID());
        slip.setMid(response.getMID());
        slip.setCardCompanyName(response.getCardCompanyName());
        slip.setMaskedCardNumber(maskCardNumber(response.getCardNumber()));
        // getEmvData is dereferenced directly, so the response must carry EMV data.
        EmvData emvData = response.getEmvData();
        slip.setAid(emvData.getAid());
        slip.setApn(emvData.getApn());
        slip.setTvr(emvData.getTvr());
        slip.setCvmResult(emvData.getCvmr());
        slip.setApplicationCryptogram(emvData.getApplicationCryptogram());
        slip.setCardCompanyName(response.getCardCompanyName());
        TransactionType transactionType = response.getTransactionType();
        slip.setTransactionTypeName(transactionType.name());
        slip.setBatchNumber(String.valueOf(response.getBatchNumber()));
        slip.setTransactionNumber(String.valueOf(response.getTransactionNumber()));
        slip.setTransactionTimestamp(response.getTransactionDate());
        slip.setAuthorizationCode(response.getAuthorizationCode());
        slip.setFullResponseCode(response.getFullResponseCode());
        slip.setMessage(response.getMessage());
        slip.setTransactionAmount(response.getTransactionAmount());
        slip.setSignatureRequired(response.getPrintSignatureLine());
        CryptogramType cryptogramInformationData = emvData.getCryptogramInformationData();
        // Cryptogram information is optional. When present it is stored as the enum name, then its
        // value in parentheses, then a trailing space, e.g. NAME(value) followed by a space.
        if (cryptogramInformationData != null) {
            slip.setCryptogramInformationData(cryptogramInformationData.name() + "("
                    + cryptogramInformationData.getValue() + ") ");
        }
        return slip;
    }

    /**
     * Keeps only the last four characters: a 16-character number becomes 12 asterisks followed by
     * its last four digits. Input shorter than four characters makes substring throw.
     */
    private String maskCardNumber(String cardNumber) {
        String visiblePart = cardNumber.substring(cardNumber.length() - 4);
        return StringUtils.repeatChar('*', cardNumber.length() - 4) + visiblePart;
    }
}
