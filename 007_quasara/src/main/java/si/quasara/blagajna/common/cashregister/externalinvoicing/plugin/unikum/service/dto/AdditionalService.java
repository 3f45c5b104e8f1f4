/*
 * JAXB type for one charged item of an AddAdditionalService request. The id goes out as an
 * attribute, and the seven values go out as child elements in propOrder order, each wrapped in its
 * typed field class. Only the id has a getter; the other fields are only set and then marshalled.
 * Field access means JAXB reads the fields directly rather than through these setters.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One charged item. Its id is what the "#id" references of AddAdditionalService point to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"articleCode", "articleName", "quantity", "price", "value", "taxRate", "taxValue"})
public class AdditionalService {

    @XmlAttribute(name = "id")
    private String id;

    // A field left null is omitted from the XML, so an item without an article code has no
    // ArticleCode element. The same holds for each element below.
    @XmlElement(name = "ArticleCode")
    private ArticleCode articleCode;

    @XmlElement(name = "ArticleName")
    private ArticleName articleName;

    @XmlElement(name = "Quantity")
    private Quantity quantity;

    @XmlElement(name = "Price")
    private Price price;

    @XmlElement(name = "Value")
    private Value value;

    @XmlElement(name = "TaxRate")
    private TaxRate taxRate;

    @XmlElement(name = "TaxValue")
    private TaxValue taxValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setArticleCode(ArticleCode articleCode) {
        this.articleCode = articleCode;
    }

    public void setArticleName(ArticleName articleName) {
        this.articleName = articleName;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxValue(TaxValue taxValue) {
        this.taxValue = taxValue;
    }
}
