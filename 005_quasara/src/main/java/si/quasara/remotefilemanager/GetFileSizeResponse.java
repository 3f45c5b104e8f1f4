package si.quasara.remotefilemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for getFileSizeResponse complex type: the result of the call, in its "return" element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFileSizeResponse", propOrder = {
    "_return"
})
public class GetFileSizeResponse {

    @XmlElement(name = "return")
    protected long _return;

    public long getReturn() {
        return _return;
    }

    public void setReturn(long value) {
        this._return = value;
    }

}
