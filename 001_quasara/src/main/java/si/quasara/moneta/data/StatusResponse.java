/*
 * Holds the state of one transaction read from a JSON answer, with the values printed on its slip.
 * Jackson fills it through the setters: properties the class lacks are skipped, and properties the
 * answer lacks leave their field null. The status is a TransactionStatus whose isFinal() tells
 * whether the other values can still change.
 */
package si.quasara.moneta.data;

import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * State of a transaction with the data printed on its slip.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponse {

    /**
     * Same transaction id as in Token and CancellationResponse, so this answer can be matched to
     * the transaction it reports on.
     */
    private String transactionId;
    /**
     * While isFinal() on this value is false, a later status read may return different slip
     * values.
     */
    private TransactionStatus status;
    private String tid;
    private String cardType;
    private String issuerName;
    private String acquirerName;
    private Date lastAccess;
    /**
     * BigDecimal keeps the sent decimal digits exactly, with no binary rounding.
     */
    private BigDecimal amount;
    private String referenceId;
    private String mpCode;
    private String vcn;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public String getAcquirerName() {
        return acquirerName;
    }

    public void setAcquirerName(String acquirerName) {
        this.acquirerName = acquirerName;
    }

    public Date getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Date lastAccess) {
        this.lastAccess = lastAccess;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getMpCode() {
        return mpCode;
    }

    public void setMpCode(String mpCode) {
        this.mpCode = mpCode;
    }

    public String getVcn() {
        return vcn;
    }

    public void setVcn(String vcn) {
        this.vcn = vcn;
    }
}
