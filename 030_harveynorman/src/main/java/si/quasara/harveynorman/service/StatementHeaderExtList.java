/*
 * Wraps the repeated StatementHeaderExt elements returned for multi-record replies.
 */
package si.quasara.harveynorman.service;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatementHeaderExt_List", propOrder = {
        "statementHeaderExt"
})
public class StatementHeaderExtList {

    @XmlElement(name = "StatementHeaderExt", required = true)
    protected List<StatementHeaderExt> statementHeaderExt;

    // Creates the list on the first call, so it never returns null. There is no setter, so callers
    // add entries to the returned live list. JAXB fills the field directly when reading input.
    public List<StatementHeaderExt> getStatementHeaderExt() {
        if (statementHeaderExt == null) {
            statementHeaderExt = new ArrayList<>();
        }
        return this.statementHeaderExt;
    }

}
