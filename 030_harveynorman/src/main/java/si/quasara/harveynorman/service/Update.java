/*
 * Root Update element that wraps a single StatementHeaderExt; required only marks the child
 * mandatory in a generated schema, so unmarshalling input without it leaves the field null unless
 * schema validation is switched on.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statementHeaderExt" })
@XmlRootElement(name = "Update")
public class Update {

    @XmlElement(name = "StatementHeaderExt", required = true)
    protected StatementHeaderExt statementHeaderExt;

    public StatementHeaderExt getStatementHeaderExt() {
        return statementHeaderExt;
    }

    public void setStatementHeaderExt(StatementHeaderExt value) {
        this.statementHeaderExt = value;
    }

}
