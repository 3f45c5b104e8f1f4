/*
 * JAXB request element GetRecIdFromKey with one required Key child. The field is bound directly,
 * and the empty XmlType name keeps the type anonymous.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"key"})
@XmlRootElement(name = "GetRecIdFromKey")
public class GetRecIdFromKey {

    @XmlElement(name = "Key", required = true)
    protected String key;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

}
