/*
 * Reply to ReadMultiple that wraps a StatementHeaderExtList. The inner element reuses the name
 * ReadMultiple_Result, so the XML nests one ReadMultiple_Result element inside another.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"readMultipleResult"})
@XmlRootElement(name = "ReadMultiple_Result")
public class ReadMultipleResult {

    // This field is null when the reply has no inner element. Once the wrapper is present, its own
    // getter never returns null, so a result with no entries reads as an empty list.
    @XmlElement(name = "ReadMultiple_Result")
    protected StatementHeaderExtList readMultipleResult;

    public StatementHeaderExtList getReadMultipleResult() {
        return readMultipleResult;
    }

    public void setReadMultipleResult(StatementHeaderExtList value) {
        this.readMultipleResult = value;
    }

}
