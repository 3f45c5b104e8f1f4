/*
 * Maps one voucher row of the Bon21 XML. JAXB writes each field directly as a child element and
 * converts the service date and the amount through their adapters. A caller builds a row with the
 * five-argument constructor, then sets the amount, donor link and confirmator flag; the empty
 * constructor is the one JAXB needs. Only the amount has a getter, so the other values cannot be
 * read back from Java.
 */
package si.quasara.edavki.bon.service.dto.document;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import si.quasara.edavki.bon.service.dto.AmountAdapter;
import si.quasara.edavki.bon.service.dto.DateTimeAdapter;

/**
 * One voucher row. A donor row carries in IsDonor the id of the row it gives to; other rows leave
 * it out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Bon21RefundDetails {

    /**
     * A donor's IsDonor holds this value. In the deposit test the refund row gets id 0, since its
     * donor is written with IsDonor 0.
     */
    @XmlElement(name = "Id")
    private int id;
    /**
     * The Date is turned into and out of XML text by DateTimeAdapter, not by JAXB's default date
     * form.
     */
    @XmlElement(name = "ServiceDate")
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    private Date serviceDate;
    @XmlElement(name = "Emso")
    private String emso;
    @XmlElement(name = "FirstName")
    private String firstName;
    @XmlElement(name = "LastName")
    private String lastName;
    @XmlElement(name = "Amount")
    @XmlJavaTypeAdapter(AmountAdapter.class)
    private BigDecimal amount;
    /**
     * Kept as Integer rather than int because JAXB writes no element for null; that is how a row
     * without a donor link has no IsDonor.
     */
    @XmlElement(name = "IsDonor")
    private Integer isDonor;
    /**
     * A primitive boolean, so Confirmator is always written, as false unless setConfirmator(true)
     * was called.
     */
    @XmlElement(name = "Confirmator")
    private boolean confirmator;

    public Bon21RefundDetails() {
    }

    /**
     * Fills only the identity fields; amount, donor link and confirmator stay null, null and false
     * until they are set.
     */
    public Bon21RefundDetails(int id, Date serviceDate, String emso, String firstName, String lastName) {
        this.id = id;
        this.serviceDate = serviceDate;
        this.emso = emso;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setServiceDate(Date serviceDate) {
        this.serviceDate = serviceDate;
    }

    public void setEmso(String emso) {
        this.emso = emso;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setIsDonor(Integer isDonor) {
        this.isDonor = isDonor;
    }

    public void setConfirmator(boolean confirmator) {
        this.confirmator = confirmator;
    }
}
