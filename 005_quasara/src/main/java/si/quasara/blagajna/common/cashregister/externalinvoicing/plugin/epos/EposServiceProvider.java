/*
 * Holds one lazily created client port for the Moneta service. On the first getInstance call it
 * replaces the JVM-wide default HTTPS socket factory with one from a new SSL context. It then gets
 * the port from EPOS and sets the port's endpoint address and HTTP credentials from the
 * organization unit's Moneta settings. Settings changed later do not reach the port that was
 * already built.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.ws.BindingProvider;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.EPOS;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.IePos;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;

public class EposServiceProvider {

  public static final String ENDPOINT = "https://epos.example:8001/ePos/Service/";

  /**
   * Created on the first getInstance call and kept for the life of the class.
   */
  private static EposServiceProvider instance;

  private final IePos iePos;

  private EposServiceProvider() {
    try {
      // Runs before the port is created. The default factory applies to every HttpsURLConnection
      // opened later in the JVM, not only to this service.
      initDummySSLValidator();
    } catch (NoSuchAlgorithmException e) {
      // Checked SSL setup errors become UserException, so callers of getInstance handle no checked
      // exception.
      throw new UserException("SSL algorithm error");
    } catch (KeyManagementException e) {
      throw new UserException("key manager exception");
    }

    iePos = new EPOS().getEPosIntermediateHttpsIePos();
    initRequestContext((BindingProvider)iePos);
  }

  public static EposServiceProvider getInstance() {
    if (instance == null) {
      instance = new EposServiceProvider();
    }
    return instance;
  }

  public IePos getIePos() {
    return iePos;
  }

  private void initRequestContext(BindingProvider iePos) {
    Map<String, Object> requestContext = iePos.getRequestContext();
    requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, ENDPOINT);
    // The username and password are read once, at construction.
    requestContext.put(BindingProvider.USERNAME_PROPERTY, getUsername());
    requestContext.put(BindingProvider.PASSWORD_PROPERTY, getPassword());
  }

  private String getUsername() {
    return OrganizationUnitSettings.getInstance().getMonetaUsername();
  }

  private String getPassword() {
    return OrganizationUnitSettings.getInstance().getMonetaPassword();
  }

  private void initDummySSLValidator() throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext sc = SSLContext.getInstance("SSL");
    // Null key and trust manager arguments make the context use the platform defaults.
    sc.init(null, null, new SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }
}
