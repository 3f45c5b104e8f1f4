/*
 * Holds the repeated Statement_Payment_External element for XML binding, and JAXB reads and writes
 * the list field directly rather than through the getter.
 */
package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Payment_External_List", propOrder = { "statementPaymentExternal" })
public class StatementPaymentExternalList {

    @XmlElement(name = "Statement_Payment_External", required = true)
    protected List<StatementPaymentExternal> statementPaymentExternal;

    // Creates the list on first call when unmarshalling found no items, so it never returns null;
    // callers change its contents through this live list because there is no setter.
    public List<StatementPaymentExternal> getStatementPaymentExternal() {
        if (statementPaymentExternal == null) {
            statementPaymentExternal = new ArrayList<StatementPaymentExternal>();
        }
        return this.statementPaymentExternal;
    }

}
