package si.quasara.soap;

/**
 * SOAP version of a service; it decides the content type a request is sent with.
 */
public enum SoapProtocol {
    SOAP_1_1("text/xml; charset=utf-8"),
    SOAP_1_2("application/soap+xml; charset=utf-8");

    private final String contentType;

    SoapProtocol(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
