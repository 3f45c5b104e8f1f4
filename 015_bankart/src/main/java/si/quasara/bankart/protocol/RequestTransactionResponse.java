/*
 * Mutable holder for every value read from a terminal answer.
 * RequestTransactionResponseDeserializer fills it through the setters and callers read it through
 * the getters. Every field starts as null except printSignatureLine, which starts false. Any value
 * missing from the answer stays at that default.
 */
package si.quasara.bankart.protocol;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.bankart.EmvData;

/**
 * The terminal's answer to a transaction request (or to a terminal id request, which fills only
 * the TID).
 */
public class RequestTransactionResponse extends Message {

    /**
     * The terminal echoes the number sent in the request; the test sends 42 and asserts it back.
     */
    private Integer sequentialNumber;
    /**
     * Null when the code is neither SALE nor VOID_TRANSACTION, for instance the zero of a terminal
     * id answer.
     */
    private TransactionType transactionType;
    private Integer transactionNumber;
    /**
     * Null for an empty or unknown flag, so a null here does not mean the transaction was
     * accepted.
     */
    private TransactionFlag transactionFlag;
    private Integer batchNumber;
    private Date transactionDate;
    /**
     * The test checks this with BigDecimal.equals, which also compares scale, so 12.50 is not
     * equal to 12.5.
     */
    private BigDecimal transactionAmount;
    private String currencyCode;
    private String cardNumber;
    private Date cardExpirationDate;
    private String authorizationCode;
    /**
     * This is the value a terminal id request exists to obtain. The test expects "STANDIN1" from
     * its scripted terminal.
     */
    private String tid;
    private String mid;
    private String cardCompanyName;
    private String message;
    /**
     * Null when the answer's EMV part is empty.
     */
    private EmvData emvData;
    /**
     * True only when the signature part reads as exactly 1. An empty or other value leaves it
     * false.
     */
    private boolean printSignatureLine;
    private String fullResponseCode;

    /**
     * The identifier is always TRANSACTION_ANSWER, even when the object carries a terminal id
     * answer.
     */
    public RequestTransactionResponse() {
        super(MessageIdentifier.TRANSACTION_ANSWER);
    }

    public Integer getSequentialNumber() {
        return sequentialNumber;
    }

    public void setSequentialNumber(Integer sequentialNumber) {
        this.sequentialNumber = sequentialNumber;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public Integer getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(Integer transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public TransactionFlag getTransactionFlag() {
        return transactionFlag;
    }

    public void setTransactionFlag(TransactionFlag transactionFlag) {
        this.transactionFlag = transactionFlag;
    }

    public Integer getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Integer batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Date getCardExpirationDate() {
        return cardExpirationDate;
    }

    public void setCardExpirationDate(Date cardExpirationDate) {
        this.cardExpirationDate = cardExpirationDate;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * The accessor names use upper-case TID and MID, unlike the other fields.
     */
    public String getTID() {
        return tid;
    }

    public void setTID(String tid) {
        this.tid = tid;
    }

    public String getMID() {
        return mid;
    }

    public void setMID(String mid) {
        this.mid = mid;
    }

    public String getCardCompanyName() {
        return cardCompanyName;
    }

    public void setCardCompanyName(String cardCompanyName) {
        this.cardCompanyName = cardCompanyName;
    }

    /**
     * The text the terminal displayed with the outcome.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public EmvData getEmvData() {
        return emvData;
    }

    public void setEmvData(EmvData emvData) {
        this.emvData = emvData;
    }

    /**
     * The getter is named get rather than is, so bean tools looking for isPrintSignatureLine will
     * not find it.
     */
    public boolean getPrintSignatureLine() {
        return printSignatureLine;
    }

    public void setPrintSignatureLine(boolean printSignatureLine) {
        this.printSignatureLine = printSignatureLine;
    }

    public String getFullResponseCode() {
        return fullResponseCode;
    }

    /**
     * The value is stored as read, with no parsing.
     */
    public void setFullResponseCode(String fullResponseCode) {
        this.fullResponseCode = fullResponseCode;
    }
}
