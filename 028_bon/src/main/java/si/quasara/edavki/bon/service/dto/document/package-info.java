/**
 * Binds the fu prefix to the FU imported-types namespace in this package's XML output.
 */
@XmlSchema(xmlns = @XmlNs(prefix = "fu", namespaceURI = "http://edavki.durs.si/Documents/Schemas/FU_Imported_Types_1.xsd"))
package si.quasara.edavki.bon.service.dto.document;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlSchema;
