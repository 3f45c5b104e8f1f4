/*
 * Holds the booking header that goes out as the book element of a transaction packet: document and
 * reservation identifiers, shop, POS and terminal numbers, operator, settlement type and the money
 * totals. With FIELD access, JAXB reads and writes the private fields directly under the element
 * names in their annotations, so the getters and setters are plain accessors for the code that
 * fills the object. Every field is a boxed type, so a value left unset stays null and JAXB leaves
 * its element out.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The annotations on the fields, not the Java names, decide the XML element names, so changing an
 * annotation name changes the wire format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BookData {
    /**
     * FidelityApi fills this with the dispatch document id or, for revenue, the sales interval
     * number, in both cases as a string.
     */
    @XmlElement(name = "trans_num")
    private String documentId;
    @XmlElement(name = "identifier")
    private String reservationNumber;
    /**
     * Filled with Integer.parseInt of an organization unit code, so that code must be numeric.
     */
    @XmlElement(name = "shopcode")
    private Integer shopCode;
    @XmlElement(name = "pos_nr")
    private Integer posNumber;
    @XmlElement(name = "check_nr")
    private String checkNumber;
    @XmlElement(name = "operator_id")
    private String operatorId;
    @XmlElement(name = "terminal_nr")
    private Integer terminalNumber;
    @XmlElement(name = "serving_period")
    private String servingPeriod;
    @XmlElement(name = "settlement_type")
    private String settlementType;
    /**
     * Both builders in FidelityApi put the same amount into sum and control_sum.
     */
    @XmlElement(name = "sum")
    private BigDecimal sumToBePaid;
    @XmlElement(name = "control_sum")
    private BigDecimal totalSumControl;
    @XmlElement(name = "vat")
    private BigDecimal vatTotal;
    @XmlElement(name = "discount")
    private BigDecimal discountTotal;
    /**
     * Amount already paid: zero for a dispatch document, or the paid amount from the revenue data
     * for a sales interval.
     */
    @XmlElement(name = "split")
    private BigDecimal amountAllreadyPaid;
    /**
     * Both builders in FidelityApi set tip and tip_vat to zero.
     */
    @XmlElement(name = "tip")
    private BigDecimal tip;
    @XmlElement(name = "tip_vat")
    private BigDecimal tipVat;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getReservationNumber() {
        return reservationNumber;
    }

    public void setReservationNumber(String reservationNumber) {
        this.reservationNumber = reservationNumber;
    }

    public Integer getShopCode() {
        return shopCode;
    }

    public void setShopCode(Integer shopCode) {
        this.shopCode = shopCode;
    }

    public Integer getPosNumber() {
        return posNumber;
    }

    public void setPosNumber(Integer posNumber) {
        this.posNumber = posNumber;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public Integer getTerminalNumber() {
        return terminalNumber;
    }

    public void setTerminalNumber(Integer terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public String getServingPeriod() {
        return servingPeriod;
    }

    public void setServingPeriod(String servingPeriod) {
        this.servingPeriod = servingPeriod;
    }

    public String getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(String settlementType) {
        this.settlementType = settlementType;
    }

    public BigDecimal getSumToBePaid() {
        return sumToBePaid;
    }

    public void setSumToBePaid(BigDecimal sumToBePaid) {
        this.sumToBePaid = sumToBePaid;
    }

    public BigDecimal getTotalSumControl() {
        return totalSumControl;
    }

    public void setTotalSumControl(BigDecimal totalSumControl) {
        this.totalSumControl = totalSumControl;
    }

    public BigDecimal getVatTotal() {
        return vatTotal;
    }

    public void setVatTotal(BigDecimal vatTotal) {
        this.vatTotal = vatTotal;
    }

    public BigDecimal getDiscountTotal() {
        return discountTotal;
    }

    public void setDiscountTotal(BigDecimal discountTotal) {
        this.discountTotal = discountTotal;
    }

    public BigDecimal getAmountAllreadyPaid() {
        return amountAllreadyPaid;
    }

    public void setAmountAllreadyPaid(BigDecimal amountAllreadyPaid) {
        this.amountAllreadyPaid = amountAllreadyPaid;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public BigDecimal getTipVat() {
        return tipVat;
    }

    public void setTipVat(BigDecimal tipVat) {
        this.tipVat = tipVat;
    }
}
