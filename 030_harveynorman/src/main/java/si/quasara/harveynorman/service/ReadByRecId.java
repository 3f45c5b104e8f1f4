/*
 * Request for ReadByRecId that wraps a single recId string. The annotation gives no name, so the
 * element takes the field name recId rather than an underscored name like the other classes.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "recId"
})
@XmlRootElement(name = "ReadByRecId")
public class ReadByRecId {
    @XmlElement(required = true)
    protected String recId;

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }
}
