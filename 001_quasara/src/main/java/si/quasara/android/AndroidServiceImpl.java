/*
 * Web service entry point over HTTP for Android POS clients. invoke first checks that the
 * request's device id is registered, then validates the payload signature when the client supports
 * encryption. It then opens a Hibernate session, puts it and the device's workstation into
 * thread-local Globals, records the client app version and delegates to handleRequest with a
 * MyAndroidRequestHandler. Failures are turned into response content by handleException, or into a
 * fixed body for optimizer errors. After each request the session is closed and the thread-local
 * Globals are cleared.
 */
package si.quasara.android;

import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.ws.rs.BadRequestException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.http.HTTPBinding;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.pos.service.AndroidDevicesRegister;
import si.quasara.android.pos.service.AndroidService;
import si.quasara.android.pos.service.AndroidServiceValidationException;
import si.quasara.android.pos.service.AndroidServiceValidationException.ExceptionType;
import si.quasara.android.pos.service.SignatureValidator;
import si.quasara.android.pos.service.SignedData;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

@WebServiceProvider()
@BindingType(HTTPBinding.HTTP_BINDING)
public class AndroidServiceImpl extends AndroidService {

    protected static final Logger LOG = Logger.getLogger(AndroidServiceImpl.class);

    /**
     * Combined with development mode in isDebugLogging, which controls timing logs and error
     * detail.
     */
    private boolean debugLogging;

