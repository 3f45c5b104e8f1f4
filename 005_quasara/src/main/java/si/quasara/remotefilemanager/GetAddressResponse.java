package si.quasara.remotefilemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for getAddressResponse complex type: the result of the call, in its "return" element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAddressResponse", propOrder = {
    "_return"
})
public class GetAddressResponse {

    @XmlElement(name = "return")
    protected String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }

}
