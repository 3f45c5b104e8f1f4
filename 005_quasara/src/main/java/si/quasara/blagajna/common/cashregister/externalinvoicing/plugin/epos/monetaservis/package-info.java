/**
 * Places the JAXB-mapped types of this package in the ePos 1.0 namespace, with qualified element
 * names.
 */
@XmlSchema(namespace = "http://schemas.e-pay.si/ePos/1.0/", elementFormDefault = XmlNsForm.QUALIFIED)
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
