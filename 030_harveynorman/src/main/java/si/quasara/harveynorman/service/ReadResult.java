/*
 * Reply to Read. It has the same single-header shape as ReadByRecIdResult but is bound to the
 * Read_Result root element.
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
@XmlRootElement(name = "Read_Result")
public class ReadResult {


    // Stays null if the reply carries no StatementHeaderExt element, so callers check it before
    // reading the header's fields.
    @XmlElement(name = "StatementHeaderExt")
    protected StatementHeaderExt statementHeaderExt;


    public StatementHeaderExt getStatementHeaderExt() {
        return statementHeaderExt;
    }

    public void setStatementHeaderExt(StatementHeaderExt statementHeaderExt) {
        this.statementHeaderExt = statementHeaderExt;
    }
}
