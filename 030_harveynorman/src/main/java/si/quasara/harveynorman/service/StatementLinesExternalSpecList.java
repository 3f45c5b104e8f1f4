package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Lines_External_Spec_List complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Lines_External_Spec_List", propOrder = {
    "statementLinesExternalSpec"
})
public class StatementLinesExternalSpecList {

    // required=true marks the element as mandatory in the schema view. The list reference still
    // starts null.
    @XmlElement(name = "Statement_Lines_External_Spec", required = true)
    protected List<StatementLinesExternalSpec> statementLinesExternalSpec;

    /**
     * Gets the value of the statementLinesExternalSpec property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statementLinesExternalSpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatementLinesExternalSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StatementLinesExternalSpec }
     * 
     * 
     */
    public List<StatementLinesExternalSpec> getStatementLinesExternalSpec() {
        // The list is created on first call, so the getter never returns null and an empty list
        // writes nothing.
        if (statementLinesExternalSpec == null) {
            statementLinesExternalSpec = new ArrayList<StatementLinesExternalSpec>();
        }
        // Returns the live list itself; callers add entries through it.
        return this.statementLinesExternalSpec;
    }

}
