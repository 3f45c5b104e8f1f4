/*
 * Root UpdateMultiple element whose payload sits under one StatementHeaderExt_List child instead
 * of repeated headers at the top level; the empty type name makes its complex type anonymous in a
 * generated schema.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statementHeaderExtList" })
@XmlRootElement(name = "UpdateMultiple")
public class UpdateMultiple {

    @XmlElement(name = "StatementHeaderExt_List", required = true)
    protected StatementHeaderExtList statementHeaderExtList;

    public StatementHeaderExtList getStatementHeaderExtList() {
        return statementHeaderExtList;
    }

    public void setStatementHeaderExtList(StatementHeaderExtList value) {
        this.statementHeaderExtList = value;
    }

}
