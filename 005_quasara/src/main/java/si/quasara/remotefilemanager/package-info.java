/**
 * Sets this service namespace as the default for the package's JAXB types.
 */
@XmlSchema(namespace = "http://remotefilemanager.quasara.si/")
package si.quasara.remotefilemanager;

import javax.xml.bind.annotation.XmlSchema;
