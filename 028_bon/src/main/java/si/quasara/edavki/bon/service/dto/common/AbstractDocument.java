/*
 * Abstract JAXB base for documents. Field access maps a Header to the Header element, and two
 * object lists to required AttachmentList and Signatures wrappers, all in the EDP common
 * namespace.
 */
package si.quasara.edavki.bon.service.dto.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractDocument {

    @XmlElement(name = "Header", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private Header header;

    /**
     * Starts as an empty list so its wrapper element is still written with no entries; a null list
     * would produce no wrapper at all.
     */
    @SuppressWarnings("unused")
    @XmlElementWrapper(name = "AttachmentList", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd", required = true)
    private List<Object> attachmentList = new ArrayList<>();

    @SuppressWarnings("unused")
    @XmlElementWrapper(name = "Signatures", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd", required = true)
    private List<Object> signatures = new ArrayList<>();


    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }
}
