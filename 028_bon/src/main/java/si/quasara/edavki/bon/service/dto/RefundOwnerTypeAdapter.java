/*
 * A JAXB adapter that maps RefundOwnerType to its XML text and back by delegating to the enum's
 * own fromXmlValue and getXmlValue.
 */
package si.quasara.edavki.bon.service.dto;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import si.quasara.edavki.bon.service.dto.document.RefundOwnerType;

public class RefundOwnerTypeAdapter extends XmlAdapter<String,RefundOwnerType> {
    @Override
    public RefundOwnerType unmarshal(String v) throws Exception {
        return RefundOwnerType.fromXmlValue(v);
    }

    @Override
    public String marshal(RefundOwnerType v) throws Exception {
        return v.getXmlValue();
    }
}
