/*
 * Payment details nested inside a request; without a root element annotation it is marshalled only
 * as a child, such as the payment element of PaymentRequest.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Payment {
    /**
     * Field access means JAXB binds these private fields directly to the payment_desc,
     * payment_code, payment_group and amount elements; the getters and setters play no part in the
     * binding.
     */
    @XmlElement(name = "payment_desc")
    private String paymentTypeName;

    @XmlElement(name = "payment_code")
    private String paymentTypeCode;

    @XmlElement(name = "payment_group")
    private String paymentTypeGroup;

    @XmlElement(name = "amount")
    private BigDecimal paymentAmount;

    public String getPaymentTypeName() {
        return paymentTypeName;
    }

    public void setPaymentTypeName(String paymentTypeName) {
        this.paymentTypeName = paymentTypeName;
    }

    public String getPaymentTypeCode() {
        return paymentTypeCode;
    }

    public void setPaymentTypeCode(String paymentTypeCode) {
        this.paymentTypeCode = paymentTypeCode;
    }

    public String getPaymentTypeGroup() {
        return paymentTypeGroup;
    }

    public void setPaymentTypeGroup(String paymentTypeGroup) {
        this.paymentTypeGroup = paymentTypeGroup;
    }

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(BigDecimal paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

}
