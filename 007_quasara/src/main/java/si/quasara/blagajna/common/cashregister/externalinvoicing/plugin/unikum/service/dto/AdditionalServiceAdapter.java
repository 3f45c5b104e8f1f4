/*
 * JAXB adapter that writes each additional service as a reference object instead of its full
 * content.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AdditionalServiceAdapter extends XmlAdapter<AdditionalServiceReference, AdditionalService>{

    @Override
    public AdditionalService unmarshal(AdditionalServiceReference v) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public AdditionalServiceReference marshal(AdditionalService v) throws Exception {
        // Builds an href to the service's id. Nothing else of the service is written.
        return new AdditionalServiceReference(v);
    }
}
