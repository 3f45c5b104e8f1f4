package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Inc_Exp_External_List complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Inc_Exp_External_List", propOrder = {
    "statementIncExpExternal"
})
public class StatementIncExpExternalList {

    // required=true marks the element as mandatory in the schema view of this type. The field
    // itself stays null until the getter is first called.
    @XmlElement(name = "Statement_Inc_Exp_External", required = true)
    protected List<StatementIncExpExternal> statementIncExpExternal;

    /**
     * Gets the value of the statementIncExpExternal property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statementIncExpExternal property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatementIncExpExternal().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StatementIncExpExternal }
     * 
     * 
     */
    public List<StatementIncExpExternal> getStatementIncExpExternal() {
        // The list is created on first access, so callers never get null. An empty list marshals
        // to no child elements.
        if (statementIncExpExternal == null) {
            statementIncExpExternal = new ArrayList<StatementIncExpExternal>();
        }
        // Returns the live list, not a copy, so additions go straight into this object.
        return this.statementIncExpExternal;
    }

}
