/*
 * Serves the time and attendance HTTP API as a JAX-WS payload provider. Each request must carry
 * the expected client-version header. It then gets a fresh Hibernate session, which is bound to
 * the thread-local Globals together with the shared workstation. The request is dispatched by its
 * exact path to one handler, and the string that handler returns becomes the response body. The
 * pairing path is served without an API key, while every other path first resolves the calling
 * user from the API key header and stores it in Globals. Failures are reported by throwing
 * HTTPException with a status code, and the session is released on every exit from invoke after it
 * was opened.
 */
package si.quasara.timeandattendance;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.core.Response;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.http.HTTPBinding;
import javax.xml.ws.http.HTTPException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.timeandattendance.handlers.DailyOverviewHandler;
import si.quasara.timeandattendance.handlers.EmployeeOverviewHandler;
import si.quasara.timeandattendance.handlers.GetAvailableEventTypesHandler;
import si.quasara.timeandattendance.handlers.GetEmploymentHandler;
import si.quasara.timeandattendance.handlers.GetLastEventHandler;
import si.quasara.timeandattendance.handlers.MonthlyOverviewHandler;
import si.quasara.timeandattendance.handlers.ParingHandler;
import si.quasara.timeandattendance.handlers.PostEventHandler;

@SuppressWarnings("Duplicates")
@WebServiceProvider
@ServiceMode(value = Service.Mode.PAYLOAD)
@BindingType(value = HTTPBinding.HTTP_BINDING)
public class TimeAndAttendanceResource implements Provider<Source> {

    public static final String URI_PREFIX = "taa";
    private static final Logger LOG = Logger.getLogger(TimeAndAttendanceResource.class);

    private static final String SERVICE_VERSION = "v1";
    private static final String CLIENT_VERSION_KEY = "client-version";
    private static final String API_KEY_KEY = "advantik-api-key";

    /**
     * Injected by the JAX-WS runtime. getPathInfo and getRequestHeaders read the current request's
     * message context from it, so they only work while a request is being handled.
     */
    @Resource
    private WebServiceContext context;

    private boolean debugLogging;

    public TimeAndAttendanceResource(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    @Override
    public Source invoke(Source request) {
        // Runs before the session is opened, so a rejected version (400 or 406) costs no database
        // work.
        validateServiceVersion();

        Globals globals = Globals.getThreadLocalInstance();
        Session session = HibernateUtils.createSession();
        try {
            globals.setSession(session, true);
            // getWorkstation throws a RuntimeException if WorkstationProvider.init was never
            // called, and the finally block still releases the session.
            globals.setWorkstation(WorkstationProvider.getInstance().getWorkstation());

            // Checked on every request after Globals is set up; if the setting is off, the caller
            // gets 503.
            if (!OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
                LOG.warn("TimeAndAttendanceResource is not available due to settings.");
                throw new HTTPException(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
            }

            String response = handleInternal(request, globals, session);
            return new StreamSource(new StringReader(response));
        } finally {
            globals.closeSession();
            // The isOpen check skips close when the session is already closed, so the session is
            // released exactly once whichever way invoke exits.
            if (session != null && session.isOpen()) session.close();
        }
    }

    protected String getPathInfo() {
        MessageContext messageContext = context.getMessageContext();
        return (String) messageContext.get(MessageContext.PATH_INFO);
    }

    protected Map<String, List<String>> getRequestHeaders() {
        MessageContext messageContext = context.getMessageContext();
        return (Map<String, List<String>>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
    }

    private String handleInternal(Source request, Globals globals, Session session) {
        // PATH_INFO may be null and is mapped to an empty string, so the checks below fall through
        // to 404 instead of failing on null.
        String requestPath = getPathInfo() == null ? "" : getPathInfo();
        // The body is read up front for every path, including those whose handlers never use it.
        String body = getPayload(request);
        LOG.info("Request received: " + requestPath);
        // Pairing is dispatched before findUserByApiKey, so it is the only route that needs no API
        // key header.
        if (requestPath.equals("/pair")) {
            return new ParingHandler(body).handle();
        }

        // Throws 403 for a missing, empty or unknown key. The user is stored on Globals before any
        // handler below is constructed.
        User userByApiKey = findUserByApiKey(session);
        globals.setUser(userByApiKey);

        // Paths are compared with equals, so '/event/last' and '/event' never shadow each other,
        // and a trailing slash such as '/event/' ends in 404.
        if (requestPath.equals("/event/last")) {
            return new GetLastEventHandler(session).handle();
        }

        if (requestPath.equals("/event/types")) {
            return new GetAvailableEventTypesHandler(session).handle();
        }

        if (requestPath.equals("/event")) {
            return new PostEventHandler(session, body).handle();
        }

        if (requestPath.equals("/employment")) {
            return new GetEmploymentHandler(session).handle();
        }

        if (requestPath.equals("/overview/daily")) {
            return new DailyOverviewHandler(session, body).handle();
        }

        if (requestPath.equals("/overview/monthly")) {
            return new MonthlyOverviewHandler(session, body).handle();
        }

        if (requestPath.equals("/overview/employee")) {
            return new EmployeeOverviewHandler(session).handle();
        }

        LOG.warn("Resource method not found: " + requestPath);
        throw new HTTPException(Response.Status.NOT_FOUND.getStatusCode());
    }

    /**
     * Serialises the payload Source through an identity Transformer into bytes and decodes them as
     * UTF-8. A null Source gives null, and a transform failure surfaces as an unchecked exception
     * rather than an HTTP status.
     */
    private String getPayload(Source request) {
        if (request == null) return null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(request,
                    new StreamResult(outputStream));
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (TransformerException e) {
            throw new RuntimeException("Cannot read data from request", e);
        }
    }

    /**
     * Only the first value of the client-version header is compared; for example 'v1' passes,
     * while 'v2' or 'V1' yields 406.
     */
    private void validateServiceVersion() {
        Map<String, List<String>> requestHeaders = getRequestHeaders();

        if (!requestHeaders.containsKey(CLIENT_VERSION_KEY)) {
            LOG.warn("Missing client version");
            throw new HTTPException(Response.Status.BAD_REQUEST.getStatusCode());
        }

        String clientVersion = requestHeaders.get(CLIENT_VERSION_KEY).get(0);
        if (!SERVICE_VERSION.equals(clientVersion)) {
            LOG.warn("Client version mismatch. Service: " + SERVICE_VERSION + ", Client: " + clientVersion);
            throw new HTTPException(Response.Status.NOT_ACCEPTABLE.getStatusCode());
        }
    }

    /**
     * Looks up the caller through UserDAO using the first api-key header value. Each failure case
     * (absent, empty or matching no user) produces the same 403.
     */
    private User findUserByApiKey(Session session) {
        Map<String, List<String>> requestHeaders = getRequestHeaders();
        if (!requestHeaders.containsKey(API_KEY_KEY)) {
            LOG.warn("Missing ApiKey");
            throw new HTTPException(Response.Status.FORBIDDEN.getStatusCode());
        }

        String apiKey = requestHeaders.get(API_KEY_KEY).get(0);
        if (apiKey.isEmpty()) {
            LOG.warn("Missing ApiKey");
            throw new HTTPException(Response.Status.FORBIDDEN.getStatusCode());
        }

        User user = UserDAO.getInstance(session).findByTimeAndAttendanceApiKey(apiKey);
        if (user == null) {
            LOG.warn("Invalid ApiKey");
            throw new HTTPException(Response.Status.FORBIDDEN.getStatusCode());
        }

        return user;
    }
}
