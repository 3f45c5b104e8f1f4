package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Invoice_Division_Ext_RclEd_List complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Invoice_Division_Ext_RclEd_List">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Invoice_Division_Ext_RclEd" type="Invoice_Division_Ext_RclEd" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Invoice_Division_Ext_RclEd_List", propOrder = {
    "invoiceDivisionExtRclEd"
})
public class InvoiceDivisionExtRclEdList {

    // Required with maxOccurs unbounded, so the schema expects at least one entry. Nothing here
    // stops an empty list from being marshalled.
    @XmlElement(name = "Invoice_Division_Ext_RclEd", required = true)
    protected List<InvoiceDivisionExtRclEd> invoiceDivisionExtRclEd;

    /**
     * Gets the value of the invoiceDivisionExtRclEd property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the invoiceDivisionExtRclEd property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInvoiceDivisionExtRclEd().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link InvoiceDivisionExtRclEd }
     * 
     * 
     * @return
     *     The value of the invoiceDivisionExtRclEd property.
     */
    public List<InvoiceDivisionExtRclEd> getInvoiceDivisionExtRclEd() {
        // Created lazily so the getter never returns null. An absent element and an empty list
        // therefore look the same to callers, and unmarshalling fills this same list.
        if (invoiceDivisionExtRclEd == null) {
            invoiceDivisionExtRclEd = new ArrayList<InvoiceDivisionExtRclEd>();
        }
        return this.invoiceDivisionExtRclEd;
    }

}
