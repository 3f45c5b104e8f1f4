/*
 * JAXB bean for the header's workflow element: an ID that defaults to O and an optional name. It
 * has no accessors, so only the field initialiser or JAXB sets them.
 */
package si.quasara.edavki.bon.service.dto.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import si.quasara.edavki.bon.service.dto.document.DocumentWorkflowId;

@XmlAccessorType(XmlAccessType.FIELD)
public class Workflow {
    @XmlElement(name = "DocumentWorkflowID", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private DocumentWorkflowId documentWorkflowID = DocumentWorkflowId.O;
    @XmlElement(name = "DocumentWorkflowName", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd")
    private String documentWorkflowName;
}
