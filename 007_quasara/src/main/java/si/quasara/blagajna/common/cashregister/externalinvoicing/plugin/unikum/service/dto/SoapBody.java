package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base type of what an envelope carries in its Body element.
 */
@XmlTransient
public abstract class SoapBody {
}
