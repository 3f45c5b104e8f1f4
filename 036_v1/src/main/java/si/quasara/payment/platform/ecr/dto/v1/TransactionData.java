/*
 * Mutable transfer object for one transaction's status, amounts, references, document number, time
 * and card type, returned by the EcrResource lookups. Jackson serializes only the fields, because
 * accessor detection is off, so JSON property names always match the field names. It ignores
 * unknown incoming properties. Nothing here is validated or required, so any field may be null
 * after deserialization.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionData
{
    private TransactionStatus status;
    /**
     * The authorised and tip amounts are stored separately. Nothing here adds them together or
     * enforces a scale or sign.
     */
    private BigDecimal authorisedAmount;
    private BigDecimal tipAmount;
    private String pspReference;
    private String tenderReference;
    private String documentNumber;
    /**
     * java.util.Date is mutable and getTimestamp returns this same instance, so a caller that
     * changes the returned Date also changes this object.
     */
    private Date timestamp;
    private String cardType;


    public BigDecimal getAuthorisedAmount()
    {
        return authorisedAmount;
    }


    public void setAuthorisedAmount(final BigDecimal authorisedAmount)
    {
        this.authorisedAmount = authorisedAmount;
    }


    public BigDecimal getTipAmount()
    {
        return tipAmount;
    }


    public void setTipAmount(final BigDecimal tipAmount)
    {
        this.tipAmount = tipAmount;
    }


    public TransactionStatus getStatus()
    {
        return status;
    }


    public void setStatus(TransactionStatus status)
    {
        this.status = status;
    }


    /**
     * The parameter is called reference, but the JSON name comes from the field, so it serializes
     * as pspReference.
     */
    public void setPspReference(final String reference)
    {
        this.pspReference = reference;
    }


    public String getPspReference()
    {
        return pspReference;
    }


    public void setTenderReference(final String tenderReference)
    {
        this.tenderReference = tenderReference;
    }


    public String getTenderReference()
    {
        return tenderReference;
    }


    public void setDocumentNumber(String documentNumber)
    {
        this.documentNumber = documentNumber;
    }


    /**
     * The setter stores the caller's Date instance itself, so later changes to that Date show
     * through here.
     */
    public void setTimestamp(final Date timestamp)
    {
        this.timestamp = timestamp;
    }


    public String getDocumentNumber()
    {
        return documentNumber;
    }


    public Date getTimestamp()
    {
        return timestamp;
    }


    public String getCardType()
    {
        return cardType;
    }


    public void setCardType(final String cardType)
    {
        this.cardType = cardType;
    }
}
