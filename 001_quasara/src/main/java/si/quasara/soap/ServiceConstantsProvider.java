package si.quasara.soap;

/**
 * Where and how a SOAP service is reached.
 */
public interface ServiceConstantsProvider {

    int getPort();

    HttpProtocol getProtocol();

    SoapProtocol getSoapProtocol();
}
