/*
 * Root UpdateMultiple_Result element shaped like UpdateMultiple, with the same single
 * StatementHeaderExt_List child; the two differ only in root element name, so a
 * StatementHeaderExtList read from one can be set on the other.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statementHeaderExtList" })
@XmlRootElement(name = "UpdateMultiple_Result")
public class UpdateMultipleResult {

    @XmlElement(name = "StatementHeaderExt_List", required = true)
    protected StatementHeaderExtList statementHeaderExtList;

    public StatementHeaderExtList getStatementHeaderExtList() {
        return statementHeaderExtList;
    }

    public void setStatementHeaderExtList(StatementHeaderExtList value) {
        this.statementHeaderExtList = value;
    }

}
