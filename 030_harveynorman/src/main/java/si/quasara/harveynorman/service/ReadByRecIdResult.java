/*
 * Reply to ReadByRecId. It holds at most one StatementHeaderExt, under a StatementHeaderExt child
 * element.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "statementHeaderExt"
})
@XmlRootElement(name = "ReadByRecId_Result")
public class ReadByRecIdResult {


    // This field is not required. It stays null when the reply has no such element, and a null
    // value is left out on marshalling, so callers check for null before use.
    @XmlElement(name = "StatementHeaderExt")
    protected StatementHeaderExt statementHeaderExt;


    public StatementHeaderExt getStatementHeaderExt() {
        return statementHeaderExt;
    }

    public void setStatementHeaderExt(StatementHeaderExt statementHeaderExt) {
        this.statementHeaderExt = statementHeaderExt;
    }
}
