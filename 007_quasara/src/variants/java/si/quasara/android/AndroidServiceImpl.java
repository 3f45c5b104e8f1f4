/*
 * Answers Android point-of-sale clients over plain HTTP. Each call to invoke opens a Hibernate
 * session, binds it and the calling device's workstation to thread-local globals, records the
 * client app version, then hands a request handler to handleRequest, which returns the text body.
 * The handler is an anonymous class whose methods each build and execute one action object; those
 * that receive a user ID first look the user up in the same session and store it in globals.
 * Failures become error text instead of propagating, and the session is released in finally.
 */
package si.quasara.android;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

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
import si.quasara.android.actions.GetLastInvoiceAction;
import si.quasara.android.actions.GetLatestInvoicesAction;
import si.quasara.android.actions.IncreaseInvoicePrintCounterAction;
import si.quasara.android.actions.IssueDispatchDocumentAction;
import si.quasara.android.actions.IssueInvoiceAction;
import si.quasara.android.actions.IssueRepresentationAction;
import si.quasara.android.actions.IssueRoomCharge;
import si.quasara.android.actions.MergeOrdersAction;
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
import si.quasara.android.actions.WriteRoomDataAction;
import si.quasara.android.actions.WriteSalesCodesAction;
import si.quasara.android.actions.WriteServicePointsAction;
import si.quasara.android.actions.WriteSettingsAction;
import si.quasara.android.actions.WriteShortcutsAction;
import si.quasara.android.actions.WriteUsersAction;
import si.quasara.android.actions.WriteVersionAction;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentTransactionCancelAction;
import si.quasara.android.actions.paymentplugin.PaymentTransactionStatusAction;
import si.quasara.android.pos.service.AndroidDevicesRegister;
import si.quasara.android.pos.service.AndroidService;
import si.quasara.android.pos.service.RequestHandler;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

@WebServiceProvider
@BindingType(value = "http://www.w3.org/2004/08/wsdl/http")
public class AndroidServiceImpl extends AndroidService {

  /**
   * Shared by every request and also returned to the base class through getLogger.
   */
  protected static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(AndroidServiceImpl.class);

  @Override
  public Source invoke(Source request) {
    // Taken before any work, so the debug timing below covers session setup, the version update
    // and request handling.
    Date startTime = new Date();
    LOG.info("AndroidServiceImpl.invoke(" + getPathInfo() + ")" + clientVersionInfo());
    // This path, without the device UUID, is used only for error reporting in handleException.
    String pathInfo = getPathInfoWithoutDeviceUUID();
    // On in development mode or when the AndroidServiceDebug property is true; the property
    // defaults to false.
    boolean debugLogging = Application.isDevelopmentMode() || Configuration.getBooleanProperty("AndroidServiceDebug", false);
    Globals globals = Globals.getThreadLocalInstance();
    Session session = HibernateUtils.createSession();
    try {
      // Binds the session to this thread's globals before any handler runs; the finally block
      // undoes this through closeSession.
      globals.setSession(session, true);

      // Null when the device UUID is not in the register's cached map; a workstation added after
      // the last refresh is not found, and null is stored in globals as is.
      Workstation clientWorkstation = AndroidDevicesRegisterImpl.getInstance().getDevice(getDeviceUUID());
      globals.setWorkstation(clientWorkstation);
      // Passes the version the client reported with this request; an empty or null value leaves
      // the stored version untouched.
      updateWorkstationAppVersion(getClientAppVersion());

      // The methods below capture the request parameter and the session local, so every invoke
      // gets a fresh handler bound to its own request and session.
      RequestHandler requestHandler = new RequestHandler() {

        // Loads the user into globals first but passes no user object on; the action gets the raw
        // request and the order ID.
        public void alterPayments(Map<String, String> attributes, final Long salesOrderId, final long userId) throws IOException {
          AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new AlterPaymentsAction(request, attributes, salesOrderId).execute();
        }

        public void increaseInvoicePrintCounter(Map<String, String> attributes, final Long invoiceId, final long userId)
                throws IOException {
          // Here the loaded user is also handed to the action directly, alongside the attributes
          // and invoice ID.
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new IncreaseInvoicePrintCounterAction(attributes, invoiceId, user).execute();
        }

        public void addMessage() throws IOException {
          // No user is loaded; the action works from the raw request alone.
          new AddMessageAction(request).execute();
        }

        public void mergeOrders(Map<String, String> attributes) throws IOException {
          new MergeOrdersAction(request, attributes).execute();
        }

        public void splitOrder(Map<String, String> attributes) throws IOException {
          new SplitOrderAction(request, attributes).execute();
        }

        // Writes its result to csvWriter, with the user set in globals and passed in.
        public void issueRepresentation(CsvWriter csvWriter, Map<String, String> attributes, final Long salesOrderId, final long userId) throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new IssueRepresentationAction(csvWriter, attributes, salesOrderId, user).execute();
        }

        public void writeRoomData(CsvWriter csvWriter, String room) throws IOException {
          new WriteRoomDataAction(csvWriter, room).execute();
        }

        // Gets both the response writer and the raw request, after loading the user.
        public void issueRoomCharge(CsvWriter csvWriter, Map<String, String> attributes, final Long salesOrderId, final long userId)
                throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new IssueRoomCharge(csvWriter, request, attributes, salesOrderId, user).execute();
        }

        public void issueDispatchDocument(CsvWriter csvWriter, Map<String, String> attributes, final Long salesOrderId, final long userId)
                throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new IssueDispatchDocumentAction(csvWriter, attributes, salesOrderId, user).execute();
        }

