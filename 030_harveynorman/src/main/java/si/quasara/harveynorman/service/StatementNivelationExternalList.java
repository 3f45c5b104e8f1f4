package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Nivelation_External_List complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Nivelation_External_List", propOrder = {
    "statementNivelationExternal"
})
public class StatementNivelationExternalList {

    // required=true marks the element as mandatory in the schema view. The field is null until
    // first accessed.
    @XmlElement(name = "Statement_Nivelation_External", required = true)
    protected List<StatementNivelationExternal> statementNivelationExternal;

    /**
     * Gets the value of the statementNivelationExternal property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statementNivelationExternal property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatementNivelationExternal().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StatementNivelationExternal }
     * 
     * 
     */
    public List<StatementNivelationExternal> getStatementNivelationExternal() {
        // The list is created on demand so callers never receive null. An empty list marshals to
        // no elements.
        if (statementNivelationExternal == null) {
            statementNivelationExternal = new ArrayList<StatementNivelationExternal>();
        }
        // The live list is returned, and entries added to it are included in output.
        return this.statementNivelationExternal;
    }

}
