/*
 * JAXB mapping of a plain acknowledgement reply rooted at transaction; besides the inherited
 * packet fields it reads only the text element into a private field.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class OkResponse extends FidelityPacketImpl {

    @XmlElement(name = "text")
    private String text;
}
