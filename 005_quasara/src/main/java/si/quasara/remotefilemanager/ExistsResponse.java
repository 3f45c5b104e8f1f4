package si.quasara.remotefilemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for existsResponse complex type: the result of the call, in its "return" element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "existsResponse", propOrder = {
    "_return"
})
public class ExistsResponse {

    @XmlElement(name = "return")
    protected boolean _return;

    public boolean isReturn() {
        return _return;
    }

    public void setReturn(boolean value) {
        this._return = value;
    }

}
