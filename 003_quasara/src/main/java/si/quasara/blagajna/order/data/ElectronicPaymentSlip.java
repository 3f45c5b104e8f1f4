/*
 * Holds the record of one electronic card payment as a plain data object that Jackson reads and
 * writes field by field. Besides terminal and card details (masked numbers, card company and type,
 * aid, apn, tvr, cryptograms, cvmResult), it keeps the transaction's batch, number, reference,
 * timestamp, amount, authorization and response codes, and whether a signature is required. There
 * is no logic or validation. Each getter returns its field and each setter overwrites it, so any
 * value, null included, is accepted.
 */
package si.quasara.blagajna.order.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Jackson reads and writes the private fields directly and ignores getters and setters, so the
 * JSON property names are the field names; renaming a field changes the stored JSON, while
 * renaming an accessor does not.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ElectronicPaymentSlip {
    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    private String terminalId;
    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getCardCompanyName() {
        return cardCompanyName;
    }

    public void setCardCompanyName(String cardCompanyName) {
        this.cardCompanyName = cardCompanyName;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }

    public String getApplicationCryptogram() {
        return applicationCryptogram;
    }

    public void setApplicationCryptogram(String applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }

    public String getCryptogramInformationData() {
        return cryptogramInformationData;
    }

    public void setCryptogramInformationData(String cryptogramInformationData) {
        this.cryptogramInformationData = cryptogramInformationData;
    }

    public String getCvmResult() {
        return cvmResult;
    }

    public void setCvmResult(String cvmResult) {
        this.cvmResult = cvmResult;
    }

    public String getMaskedCardNumber() {
        return maskedCardNumber;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    public String getMaskedVcn() {
        return maskedVcn;
    }

    public void setMaskedVcn(String maskedVcn) {
        this.maskedVcn = maskedVcn;
    }

    public String getMaskedMpn() {
        return maskedMpn;
    }

    public void setMaskedMpn(String maskedMpn) {
        this.maskedMpn = maskedMpn;
    }

    public String getTransactionTypeName() {
        return transactionTypeName;
    }

    public void setTransactionTypeName(String transactionTypeName) {
        this.transactionTypeName = transactionTypeName;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Date getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public void setTransactionTimestamp(Date transactionTimestamp) {
        this.transactionTimestamp = transactionTimestamp;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getFullResponseCode() {
        return fullResponseCode;
    }

    public void setFullResponseCode(String fullResponseCode) {
        this.fullResponseCode = fullResponseCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    /**
     * Reads a primitive field, so a slip whose JSON lacks this property reports false rather than
     * null.
     */
    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public String getAcquirerName() {
        return acquirerName;
    }

    public void setAcquirerName(String acquirerName) {
        this.acquirerName = acquirerName;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public void setPaymentMethodCode(String paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public String getIssuerCountryCode() {
        return issuerCountryCode;
    }

    public void setIssuerCountryCode(String issuerCountryCode) {
        this.issuerCountryCode = issuerCountryCode;
    }

    private String mid;
    private String cardCompanyName;
    private String cardTypeName;
    private String aid;
    private String apn;
    private String tvr;
    private String applicationCryptogram;
    private String cryptogramInformationData;
    private String cvmResult;
    /**
     * Only masked forms of the card number are kept here; the class stores them as given and does
     * no masking itself.
     */
    private String maskedCardNumber;
    private String maskedVcn;
    private String maskedMpn;
    private String transactionTypeName;
    private String batchNumber;
    private String transactionNumber;
    private String reference;
    /**
     * Serialised according to the ObjectMapper's date settings; with Jackson's defaults a Date is
     * written as epoch milliseconds.
     */
    private Date transactionTimestamp;
    private String authorizationCode;
    private String fullResponseCode;
    private String message;
    /**
     * BigDecimal keeps the amount's exact decimal digits; the slip itself stores no currency
     * alongside it.
     */
    private BigDecimal transactionAmount;
    private boolean signatureRequired;
    private String acquirerName;
    private String additionalData;
    private String paymentMethodCode;
    private String issuerCountryCode;
}
