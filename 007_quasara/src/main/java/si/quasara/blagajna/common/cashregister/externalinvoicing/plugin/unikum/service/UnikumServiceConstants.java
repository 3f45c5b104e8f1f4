/*
 * Supplies connection settings for the Unikum SOAP client. A lazily created singleton returns
 * fixed values, HTTP, port 9501 and SOAP 1.2, while the static getEndpointUri builds the address
 * from organization unit settings on each call.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.soap.HttpProtocol;
import si.quasara.soap.ServiceConstantsProvider;
import si.quasara.soap.SoapProtocol;

public class UnikumServiceConstants implements ServiceConstantsProvider {

    /**
     * The start moves the conf's "Unikum.URL" into the organization unit's PMS service host and port.
     */
    public static String getEndpointUri() {
        OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
        return "http://" + settings.getPmsServiceIp() + ":" + settings.getPmsServicePort();
    }

    private static final HttpProtocol PROTOCOL = HttpProtocol.HTTP;

    private static final int PORT = 9501;

    private static final SoapProtocol SOAP_PROTOCOL = SoapProtocol.SOAP_1_2;

    private static UnikumServiceConstants instance;

    public static UnikumServiceConstants getInstance() {
        if (instance == null) {
            instance = new UnikumServiceConstants();
        }
        return instance;
    }

    private UnikumServiceConstants() { }

    public int getPort() {
        return PORT;
    }

    public HttpProtocol getProtocol() {
        return PROTOCOL;
    }

    public SoapProtocol getSoapProtocol() {
        return SOAP_PROTOCOL;
    }
}
