/*
 * Holds one bookkeeping line as a JAXB-bound bean, where each field maps straight to a named XML
 * child element. LargoBookKeepingRecords collects these beans under its root for LargoExporter to
 * marshal. The exporter fills a record in two steps: first the shared user and timestamp values
 * from createCommonRecord, then the konto, one amount side and the document data for the kind of
 * entry being posted. Fields left null are not written, so only the values a caller sets, plus the
 * primitive and zero-initialised fields, appear in the output.
 */
package si.quasara.blagajna.common.util.export.largo;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Field access means JAXB reads and writes the fields themselves, so the accessors below play no
 * part in binding and each element name comes only from the annotation on its field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LargoBookKeepingRecord {

    /**
     * required = true marks the element as mandatory in a generated schema, but the field itself
     * still accepts null.
     */
    @XmlElement(name = "NameOper", required = true)
    private String username;
    /**
     * Set by createCommonRecord to the same instant as entryDate; like every Date field here, it
     * is turned into text through DateAdapter.
     */
    @XmlElement(name = "Datum", required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date createdTimestamp;
    /**
     * This is a primitive int, so unlike the boxed fields it can never be null and is always
     * written, as 0 when no caller sets it.
     */
    @XmlElement(name = "DnSifraKnjizbe")
    private int orderNumber;
    @XmlElement(name = "DnProtikontoOd")
    private String opositeKonto;
    @XmlElement(name = "DnSiSifra", required = true)
    private String bookKeepingCode;         // koda knjizenja
    /**
     * Shares the one export-wide instant with createdTimestamp, so every record from a single
     * export carries the same entry date.
     */
    @XmlElement(name = "DnDatKnjizbe", required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date entryDate;
    /**
     * Taken from the summary's bookkeeping document timestamp, while documentTimestamp takes its
     * document timestamp; the stock records set neither.
     */
    @XmlElement(name = "DnDatObdobje", required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date bookKeepingPeriodDate;
    /**
     * Filled with the invoice or document full number, or with its date in the exporter's
     * DATE_FORMAT when it has no number; stock records leave it null.
     */
    @XmlElement(name = "DnOznDokument", required = true)
    private String documentNumber;
    @XmlElement(name = "DnDatDokument", required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date documentTimestamp;
    /**
     * Holds the payment method name or a tax text; product group and stock records leave it empty.
     */
    @XmlElement(name = "DnOpKnjizbe")
    private String description;
    /**
     * The exporter looks this up in export settings keyed by tax type, payment method, product
     * type group, or one of the two fixed stock settings.
     */
    @XmlElement(name = "DnKGkSifra", required = true)
    private String konto;
    /**
     * Each record built by LargoExporter sets either this or creditAmount, never both: payment
     * lines and the purchase-value stock line are debits.
     */
    @XmlElement(name = "DnVrDebet")
    @XmlJavaTypeAdapter(BigDecimalAdapter.class)
    private BigDecimal debitAmount;
    /**
     * Tax, product group and stock-konto lines are credits; the stock-konto credit is negative
     * when stock grew over the interval, because it is initial minus final value.
     */
    @XmlElement(name = "DnVrKredit")
    @XmlJavaTypeAdapter(BigDecimalAdapter.class)
    private BigDecimal creditAmount;
    @XmlElement(name = "DnPaSifra")
    private Integer partnerCode;
    @XmlElement(name = "DnDatValuta")
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date paymentDueDate;
    @XmlElement(name = "DnDatZapiranje")
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date closingDate;
    @XmlElement(name = "DnVezaDokument")
    private String referencedEntry;
    /**
     * Only product group records set this, from the vendor code or the exporter's configured cost
     * center.
     */
    @XmlElement(name = "DnSmSifra")
    private String costCenter;
    @XmlElement(name = "DnStZapiranja")
    private Integer closingNumber;
    @XmlElement(name = "DnFlags")
    private Integer flags;

    @XmlElement(name = "DnVrDebetV")
    @XmlJavaTypeAdapter(BigDecimalAdapter.class)
    private BigDecimal debitValueInCurrency;
    @XmlElement(name = "DnVrKreditV")
    @XmlJavaTypeAdapter(BigDecimalAdapter.class)
    private BigDecimal creditValueInCurrency;
    @XmlElement(name = "DnStPrenos")
    private Integer transfer;
    @XmlElement(name = "DnObrok")
    private Integer installmentNumber;
    /**
     * These three start at 0 rather than null, so they are written in every record unless a caller
     * sets them to null.
     */
    @XmlElement(name = "DnStStat2")
    private Integer entryType = 0;
    @XmlElement(name = "DnStFlag1")
    private Integer status = 0;
    @XmlElement(name = "DnStFlag2")
    private Integer entryAttribute = 0;
    @XmlElement(name = "DnDb")
    private String additionalPeriod;
    @XmlElement(name = "DnVrstDokVez")
    private String relatedDocumentType;
    @XmlElement(name = "DnStDokVez")
    private Integer relatedDocumentNumber;
    @XmlElement(name = "DnDokVezZap")
    private Integer relatedDocumentOrderNumber;
    @XmlElement(name = "DnProfitCenter")
    private String profitCenter;
    @XmlElement(name = "DnVrIzvor")
    private String sourceType;
    @XmlElement(name = "DnStIzvor")
    private Integer sourceNumber;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    /**
     * Returns the primitive value, so callers cannot tell an unset number from an explicit 0.
     */
    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getOpositeKonto() {
        return opositeKonto;
    }

    public void setOpositeKonto(String opositeKonto) {
        this.opositeKonto = opositeKonto;
    }

    public String getBookKeepingCode() {
        return bookKeepingCode;
    }

    public void setBookKeepingCode(String bookKeepingCode) {
        this.bookKeepingCode = bookKeepingCode;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public Date getBookKeepingPeriodDate() {
        return bookKeepingPeriodDate;
    }

    public void setBookKeepingPeriodDate(Date bookKeepingPeriodDate) {
        this.bookKeepingPeriodDate = bookKeepingPeriodDate;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Date getDocumentTimestamp() {
        return documentTimestamp;
    }

    public void setDocumentTimestamp(Date documentTimestamp) {
        this.documentTimestamp = documentTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKonto() {
        return konto;
    }

    public void setKonto(String konto) {
        this.konto = konto;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public Integer getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(Integer partnerCode) {
        this.partnerCode = partnerCode;
    }

    public Date getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(Date paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date closingDate) {
        this.closingDate = closingDate;
    }

    public String getReferencedEntry() {
        return referencedEntry;
    }

    public void setReferencedEntry(String referencedEntry) {
        this.referencedEntry = referencedEntry;
    }

    public String getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        this.costCenter = costCenter;
    }

    public Integer getClosingNumber() {
        return closingNumber;
    }

    public void setClosingNumber(Integer closingNumber) {
        this.closingNumber = closingNumber;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public BigDecimal getDebitValueInCurrency() {
        return debitValueInCurrency;
    }

    public void setDebitValueInCurrency(BigDecimal debitValueInCurrency) {
        this.debitValueInCurrency = debitValueInCurrency;
    }

    public BigDecimal getCreditValueInCurrency() {
        return creditValueInCurrency;
    }

    public void setCreditValueInCurrency(BigDecimal creditValueInCurrency) {
        this.creditValueInCurrency = creditValueInCurrency;
    }

    public Integer getTransfer() {
        return transfer;
    }

    public void setTransfer(Integer transfer) {
        this.transfer = transfer;
    }

    public Integer getInstallmentNumber() {
        return installmentNumber;
    }

    public void setInstallmentNumber(Integer installmentNumber) {
        this.installmentNumber = installmentNumber;
    }

    public Integer getEntryType() {
        return entryType;
    }

    /**
     * Passing null here removes the element from the output instead of writing 0.
     */
    public void setEntryType(Integer entryType) {
        this.entryType = entryType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getEntryAttribute() {
        return entryAttribute;
    }

    public void setEntryAttribute(Integer entryAttribute) {
        this.entryAttribute = entryAttribute;
    }

    public String getAdditionalPeriod() {
        return additionalPeriod;
    }

    public void setAdditionalPeriod(String additionalPeriod) {
        this.additionalPeriod = additionalPeriod;
    }

    public String getRelatedDocumentType() {
        return relatedDocumentType;
    }

    public void setRelatedDocumentType(String relatedDocumentType) {
        this.relatedDocumentType = relatedDocumentType;
    }

    public Integer getRelatedDocumentNumber() {
        return relatedDocumentNumber;
    }

    public void setRelatedDocumentNumber(Integer relatedDocumentNumber) {
        this.relatedDocumentNumber = relatedDocumentNumber;
    }

    public Integer getRelatedDocumentOrderNumber() {
        return relatedDocumentOrderNumber;
    }

    public void setRelatedDocumentOrderNumber(Integer relatedDocumentOrderNumber) {
        this.relatedDocumentOrderNumber = relatedDocumentOrderNumber;
    }

    public String getProfitCenter() {
        return profitCenter;
    }

    public void setProfitCenter(String profitCenter) {
        this.profitCenter = profitCenter;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(Integer sourceNumber) {
        this.sourceNumber = sourceNumber;
    }
}
