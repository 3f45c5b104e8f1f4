/*
 * Reference element holding one attribute, href, that points at a service by its id.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType()
public class AdditionalServiceReference {

    @XmlAttribute(name = "href")
    String additionalServiceReference;

    /**
     * No-argument constructor of the kind JAXB needs to create instances.
     */
    public AdditionalServiceReference() {

    }

    public AdditionalServiceReference(AdditionalService additionalService) {
        // For id "3" this gives "#3". A null id gives "#null".
        this.additionalServiceReference = "#" + additionalService.getId();
    }
}
