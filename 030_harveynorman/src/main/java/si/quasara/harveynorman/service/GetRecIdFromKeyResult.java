/*
 * JAXB response element GetRecIdFromKey_Result whose single required child has the same name, so
 * the reply nests one inside the other. The getter's doubled Get comes from the field name.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getRecIdFromKeyResult"})
@XmlRootElement(name = "GetRecIdFromKey_Result")
public class GetRecIdFromKeyResult {

    @XmlElement(name = "GetRecIdFromKey_Result", required = true)
    protected String getRecIdFromKeyResult;

    public String getGetRecIdFromKeyResult() {
        return getRecIdFromKeyResult;
    }

    public void setGetRecIdFromKeyResult(String value) {
        this.getRecIdFromKeyResult = value;
    }

}
