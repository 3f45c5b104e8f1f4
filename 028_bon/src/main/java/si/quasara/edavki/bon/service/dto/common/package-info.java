/**
 * Binds the edp prefix to the EDP common namespace in XML written from this package's classes.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "edp", namespaceURI = "http://edavki.durs.si/Documents/Schemas/EDP-Common-1.xsd"))
package si.quasara.edavki.bon.service.dto.common;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
