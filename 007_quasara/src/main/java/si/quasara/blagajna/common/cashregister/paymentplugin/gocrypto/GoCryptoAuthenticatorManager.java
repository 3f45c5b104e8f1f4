/*
 * Keeps one shared GoCrypto Authenticator and renews it on demand. getAuthenticator logs in
 * through the unauthenticated web service with the organization unit's username and password. It
 * stores the returned token with its expiry and hands back that cached object until the token
 * expires or invalidate drops it. Any failure during login is rethrown as
 * GoCryptoAuthenticatorException, so callers only have to handle that one type.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.gocrypto.dto.AuthenticationRequest;
import si.quasara.gocrypto.dto.AuthenticationResponse;
import si.quasara.gocrypto.dto.AuthenticationType;
import si.quasara.gocrypto.service.Authenticator;

/**
 *
 * Use it to get {@link Authenticator} and use it in GoCrypto web service requests.
 * Delegates to {@link GoCryptoServiceProvider}.
 */
public class GoCryptoAuthenticatorManager {

    private static final Logger LOG = Logger.getLogger(GoCryptoAuthenticatorManager.class);

    private static GoCryptoAuthenticatorManager instance;
    private Authenticator authenticator;

    private GoCryptoAuthenticatorManager() {
    }

    public static GoCryptoAuthenticatorManager getInstance() {
        if (instance == null) {
            instance = new GoCryptoAuthenticatorManager();
        }
        return instance;
    }

    /**
     * Never returns null
     */
    public Authenticator getAuthenticator() {
        // A login happens on the first call, after invalidate, or once the cached token reports
        // itself expired; otherwise the same object is returned again.
        if (authenticator == null || authenticator.isExpired()) {
            LOG.info("GoCrypto authentication needed.");
            try {
                // Credentials are read from the settings anew on each login and reduced to their
                // ASCII characters before sending, so changed credentials take effect at the next
                // renewal.
                final AuthenticationResponse response = GoCryptoServiceProvider.getUnauthenticatedWebService().authentication(
                    new AuthenticationRequest(StringUtils.extractAsciiCharacters(OrganizationUnitSettings.getInstance().getGoCryptoUsername()), StringUtils.extractAsciiCharacters(OrganizationUnitSettings.getInstance().getGoCryptoPassword()), AuthenticationType.TOKEN));
                authenticator = new Authenticator(response.getToken(), response.getExpires());
                LOG.info("GoCrypto client authenticated. Token expires " + I18n.i18n(response.getExpires(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
            } catch (Throwable e) {
                throw new GoCryptoAuthenticatorException(e);
            }
        } else {
            LOG.info("Reusing GoCrypto authentication token.");
        }
        return authenticator;
    }

    public void invalidate() {
        LOG.info("Invalidating GoCrypto authentication token.");
        // Clearing the field forces the next getAuthenticator call to log in again, even if the
        // old token had not yet expired.
        this.authenticator = null;
    }
}
