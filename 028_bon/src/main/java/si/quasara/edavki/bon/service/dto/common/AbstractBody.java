/*
 * Abstract JAXB base holding one list of objects, marshalled from the field itself inside a
 * required bodyContent wrapper in the EDP common namespace.
 */
package si.quasara.edavki.bon.service.dto.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractBody {

    @XmlElementWrapper(name = "bodyContent", namespace = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd", required = true)
    private List<Object> bodyContent = new ArrayList<>();
}
