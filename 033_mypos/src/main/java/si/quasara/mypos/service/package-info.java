/**
 * Puts every element this package's JAXB classes map, including local ones such as key_index, into
 * the urnIPayService namespace.
 */
@XmlSchema(namespace = "urnIPayService", elementFormDefault = XmlNsForm.QUALIFIED)
package si.quasara.mypos.service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
