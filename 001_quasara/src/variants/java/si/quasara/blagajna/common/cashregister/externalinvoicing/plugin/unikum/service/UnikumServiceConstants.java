/*
 * Supplies the connection settings that SoapHttpClient needs for Unikum: plain HTTP, SOAP 1.2, the
 * port and an endpoint URL built from the organization unit settings.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.soap.HttpProtocol;
import si.quasara.soap.ServiceConstantsProvider;
import si.quasara.soap.SoapProtocol;

public class UnikumServiceConstants implements ServiceConstantsProvider {

    private static final HttpProtocol PROTOCOL=HttpProtocol.HTTP;

    private static final SoapProtocol SOAP_PROTOCOL=SoapProtocol.SOAP_1_2;
    
    private static final String urlPath = "/soap/IWinRezServiceSOAP";
    
    private final String endpointUrl;

    private static UnikumServiceConstants instance;

    public static UnikumServiceConstants getInstance(){
        if (instance==null){
            instance=new UnikumServiceConstants();
        }
        return instance;
    }
    
    private UnikumServiceConstants(){
        // The URL is built once, when the singleton is created, so later IP or port changes in
        // settings do not reach it, while getPort reads the setting on every call.
        endpointUrl=getIPEndpointUrl();
    }

    @Override
    public int getPort() {
        return OrganizationUnitSettings.getInstance().getPmsServicePort();
    }

    @Override
    public String getEndpointUri() {
        return endpointUrl;
    }

    @Override
    public HttpProtocol getProtocol() {
        return PROTOCOL;
    }

    @Override
    public SoapProtocol getSoapProtocol() {
        return SOAP_PROTOCOL;
    }

    private String getIPEndpointUrl() {        	
        return (PROTOCOL.equals(HttpProtocol.HTTP)?"http://":"https://") + OrganizationUnitSettings.getInstance().getPmsServiceIp() + ":"+OrganizationUnitSettings.getInstance().getPmsServicePort()+ urlPath;        
    }

	
}