    public AndroidServiceImpl(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public Source invoke(Source request) {
        try {
            Date startTime = new Date();
            LOG.info("AndroidServiceImpl.invoke(" +
                    getPathInfo() + ")" +
                    clientVersionInfo() +
                    " (User agent: " + getUserAgent() + ")");
            // Used only when building error responses through handleException.
            String pathInfo = getPathInfoWithoutDeviceUUID();
            AndroidDevicesRegisterImpl devicesRegister = AndroidDevicesRegisterImpl.getInstance();
            final String deviceUUID = getDeviceUUID();
            // Rejects before the payload is read. The error text names the current organization
            // unit or a fixed fallback, and isRegistered also records the id as unknown.
            if(!devicesRegister.isRegistered(deviceUUID)) {
                Party organizationUnit = Party.currentOrganizationUnit();
                String content = handleException(pathInfo, isDebugLogging(),
                        new AndroidServiceValidationException(
                                "Dlančnik ni prijavljen v sistem:\n\n" + (organizationUnit != null ? organizationUnit.getName() : "NEZNANA"),
                                        ExceptionType.INVALID_DEVICE_ID)
                );
                return new StreamSource(new StringReader(content));
            }
    
            String payload = getRequestPayload(request);

            // A bad signature is answered with error content rather than an exception, so the
            // outer catch is not reached.
            if (!isSignatureValid(deviceUUID, payload)) {
                String content = handleException(pathInfo, isDebugLogging(),
                        new BadRequestException("Bad request")
                );
                return new StreamSource(new StringReader(content));
            }

            Globals globals = Globals.getThreadLocalInstance();
            Session session=HibernateUtils.createSession();
            try {
                globals.setSession(session, true);
                // Comes from the cached register map, not loaded in this request's session.
                Workstation clientWorkstation = devicesRegister.getDevice(deviceUUID);
                globals.setWorkstation(clientWorkstation);
                // Runs before handleRequest, so the client version is stored even if the request
                // itself then fails.
                updateWorkstationAppVersion();
                String content = handleRequest(new MyAndroidRequestHandler(session, deviceUUID, payload, isDebugLogging(), getAndroidPosVersion()));
                if(isDebugLogging()) {
                    // Wall time since startTime, including the registration and signature checks.
                    // For example, 1200 ms logs SLOW RESPONSE and then "Processing took: 1200ms".
                    long responseMs = new Date().getTime() - startTime.getTime();
                    if(responseMs > 1000L) {
                        LOG.warn("SLOW RESPONSE!");
                    }
                    LOG.info("Processing took: " + responseMs + "ms");
                    logMemoryMetrics();
                }
                return new StreamSource(new StringReader(content));
            }
            catch (InsufficientStockException ex) {
                String content = handleException(pathInfo, isDebugLogging(),
                        new AndroidServiceValidationException(ex.getMessage(), ExceptionType.INSUFFICIENT_STOCK));
                return new StreamSource(new StringReader(content));
            }
            catch (OptimizerException ex) {
                // Bypasses handleException and always returns this fixed error body.
                return new StreamSource(new StringReader("<csv error=\"Optimizer error\""
                		+ " errorType=\"OPTIMIZER\"></csv>"));
            }
            catch(Exception ex) {
                String content = handleException(pathInfo, isDebugLogging(), ex);
                return new StreamSource(new StringReader(content));
            }
            // close session when all is done
            finally {
                // Runs on success and on every caught path; the session is closed here only if
                // globals.closeSession left it open.
                globals.closeSession();
                if(session!=null && session.isOpen()) {
                    session.close();
                }
                // Without this, the next request served by the same thread would still see this
                // request's session and workstation in Globals.
                Globals.clearThreadLocalInstance();
            }
        }
        catch(Throwable e) {
            // Logs and rethrows, covering Errors and failures in the steps before the session is
            // opened.
            LOG.error("Exception while handling Android service request", e);
            throw e;
        }
    }

    private boolean isSignatureValid(final String deviceUUID, final String payload) {

        if (!supportsEncryption()) {
            // Clients without encryption support skip verification entirely.
            return true;
        } else {

            try {
                // A null payload is verified as an empty string. Any crypto exception counts as an
                // invalid signature instead of propagating.
                return new SignatureValidator().isValid(new SignedData(StringUtils.emptyIfNull(payload), deviceUUID), getSignature());
            } catch (SignatureException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
                LOG.error("Signature not valid.", e);
                return false;
            }
        }
    }

    protected boolean isDebugLogging() {
        return debugLogging || Application.isDevelopmentMode();
    }

    private void logMemoryMetrics() {
        Runtime runtime=Runtime.getRuntime();
        LOG.info("Total memory allowed: "+runtime.totalMemory()+" bytes");
        LOG.info("Free memory: "+runtime.freeMemory()+" bytes");
    }

    private void updateWorkstationAppVersion() {
        String clientAppVersion = getClientAppVersion();
        final Workstation workstation = Workstation.currentWorkstation();
        if(StringUtils.isEmptyOrNull(clientAppVersion) || workstation == null) {
            return;
        }
        // The version is not written in development mode or when the database is on the Mg service
        // server.
        if(!Application.isDevelopmentMode() && !Application.isDatabaseOnMgServiceServer()) {
            String currentAppVersion = StringUtils.emptyIfNull(workstation.getApplicationVersion());
            if(!currentAppVersion.equals(clientAppVersion)) {
                // Uses the workstation's own session rather than the request session, reloads the
                // workstation into it and commits. A failure is rolled back and swallowed, and the
                // session is closed either way.
                Session session = workstation.getSession();
                Transaction tx = session.beginTransaction();
                try {
                    Workstation workstationInSession = HibernateUtils.loadInSession(session, workstation);
                    workstationInSession.setApplicationVersion(clientAppVersion);
                    tx.commit();
                }
                catch(Exception e) {
                    tx.rollback();
                }
                finally {
                    session.close();
                }
            }
        }
    }

    protected String getInvalidRequestIdErrorMessage() {
        return I18n.i18n("AndroidService.AlreadyProcessedRequest", "Request with this id has already been processed.");
    }

    protected String getInvalidServiceInstanceErrorMessage() {
        return I18n.i18n("AndroidService.InvalidInstanceId", "Invalid service instance id in request. Please refresh from server.");
    }


    protected Logger getLogger() {
        return LOG;
    }

    protected AndroidDevicesRegister getDevicesRegister() {
        return AndroidDevicesRegisterImpl.getInstance();
    }

    /**
     * Whatever findById returns is stored in Globals, so later code reading the current user sees
     * it.
     */
    public static User getAndSetUserToGlobals(Long userId, Session session) {
        final UserDAO userDAO = UserDAO.getInstance(session);
        User user = userDAO.findById(userId, false);
        Globals.getInstance().setUser(user);
        return user;
    }
}
