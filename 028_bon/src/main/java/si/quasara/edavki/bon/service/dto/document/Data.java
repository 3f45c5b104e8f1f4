/*
 * JAXB bean for the document data: service and owner types with defaults, establishment details,
 * the bill number, two amount sums, a reservation flag and the refund list. Refunds go in through
 * addBon21Refund, which keeps bon21AmountSum in step with the list.
 */
package si.quasara.edavki.bon.service.dto.document;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import si.quasara.edavki.bon.service.dto.AmountAdapter;
import si.quasara.edavki.bon.service.dto.RefundOwnerTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class Data {

    @XmlElement(name = "Bon21ServiceType")
    private Bon21ServiceType bon21ServiceType = Bon21ServiceType.G;
    @XmlElement(name = "RefundOwnerType")
    @XmlJavaTypeAdapter(RefundOwnerTypeAdapter.class)
    private RefundOwnerType refundOwnerType = RefundOwnerType.ID_DOCUMENT_IDENTIFICATION;
    @XmlElement(name = "AccommodationEstablishmentId")
    private String accommodationEstablishmentId;
    @XmlElement(name = "AccommodationEstablishmentName")
    private String accommodationEstablishmentName;
    @XmlElement(name = "BillNumber")
    private BillNumber billNumber;
    @XmlElement(name = "RefundAmountSum")
    @XmlJavaTypeAdapter(AmountAdapter.class)
    private BigDecimal refundAmountSum; // TODO: calculate
    @XmlElement(name = "Bon21AmountSum")
    @XmlJavaTypeAdapter(AmountAdapter.class)
    private BigDecimal bon21AmountSum;
    @XmlElement(name = "IsReservation")
    private Boolean reservation = false;
    @XmlElement(name = "Bon21Refunds")
    private Bon21Refunds bon21Refunds = new Bon21Refunds();

    /**
     * Starts the running sum at zero so the first addBon21Refund has a value to add to.
     */
    public Data() {
        bon21AmountSum = BigDecimal.ZERO;
    }

    public BigDecimal getBon21AmountSum() {
        return bon21AmountSum;
    }

    /**
     * Adds the refund's amount to the sum before appending the refund. A null detail or amount
     * throws NullPointerException before the list changes. Example: starting from 0, adding 12.50
     * and then 7.50 gives 20.00 with two entries.
     */
    public void addBon21Refund(Bon21RefundDetails refundDetails) {
        bon21AmountSum = bon21AmountSum.add(refundDetails.getAmount());
        bon21Refunds.getBon21Refunds().add(refundDetails);
    }

    public void setBillNumber(BillNumber billNumber) {
        this.billNumber = billNumber;
    }
}
