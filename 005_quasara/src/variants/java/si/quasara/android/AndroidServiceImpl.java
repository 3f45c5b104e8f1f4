/*
 * Answers HTTP requests from Android devices. Each call opens a Hibernate session and binds it,
 * with the caller's registered workstation, to thread-local globals. It then records the client
 * app version and passes an anonymous RequestHandler to the inherited handleRequest, which calls
 * back one method per operation. Most callbacks build an action object and execute it, often after
 * loading the acting user into globals by id. The resulting string is wrapped as a StreamSource,
 * and the sessions are closed in finally whatever the outcome.
 */
package si.quasara.android;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.WebServiceProvider;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.actions.AddMessageAction;
import si.quasara.android.actions.AlterOrderCommentAction;
import si.quasara.android.actions.AlterPaymentsAction;
import si.quasara.android.actions.AlterSalesCodeAction;
import si.quasara.android.actions.AuthenticateAction;
import si.quasara.android.actions.ChangeServicePointAction;
import si.quasara.android.actions.CreateInventoryRevisionAction;
import si.quasara.android.actions.IncreaseInvoicePrintCounterAction;
import si.quasara.android.actions.IssueDispatchDocumentAction;
import si.quasara.android.actions.IssueInvoiceAction;
import si.quasara.android.actions.IssueRepresentationAction;
import si.quasara.android.actions.PrintInvoiceAction;
import si.quasara.android.actions.PrintSalesOrderAction;
import si.quasara.android.actions.SaveOrderAction;
import si.quasara.android.actions.SplitOrderAction;
import si.quasara.android.actions.TransferOrderAction;
import si.quasara.android.actions.ValidateUserWorkingHoursAction;
import si.quasara.android.actions.WriteCatalogCategoriesAction;
import si.quasara.android.actions.WriteCatalogCommentsAction;
import si.quasara.android.actions.WriteCatalogProductsAction;
import si.quasara.android.actions.WriteCommentsAction;
import si.quasara.android.actions.WriteCoursesAction;
import si.quasara.android.actions.WriteCustomersAction;
import si.quasara.android.actions.WriteDeviceDataAction;
import si.quasara.android.actions.WriteInventoriesAction;
import si.quasara.android.actions.WriteInventoryDepartmentsAction;
import si.quasara.android.actions.WriteInventoryProductsAction;
import si.quasara.android.actions.WriteOrderAction;
import si.quasara.android.actions.WriteOrdersAction;
import si.quasara.android.actions.WriteOrganizationsAction;
import si.quasara.android.actions.WritePaymentMethodsAction;
import si.quasara.android.actions.WriteSalesCodesAction;
import si.quasara.android.actions.WriteServicePointsAction;
import si.quasara.android.actions.WriteSettingsAction;
import si.quasara.android.actions.WriteShortcutsAction;
import si.quasara.android.actions.WriteUsersAction;
import si.quasara.android.actions.WriteVersionAction;
import si.quasara.android.pos.service.AndroidDevicesRegister;
import si.quasara.android.pos.service.AndroidService;
import si.quasara.android.pos.service.RequestHandler;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.MicroPosProtectionData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

/**
 * The HTTP binding makes the JAX-WS runtime pass the raw request payload to invoke as a Source and
 * send the returned Source back as the response body, without SOAP envelopes.
 */
@WebServiceProvider
@BindingType ("http://www.w3.org/2004/08/wsdl/http")
public class AndroidServiceImpl extends AndroidService {

    // Also returned by getLogger, so logging done by the base class goes to this same category.
    protected static final Logger LOG = Logger.getLogger(AndroidServiceImpl.class);

