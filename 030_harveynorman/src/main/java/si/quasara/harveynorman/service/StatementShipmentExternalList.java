/*
 * Holds the repeated Statement_Shipment_External element for XML binding, with JAXB filling the
 * list field directly during unmarshalling.
 */
package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Statement_Shipment_External_List", propOrder = {
    "statementShipmentExternal"
})
public class StatementShipmentExternalList {

    @XmlElement(name = "Statement_Shipment_External", required = true)
    protected List<StatementShipmentExternal> statementShipmentExternal;

    // Creates an empty list on first call when no items were read, so it never returns null;
    // callers add or remove shipment lines through this live list because there is no setter.
    public List<StatementShipmentExternal> getStatementShipmentExternal() {
        if (statementShipmentExternal == null) {
            statementShipmentExternal = new ArrayList<StatementShipmentExternal>();
        }
        return this.statementShipmentExternal;
    }

}
