/*
 * Abstract base type for SOAP envelopes. It declares no members itself.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public abstract class SoapEnvelope {
}