        public void printSalesOrder(CsvWriter csvWriter, Map<String, String> attributes, final Long salesOrderId, final long userId)
                throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new PrintSalesOrderAction(csvWriter, attributes, salesOrderId, user).execute();
        }

        public void issueInvoice(CsvWriter csvWriter, Map<String, String> attributes, final Long salesOrderId, final long userId) throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new IssueInvoiceAction(csvWriter, request, attributes, salesOrderId, user).execute();
        }

        // The invoice ID is a boxed Long here, while the user ID is a primitive long.
        public void printInvoice(CsvWriter csvWriter, final long userId, Long invoiceId) throws IOException {
          AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new PrintInvoiceAction(csvWriter, invoiceId).execute();
        }

        // Sets no user and does not use csvWriter; the payment ID string is wrapped as an internal
        // transaction ID.
        public void getPaymentPluginTransactionStatus(CsvWriter csvWriter, Map<String, String> attributes, String paymentId) {
          new PaymentTransactionStatusAction(new InternalTransactionId(paymentId),attributes).execute();
        }

        // Same wrapping as the status call, but the user is loaded into globals first.
        public void cancelPaymentPluginTransaction(CsvWriter csvWriter, Map<String, String> attributes, final long userId,String paymentId) throws IOException {
         AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new PaymentTransactionCancelAction(new InternalTransactionId(paymentId),attributes).execute();
        }

        public void changeServicePoint(Map<String, String> attributes, final Long salesOrderId, final long userId) throws IOException {
          AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new ChangeServicePointAction(request, attributes, salesOrderId).execute();
        }

        public void transferOrder(Map<String, String> attributes, final Long salesOrderId, final long userId) throws IOException {
          AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new TransferOrderAction(request, attributes, salesOrderId).execute();
        }

        // The action receives only the raw request and the order ID.
        public void alterOrderComment(final Long salesOrderId, final long userId) throws IOException {
          AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new AlterOrderCommentAction(request, salesOrderId).execute();
        }

        public void alterSalesCode(final Long salesOrderId, final long userId) throws IOException {
          AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new AlterSalesCodeAction(request, salesOrderId).execute();
        }

        public void getLatestInvoices(CsvWriter csvWriter, Map<String, String> attributes, final long userId) throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new GetLatestInvoicesAction(csvWriter, attributes, user).execute();
        }

        public void getLastInvoice(CsvWriter csvWriter, Map<String, String> attributes, final long userId) throws IOException {
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new GetLastInvoiceAction(csvWriter, attributes, user).execute();
        }

        public void saveOrder(Map<String, String> attributes) throws IOException {
          new SaveOrderAction(request, attributes).execute();
        }

        public void writeOrder(CsvWriter csvWriter, Map<String, String> attributes, final Long salesOrderId) throws IOException {
          new WriteOrderAction(csvWriter, salesOrderId, attributes).execute();
        }

        // The user ID is a boxed Long, so null can reach the action; no user is set in globals
        // here.
        public void writeOrders(CsvWriter csvWriter, final Map<String, String> attributes, Long userId) throws IOException {
          new WriteOrdersAction(csvWriter, userId, attributes).execute();
        }

        // Takes no user; the inventory ID is a primitive long.
        public void createInventoryRevision(final long inventoryId) throws IOException {
          new CreateInventoryRevisionAction(request, inventoryId).execute();
        }

        public void writeInventoryDepartments(CsvWriter csvWriter, final long inventoryId) throws IOException {
          new WriteInventoryDepartmentsAction(csvWriter, inventoryId).execute();
        }

        public void writeInventoryProducts(CsvWriter csvWriter, final long inventoryId) throws IOException {
          new WriteInventoryProductsAction(csvWriter, inventoryId).execute();
        }

        public void authenticate(CsvWriter csvWriter, Map<String, String> attributes) throws IOException {
          // No user is loaded before authentication; the action gets the writer, raw request and
          // attributes.
          new AuthenticateAction(csvWriter, request, attributes).execute();
        }

        public void writeSettings(CsvWriter csvWriter) throws IOException {
          // This and the following exports take only the writer; none of them sets a user first.
          new WriteSettingsAction(csvWriter).execute();
        }

        public void writeShortcuts(CsvWriter csvWriter) throws IOException {
          new WriteShortcutsAction(csvWriter).execute();
        }

        public void writePaymentMethods(CsvWriter csvWriter) throws IOException {
          new WritePaymentMethodsAction(csvWriter).execute();
        }

        public void writeCustomers(CsvWriter csvWriter) throws IOException {
          new WriteCustomersAction(csvWriter).execute();
        }

        public void writeServicePoints(CsvWriter csvWriter) throws IOException {
          new WriteServicePointsAction(csvWriter).execute();
        }

        public void writeSalesCodes(CsvWriter csvWriter) throws IOException {
          new WriteSalesCodesAction(csvWriter).execute();
        }

        public void writeCourses(CsvWriter csvWriter) throws IOException {
          new WriteCoursesAction(csvWriter).execute();
        }

        public void writeCatalogComments(CsvWriter csvWriter) throws IOException {
          new WriteCatalogCommentsAction(csvWriter).execute();
        }

        public void writeCatalogProducts(CsvWriter csvWriter) throws IOException {
          new WriteCatalogProductsAction(csvWriter).execute();
        }

        public void writeCatalogCategories(CsvWriter csvWriter) throws IOException {
          new WriteCatalogCategoriesAction(csvWriter).execute();
        }

        public void writeComments(CsvWriter csvWriter) throws IOException {
          new WriteCommentsAction(csvWriter).execute();
        }

        @Override
        public void validateWorkingHours(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException {
          // The only handler that passes the session itself to its action.
          User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
          new ValidateUserWorkingHoursAction(user, session, csvWriter, attributes).execute();
        }

        @Override
        public void writeUsers(CsvWriter csvWriter) throws IOException {
          new WriteUsersAction(csvWriter).execute();
        }

        @Override
        public void writeInvoice(CsvWriter csvWriter) throws IOException {
          new WriteInventoriesAction(csvWriter).execute();
        }

        @Override
        public void writeDeviceData(CsvWriter csvWriter) throws IOException {
          // Uses the raw device UUID from this request rather than the workstation found in the
          // register.
          new WriteDeviceDataAction(csvWriter, AndroidServiceImpl.this.getDeviceUUID()).execute();
        }

        @Override
        public void writeVersion(CsvWriter csvWriter) throws IOException {
          new WriteVersionAction(csvWriter).execute();
        }

        @Override
        public void ping() throws IOException {
          // Writes nothing to the response; it broadcasts the text Pong as a new-message event.
          BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.NEW_MESSAGE, "Pong");
        }

        @Override
        public void writeOrganizationUnits(CsvWriter csvWriter) throws IOException {
          new WriteOrganizationsAction(csvWriter).execute();
        }


      };

      // handleRequest chooses which handler method to call; the string it returns becomes the
      // response body.
      String content = handleRequest(requestHandler);

      if (debugLogging) {
        Date now = new Date();
        long responseMs = now.getTime() - startTime.getTime();
        // A request taking 1200 ms logs the warning and then the timing line; exactly 1000 ms logs
        // only the timing line.
        if (responseMs > 1000) {
          LOG.warn("SLOW RESPONSE!");
        }
        // The full response body is logged, so large exports make large log lines.
        LOG.info("Processing took: " + responseMs + "ms. Response: " + content);
      }

      return new StreamSource(new StringReader(content));
    } catch (OptimizerException ex) {
      // Answered with a fixed CSV error element of type OPTIMIZER, without going through
      // handleException.
      return new StreamSource(new StringReader("<csv error=\"Optimizer error\" errorType=\"OPTIMIZER\"></csv>"));
    } catch (Exception ex) {
      // Every other exception is turned into response text by handleException, given the path and
      // the debug flag.
      String content = handleException(pathInfo, debugLogging, ex);
      return new StreamSource(new StringReader(content));
    } finally {
      // Unbinding from globals comes first; the isOpen check then keeps the session from being
      // closed a second time.
      globals.closeSession();
      if (session != null && session.isOpen()) {
        session.close();
      }
    }
  }

  /**
   * Stores the client-reported app version on the current workstation only when it differs. It is
   * skipped for an empty version, no workstation, development mode, or a database on the service
   * server.
   */
  private void updateWorkstationAppVersion(String clientAppVersion) {
    Workstation workstation = Workstation.currentWorkstation();
    if (StringUtils.isEmptyOrNull(clientAppVersion) || workstation == null || Application.isDevelopmentMode()
            || Application.isDatabaseOnMgServiceServer()) {
      return;
    }
    // A null stored version is compared as empty: stored null and client 3.2 leads to an update,
    // while stored 3.2 and client 3.2 returns early.
    String currentAppVersion = StringUtils.emptyIfNull(workstation.getApplicationVersion());
    if (currentAppVersion.equals(clientAppVersion)) {
      return;
    }
    Session session = workstation.getSession();
    // The transaction runs on the workstation's own session, which is closed in finally whatever
    // the outcome.
    Transaction tx = session.beginTransaction();
    try {
      // reload the workstation in this session before updating it
      Workstation persistentWorkstation = HibernateUtils.loadInSession(session, workstation);
      persistentWorkstation.setApplicationVersion(clientAppVersion);
      tx.commit();
    } catch (Exception e) {
      // A failed update is rolled back and not rethrown, so the request carries on.
      tx.rollback();
    } finally {
      session.close();
    }
  }

  @Override
  protected String getInvalidRequestIdErrorMessage() {
    // Both messages come from i18n, with the English text as the default.
    return I18n.i18n("AndroidService.AlreadyProcessedRequest", "Request with this id has already been processed.");
  }

  @Override
  protected String getInvalidServiceInstanceErrorMessage() {
    return I18n.i18n("AndroidService.InvalidInstanceId", "Invalid service instance id in request. Please refresh from server.");
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }

  @Override
  protected AndroidDevicesRegister getDevicesRegister() {
    // The base class gets the same singleton register that invoke uses to find the workstation.
    return AndroidDevicesRegisterImpl.getInstance();
  }

  /**
   * Looks the user up by ID in the given session, stores it on Globals.getInstance() and returns
   * the same object for the caller to pass on; the primitive long IDs of the handlers are
   * autoboxed into this Long.
   */
  public static User getAndSetUserToGlobals(final Long userId, Session session) {
    User user = UserDAO.getInstance(session).findById(userId, false);
    Globals.getInstance().setUser(user);
    return user;
  }
}
