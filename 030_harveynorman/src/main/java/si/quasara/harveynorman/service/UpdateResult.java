/*
 * Root Update_Result element with the same shape as Update, one StatementHeaderExt child,
 * differing only in root element name; its accessors just store and return the reference, so a
 * null set here is omitted when marshalled.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statementHeaderExt" })
@XmlRootElement(name = "Update_Result")
public class UpdateResult {

    @XmlElement(name = "StatementHeaderExt", required = true)
    protected StatementHeaderExt statementHeaderExt;

    public StatementHeaderExt getStatementHeaderExt() {
        return statementHeaderExt;
    }

    public void setStatementHeaderExt(StatementHeaderExt value) {
        this.statementHeaderExt = value;
    }

}
