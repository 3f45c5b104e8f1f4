/*
 * Holds a terminal sequence number and transaction number and turns them into short payment or
 * void info lines; a null number is printed as "null" by string concatenation.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

public class PaymentInfoText {

    private Integer sequenceNumber;
    private Integer transactionNumber;

    public PaymentInfoText(Integer sequenceNumber, Integer transactionNumber) {
        this.sequenceNumber = sequenceNumber;
        this.transactionNumber = transactionNumber;
    }

    public Integer getTransactionNumber() {
        return transactionNumber;
    }

    public String createPaymentInfoText() {
        return "Bankart transaction number: " + transactionNumber + ", sequence: " + sequenceNumber;
    }

    public String createVoidInfoText() {
        return "Void Bankart transaction number: " + transactionNumber + ", sequence: " + sequenceNumber;
    }

}
