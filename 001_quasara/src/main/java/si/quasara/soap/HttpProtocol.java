/*
 * Selects the URL scheme that SoapHttpClient registers when no SSL key is given.
 */
package si.quasara.soap;

public enum HttpProtocol {
    HTTP,
    HTTPS
}
