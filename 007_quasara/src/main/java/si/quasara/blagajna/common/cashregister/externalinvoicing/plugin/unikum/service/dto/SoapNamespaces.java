package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

/**
 * Namespaces of the envelopes and of the typed fields sent to Unikum.
 */
final class SoapNamespaces {

    static final String SOAP_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private SoapNamespaces() {
    }
}
