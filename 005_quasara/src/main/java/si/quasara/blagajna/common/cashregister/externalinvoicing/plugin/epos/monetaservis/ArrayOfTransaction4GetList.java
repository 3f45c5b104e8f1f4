package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfTransaction4GetList complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfTransaction4GetList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Transaction4GetList" type="{http://schemas.e-pay.si/ePos/1.0/}Transaction4GetList" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfTransaction4GetList", propOrder = {
    "transaction4GetList"
})
public class ArrayOfTransaction4GetList {

    // Nillable, so an entry sent as xsi:nil unmarshals as a null item in the list. Code iterating
    // the list has to allow for null entries.
    @XmlElement(name = "Transaction4GetList", nillable = true)
    protected List<Transaction4GetList> transaction4GetList;

    /**
     * Gets the value of the transaction4GetList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the transaction4GetList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTransaction4GetList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Transaction4GetList }
     * 
     * 
     */
    public List<Transaction4GetList> getTransaction4GetList() {
        // Created lazily so this getter never returns null. An absent or empty array reads as an
        // empty list, and an empty list marshals to no child elements.
        if (transaction4GetList == null) {
            transaction4GetList = new ArrayList<Transaction4GetList>();
        }

        // This is the live list, so anything added through it is what gets marshalled.
        return this.transaction4GetList;
    }

}
