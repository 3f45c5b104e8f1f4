package si.quasara.edavki.bon.service.dto.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Header {

    @XmlElement(name = "taxpayer", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private TaxPayer taxPayer;
    /**
     * This is set only through the constructor or by JAXB, and there is no getter or setter for it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @XmlElement(name = "Workflow", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private Workflow workflow;

    /**
     * Used by JAXB.
     */
    protected Header() {
    }

    /**
     * The workflow is null, so no Workflow element is written for this header.
     */
    public Header(TaxPayer taxPayer) {
        this(taxPayer, null);
    }

    @SuppressWarnings("SameParameterValue")
    public Header(TaxPayer taxPayer, Workflow workflow) {
        this.taxPayer = taxPayer;
        this.workflow = workflow;
    }

    public TaxPayer getTaxPayer() {
        return taxPayer;
    }

    public void setTaxPayer(TaxPayer taxPayer) {
        this.taxPayer = taxPayer;
    }
}
