package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Statement_Lines_External_List complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Lines_External_List", propOrder = {
    "statementLinesExternal"
})
public class StatementLinesExternalList {

    // required=true marks the element as mandatory in the schema view. The field stays null until
    // the getter creates the list.
    @XmlElement(name = "Statement_Lines_External", required = true)
    protected List<StatementLinesExternal> statementLinesExternal;

    /**
     * Gets the value of the statementLinesExternal property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the statementLinesExternal property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStatementLinesExternal().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StatementLinesExternal }
     * 
     * 
     */
    public List<StatementLinesExternal> getStatementLinesExternal() {
        // Creating the list on first access means callers never see null. An empty list writes no
        // elements.
        if (statementLinesExternal == null) {
            statementLinesExternal = new ArrayList<StatementLinesExternal>();
        }
        // The live list is returned, so changes made through it are what gets marshalled.
        return this.statementLinesExternal;
    }

}
