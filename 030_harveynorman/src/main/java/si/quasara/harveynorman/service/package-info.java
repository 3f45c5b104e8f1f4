/**
 * Places all of this package's elements in one namespace, with local elements namespace-qualified.
 */
@XmlSchema(namespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", elementFormDefault = XmlNsForm.QUALIFIED)
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
