/*
 * One filter condition: a field chosen from StatementHeaderExtFields and a criteria string,
 * written as Field then Criteria under the StatementHeaderExt_Filter type. The field enum is
 * written as its XML spelling, not its constant name.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatementHeaderExt_Filter", propOrder = {
        "field",
        "criteria"
})
public class StatementHeaderExtFilter {

    @XmlElement(name = "Field", required = true)
    @XmlSchemaType(name = "string")
    protected StatementHeaderExtFields field;
    // The criteria is passed through as free text, and nothing here parses or checks it. The
    // setter accepts null even though the element is declared required.
    @XmlElement(name = "Criteria", required = true)
    protected String criteria;

    public StatementHeaderExtFields getField() {
        return field;
    }

    public void setField(StatementHeaderExtFields field) {
        this.field = field;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }


}