    // Handles one device request on the calling thread. Globals state set here is per thread,
    // which is why session and workstation are set again on every call and the session is torn
    // down in finally.
    @Override
    public Source invoke(Source request) {
        // Used only to time the request when debug logging is on.
        Date startTime = new Date();
        LOG.info("AndroidServiceImpl.invoke(" + getPathInfo() + ")" + clientVersionInfo());
        // Computed before the try so the catch block can pass it to handleException even when
        // setup fails.
        String pathInfo = getPathInfoWithoutDeviceUUID();
        // Debug output is on in development mode, or when the AndroidServiceDebug property is
        // true; the property defaults to false.
        boolean debugLogging = Application.isDevelopmentMode() || Configuration.getBooleanProperty("AndroidServiceDebug", false);
        Globals globals = Globals.getThreadLocalInstance();
        // Created outside the try so the finally block can reach it and close it on every path.
        org.hibernate.Session session = HibernateUtils.createSession();
        try {
            globals.setSession(session, true);
            // The caller is identified by the device UUID in the request path, and its workstation
            // comes from the device register. This is set before updateWorkstationAppVersion so
            // that later steps on this thread see the caller's workstation.
            Workstation clientWorkstation = AndroidDevicesRegisterImpl.getInstance().getDevice(getDeviceUUID());
            globals.setWorkstation(clientWorkstation);
            updateWorkstationAppVersion(getClientAppVersion());
            // The anonymous handler captures request and session from this call. Callbacks that
            // receive a userId load that user into globals before acting. The rest run with
            // whatever user globals already hold.
            RequestHandler requestHandler = new RequestHandler() {
                @Override public void alterPayments(Map<String, String> attributes, Long invoiceId, long userId) throws IOException {
                    getAndSetUserToGlobals(userId, session);
                    // This action reads the payment data from the raw request body, along with the
                    // parsed attributes.
                    new AlterPaymentsAction(request, attributes, invoiceId).execute();
                }

                @Override public void increaseInvoicePrintCounter(Map<String, String> attributes, Long invoiceId, long userId) throws IOException {
                    User user = getAndSetUserToGlobals(userId, session);
                    new IncreaseInvoicePrintCounterAction(attributes, invoiceId, user).execute();
                }

                @Override public void addMessage() throws IOException {
                    new AddMessageAction(request).execute();
                }

                @Override public void splitOrder(Map<String, String> attributes) throws IOException {
                    new SplitOrderAction(request, attributes).execute();
                }

                @Override public void issueRepresentation(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException {
                    User user = getAndSetUserToGlobals(userId, session);
                    new IssueRepresentationAction(csvWriter, attributes, orderId, user).execute();
                }

                @Override public void issueDispatchDocument(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException {
                    User user = getAndSetUserToGlobals(userId, session);
                    new IssueDispatchDocumentAction(csvWriter, attributes, orderId, user).execute();
                }

                @Override public void printSalesOrder(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException {
                    User user = getAndSetUserToGlobals(userId, session);
                    new PrintSalesOrderAction(csvWriter, attributes, orderId, user).execute();
                }

                @Override public void issueInvoice(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException {
                    // Runs before the user lookup, so when the random protection check fires, no
                    // invoice work starts and the catch below returns the optimizer error.
                    optimizeRequestProcessing();
                    User user = getAndSetUserToGlobals(userId, session);
                    new IssueInvoiceAction(csvWriter, request, attributes, orderId, user).execute();
                }

                @Override public void printInvoice(CsvWriter csvWriter, long userId, Long invoiceId) throws IOException {
                    getAndSetUserToGlobals(userId, session);
                    new PrintInvoiceAction(csvWriter, invoiceId).execute();
                }

                @Override public void changeServicePoint(Map<String, String> attributes, Long orderId, long userId) throws IOException {
                    getAndSetUserToGlobals(userId, session);
                    new ChangeServicePointAction(request, attributes, orderId).execute();
                }

                @Override public void transferOrder(Map<String, String> attributes, Long orderId, long userId) throws IOException {
                    // Same protection check as issueInvoice, applied before the transfer.
                    optimizeRequestProcessing();
                    getAndSetUserToGlobals(userId, session);
                    new TransferOrderAction(request, attributes, orderId).execute();
                }

                @Override public void alterOrderComment(Long orderId, long userId) throws IOException {
                    getAndSetUserToGlobals(userId, session);
                    new AlterOrderCommentAction(request, orderId).execute();
                }

                @Override public void alterSalesCode(Long orderId, long userId) throws IOException {
                    getAndSetUserToGlobals(userId, session);
                    new AlterSalesCodeAction(request, orderId).execute();
                }

                @Override public void saveOrder(Map<String, String> attributes) throws IOException {
                    // saveOrder takes no userId, so the check is the only step before the action.
                    optimizeRequestProcessing();
                    new SaveOrderAction(request, attributes).execute();
                }

                @Override public void writeOrder(CsvWriter csvWriter, Map<String, String> attributes, Long orderId) throws IOException {
                    new WriteOrderAction(csvWriter, orderId, attributes).execute();
                }

                @Override public void writeOrders(CsvWriter csvWriter, Map<String, String> attributes, Long userId) throws IOException {
                    new WriteOrdersAction(csvWriter, userId, attributes).execute();
                }

                @Override public void createInventoryRevision(long inventoryId) throws IOException {
                    new CreateInventoryRevisionAction(request, inventoryId).execute();
                }

                @Override public void writeInventoryDepartments(CsvWriter csvWriter, long inventoryId) throws IOException {
                    new WriteInventoryDepartmentsAction(csvWriter, inventoryId).execute();
                }

                @Override public void writeInventoryProducts(CsvWriter csvWriter, long inventoryId) throws IOException {
                    new WriteInventoryProductsAction(csvWriter, inventoryId).execute();
                }

                @Override public void authenticate(CsvWriter csvWriter, Map<String, String> attributes) throws IOException {
                    new AuthenticateAction(csvWriter, request, attributes).execute();
                }

                @Override public void writeSettings(CsvWriter csvWriter) throws IOException {
                    new WriteSettingsAction(csvWriter).execute();
                }

                @Override public void writeShortcuts(CsvWriter csvWriter) throws IOException {
                    new WriteShortcutsAction(csvWriter).execute();
                }

                @Override public void writePaymentMethods(CsvWriter csvWriter) throws IOException {
                    new WritePaymentMethodsAction(csvWriter).execute();
                }

                @Override public void writeCustomers(CsvWriter csvWriter) throws IOException {
                    new WriteCustomersAction(csvWriter).execute();
                }

                @Override public void writeServicePoints(CsvWriter csvWriter) throws IOException {
                    new WriteServicePointsAction(csvWriter).execute();
                }

                @Override public void writeSalesCodes(CsvWriter csvWriter) throws IOException {
                    new WriteSalesCodesAction(csvWriter).execute();
                }

                @Override public void writeCourses(CsvWriter csvWriter) throws IOException {
                    new WriteCoursesAction(csvWriter).execute();
                }

                @Override public void writeCatalogComments(CsvWriter csvWriter) throws IOException {
                    new WriteCatalogCommentsAction(csvWriter).execute();
                }

                @Override public void writeCatalogProducts(CsvWriter csvWriter) throws IOException {
                    new WriteCatalogProductsAction(csvWriter).execute();
                }

                @Override public void writeCatalogCategories(CsvWriter csvWriter) throws IOException {
                    new WriteCatalogCategoriesAction(csvWriter).execute();
                }

                @Override public void writeComments(CsvWriter csvWriter) throws IOException {
                    new WriteCommentsAction(csvWriter).execute();
                }

                @Override public void validateWorkingHours(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException {
                    User user = getAndSetUserToGlobals(userId, session);
                    // This action also receives the session itself, besides the user loaded
                    // through it.
                    new ValidateUserWorkingHoursAction(user, session, csvWriter, attributes).execute();
                }

                @Override public void writeUsers(CsvWriter csvWriter) throws IOException {
                    new WriteUsersAction(csvWriter).execute();
                }

                @Override public void writeInvoice(CsvWriter csvWriter) throws IOException {
                    new WriteInventoriesAction(csvWriter).execute();
                }

                @Override public void writeDeviceData(CsvWriter csvWriter) throws IOException {
                    // Passes the caller's UUID so the action writes data for the device making
                    // this request.
                    new WriteDeviceDataAction(csvWriter, getDeviceUUID()).execute();
                }

                @Override public void writeVersion(CsvWriter csvWriter) throws IOException {
                    new WriteVersionAction(csvWriter).execute();
                }

                @Override
                public void ping() throws IOException {
                    // Writes nothing to the response. It only broadcasts a NEW_MESSAGE event
                    // carrying "Pong" through the broadcasting system.
                    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.NEW_MESSAGE, "Pong");
                }

                @Override
                public void writeOrganizationUnits(CsvWriter csvWriter) throws IOException {
                    new WriteOrganizationsAction(csvWriter).execute();
                }
            };
            // handleRequest is inherited. It parses the request, calls the matching handler method
            // and returns the response text.
            String content = handleRequest(requestHandler);
            if (debugLogging) {
                // Elapsed time in milliseconds. For example, a request that starts at 10:00:00.000
                // and finishes at 10:00:01.500 gives 1500, which is over the 1000 ms limit and
                // logs the warning before the timing line.
                long responseMs = new Date().getTime() - startTime.getTime();
                if (responseMs > 1000) {
                    LOG.warn("SLOW RESPONSE!");
                }
                // Logs the full response content, so this only happens when debug logging is
                // enabled.
                LOG.info("Processing took: " + responseMs + "ms. Response: " + content);
            }
            return new StreamSource(new StringReader(content));
        } catch (OptimizerException ex) {
            return new StreamSource(new StringReader("<csv error=\"Optimizer error\" errorType=\"OPTIMIZER\"></csv>"));
        } catch (Exception ex) {
            // handleException builds the error response text; the debug flag is passed so it can
            // decide how much to log.
            String content = handleException(pathInfo, debugLogging, ex);
            return new StreamSource(new StringReader(content));
        } finally {
            // Clears the session held by globals, then closes the local one if it is still open,
            // so a session is never left behind on this thread.
            globals.closeSession();
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
    }

    // Applies only when the branding is MicroPos and the FISCALISATION_AUT module is enabled.
    // nextInt(40) yields 0 to 39, so the value 5 comes up about once in 40 calls. Only then is the
    // protection data consulted, and when it reports being over threshold an OptimizerException
    // wrapping a new OutOfMemoryError is thrown. For example, over 400 such requests while over
    // threshold, about 10 would fail.
    private void optimizeRequestProcessing() {
        GlobalSettings globalSettings = Globals.getInstance().getGlobalSettings2();
        if (Branding.isMicroPos() && Globals.getInstance().getGlobalSettings2().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            Random random = new Random();
            if (random.nextInt(40) == 5) {
                MicroPosProtectionData microPosProtectionData = globalSettings.getMicroPosProtectionData();
                if (microPosProtectionData.isOverThreshold()) {
                    throw new OptimizerException(new OutOfMemoryError());
                }
            }
        }
    }

    // Stores the app version the device reports on its workstation record. It does nothing for an
    // empty or missing version, when there is no current workstation, in development mode, or when
    // the database is on the Mg service server.
    private void updateWorkstationAppVersion(String clientAppVersion) {
        Workstation workstation = Workstation.currentWorkstation();
        if (StringUtils.isEmptyOrNull(clientAppVersion) || workstation == null || Application.isDevelopmentMode() || Application.isDatabaseOnMgServiceServer()) {
            return;
        }
        // A null stored version counts as empty, so the first non-empty client version always
        // triggers a write. For example, stored "1.2" and client "1.3" update the record, while
        // equal strings return early without starting a transaction.
        String currentAppVersion = StringUtils.emptyIfNull(workstation.getApplicationVersion());
        if (currentAppVersion.equals(clientAppVersion)) {
            return;
        }
        // Uses the workstation's own session rather than the request session, loading the entity
        // into it so that the change is tracked and flushed on commit.
        org.hibernate.Session session = workstation.getSession();
        Transaction tx = session.beginTransaction();
        try {
            Workstation loadedWorkstation = (Workstation) HibernateUtils.loadInSession(session, workstation);
            loadedWorkstation.setApplicationVersion(clientAppVersion);
            tx.commit();
        } catch (Exception e) {
            tx.rollback();
        } finally {
            session.close();
        }
    }

    // Localized text under key AndroidService.AlreadyProcessedRequest, with the English default.
    // The base class decides when a request id counts as already processed.
    @Override protected String getInvalidRequestIdErrorMessage() {
        return I18n.i18n("AndroidService.AlreadyProcessedRequest", "Request with this id has already been processed.");
    }

    // Localized text under key AndroidService.InvalidInstanceId, used when the request carries a
    // service instance id the base class does not accept.
    @Override protected String getInvalidServiceInstanceErrorMessage() {
        return I18n.i18n("AndroidService.InvalidInstanceId",
                         "Invalid service instance id in request. Please refresh from server.");
    }

    @Override protected Logger getLogger() {
        return LOG;
    }

    // Returns the same singleton register that invoke uses to resolve the caller's workstation.
    @Override protected AndroidDevicesRegister getDevicesRegister() {
        return AndroidDevicesRegisterImpl.getInstance();
    }

    // Looks the user up by id through a UserDAO bound to the given session and stores the result
    // as the current user in Globals before returning it. Handlers call this before actions that
    // depend on the current user. Because it is public static, code outside this class can set the
    // user the same way.
    public static User getAndSetUserToGlobals(Long userId, Session session) {
        User user = UserDAO.getInstance(session).findById(userId, false);
        Globals.getInstance().setUser(user);
        return user;
    }
}
