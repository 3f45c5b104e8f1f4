/*
 * Dispatches each operation the Android client requests to a single action object, built from the
 * request's payload, attributes and ids and run at once through execute(). The constructor
 * captures the Hibernate session, device UUID, raw payload, debug flag and client version for one
 * request, and each method passes on only what its action needs. Many methods first resolve the
 * user by id through AndroidServiceImpl.getAndSetUserToGlobals with the held session, which also
 * places that user into global state, so that call has to come before the action. Read-style
 * operations stream their results into a supplied CsvWriter. Issuing an invoice, transferring an
 * order and saving an order first pass through optimizeRequestProcessing, which can abort the
 * request before anything else happens.
 */
package si.quasara.android;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.android.actions.AddMessageAction;
import si.quasara.android.actions.AlterOrderCommentAction;
import si.quasara.android.actions.AlterPaymentsAction;
import si.quasara.android.actions.AlterSalesCodeAction;
import si.quasara.android.actions.AuthenticateAction;
import si.quasara.android.actions.ChangeServicePointAction;
import si.quasara.android.actions.CreateInventoryRevisionAction;
import si.quasara.android.actions.GetInventoryAmount;
import si.quasara.android.actions.GetLastInvoiceAction;
import si.quasara.android.actions.GetLatestInvoicesAction;
import si.quasara.android.actions.IncreaseInvoicePrintCounterAction;
import si.quasara.android.actions.IssueDispatchDocumentAction;
import si.quasara.android.actions.IssueInvoiceAction;
import si.quasara.android.actions.IssueRepresentationAction;
import si.quasara.android.actions.MergeOrdersAction;
import si.quasara.android.actions.PrintDispatchDocumentAction;
import si.quasara.android.actions.PrintDocumentAction;
import si.quasara.android.actions.PrintInvoiceAction;
import si.quasara.android.actions.PrintSalesOrderAction;
import si.quasara.android.actions.PrintTestPageAction;
import si.quasara.android.actions.ProceedWithNextCourseAction;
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
import si.quasara.android.actions.bon21.BonCancelPaymentAction;
import si.quasara.android.actions.bon21.BonCheckBalanceAction;
import si.quasara.android.actions.bon21.BonDepositDocumentAction;
import si.quasara.android.actions.bon21.BonValidateDocumentAction;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.android.actions.paymentplugin.PaymentTransactionCancelAction;
import si.quasara.android.actions.paymentplugin.PaymentTransactionStatusAction;
import si.quasara.android.actions.paymentplugin.PrintSlipAction;
import si.quasara.android.actions.paymentplugin.RetrieveReceiptForTipAction;
import si.quasara.android.actions.paymentplugin.StartDelayedTransactionAction;
import si.quasara.android.actions.roomtransfer.IssueRoomCharge;
import si.quasara.android.actions.roomtransfer.WriteRoomDataAction;
import si.quasara.android.pos.service.AndroidPosVersion;
import si.quasara.android.pos.service.RequestHandler;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.MicroPosProtectionData;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;

public class MyAndroidRequestHandler implements RequestHandler {

    /**
     * Client version reported for this request; only writeOrders passes it on, to
     * WriteOrdersAction.
     */
    private final AndroidPosVersion clientVersion;
    /**
     * Hibernate session used to look up users by id, and handed whole only to the working-hours
     * validation.
     */
    private Session session;
    private String deviceUUID;
    /**
     * Raw request body, passed unparsed to the actions that read it; parsing is left to each
     * action.
     */
    private String payload;
    /**
     * When true, saveOrder logs the full payload, and writeOrders forwards the flag to its action.
     */
    private boolean debugLogging;

    protected static final Logger LOG = Logger
            .getLogger(MyAndroidRequestHandler.class);

    public MyAndroidRequestHandler(Session session, String deviceUUID, String payload, boolean debugLogging, AndroidPosVersion clientVersion) {
        this.session = session;
        this.deviceUUID = deviceUUID;
        this.payload = payload;
        this.debugLogging = debugLogging;
        this.clientVersion = clientVersion;
    }
    
    /**
     * The returned user is discarded here; the lookup runs only for its side effect of setting the
     * user into globals before the action reads them.
     */
    public void alterPayments(Map<String, String> attributes, Long invoiceId, long userId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new AlterPaymentsAction(payload, attributes, invoiceId).execute();
    }

    public void increaseInvoicePrintCounter(Map<String, String> attributes, Long invoiceId, long userId) throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new IncreaseInvoicePrintCounterAction(attributes, invoiceId, user).execute();
    }

    /**
     * Runs without resolving a user, so the action sees whatever user globals already hold.
     */
    public void addMessage() throws IOException {
        new AddMessageAction(payload).execute();
    }

    public void mergeOrders(Map<String, String> attributes) throws IOException {
        new MergeOrdersAction(payload, attributes).execute();    
    }

    public void splitOrder(Map<String, String> attributes) throws IOException {
        new SplitOrderAction(payload, attributes).execute();
    }

    public void issueRepresentation(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId)
            throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new IssueRepresentationAction(csvWriter, attributes, orderId, user).execute();
    }
    

    /**
     * Always throws a UserException asking for the phone app to be upgraded; findGuests runs
     * WriteRoomDataAction with the same arguments instead.
     */
    public void writeRoomData(CsvWriter csvWriter, String roomNumber) throws IOException {
        throw new UserException("Operacija ni možna. Prosimo nadgradite aplikacijo na telefonu.");

    }

    /**
     * Always rejected in the same way; issueRoomChargeDocument performs the room charge, and it
     * also passes the payload.
     */
    public void issueRoomCharge(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId)
            throws IOException {
        throw new UserException("Operacija ni možna. Prosimo nadgradite aplikacijo na telefonu.");
    }

    /**
     * No user is resolved; the room number goes straight to the action, which writes its results
     * to the CSV writer.
     */
    public void findGuests(CsvWriter csvWriter, String roomNumber) throws IOException {
        new WriteRoomDataAction(csvWriter, roomNumber).execute();
    }

    /**
     * Resolves the user first, then hands the payload, attributes, order id and user to the
     * room-charge action.
     */
    public void issueRoomChargeDocument(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId)
            throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new IssueRoomCharge(csvWriter, payload, attributes, orderId, user).execute();
    }

    public void issueDispatchDocument(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId)
            throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new IssueDispatchDocumentAction(csvWriter, attributes, orderId, user).execute();
    }

    public void printSalesOrder(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId)
            throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new PrintSalesOrderAction(csvWriter, attributes, orderId, user).execute();
    }
    
    /**
     * The optimization check runs before the user lookup, so a rejected request neither touches
     * the session nor changes the globals.
     */
    public void issueInvoice(CsvWriter csvWriter, Map<String, String> attributes, Long sourceOrderId, long userId)
            throws IOException {
        optimizeRequestProcessing();
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new IssueInvoiceAction(csvWriter, payload, attributes, sourceOrderId, user).execute();
    }

    /**
     * The invoice id is a boxed Long and is passed on as given, with no check for null.
     */
    public void printInvoice(CsvWriter csvWriter, long userId, Long invoiceId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new PrintInvoiceAction(csvWriter, invoiceId).execute();
    }

    /**
     * The raw id string is wrapped in an InternalTransactionId, and no user is resolved before the
     * status action runs.
     */
    public void getPaymentPluginTransactionStatus(CsvWriter csvWriter, Map<String, String> attributes, String internalPaymentId) {
        new PaymentTransactionStatusAction(new InternalTransactionId(internalPaymentId), attributes).execute();
    }

    /**
     * Unlike the status query, a cancellation sets the user into globals before the action runs.
     */
    public void cancelPaymentPluginTransaction(CsvWriter csvWriter, Map<String, String> attributes, long userId, String internalPaymentId)
            throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new PaymentTransactionCancelAction(new InternalTransactionId(internalPaymentId), attributes).execute();
    }
    
    public void changeServicePoint(Map<String, String> attributes, Long sourceOrderId, long userId)
            throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new ChangeServicePointAction(payload, attributes, sourceOrderId).execute();
    }
    
    /**
     * Same ordering as issueInvoice: the optimization check first, then the user lookup, then the
     * action that reads the payload.
     */
    public void transferOrder(Map<String, String> attributes, Long sourceOrderId, long userId) throws IOException {
        optimizeRequestProcessing();

        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new TransferOrderAction(payload, attributes, sourceOrderId).execute();    
    }

    public void alterOrderComment(Long orderId, long userId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new AlterOrderCommentAction(payload, orderId).execute();    
    }

    public void alterSalesCode(Long orderId, long userId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new AlterSalesCodeAction(payload, orderId).execute();    
    }

    public void getLatestInvoices(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new GetLatestInvoicesAction(csvWriter, attributes, user).execute();
    }

    public void getLastInvoice(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new GetLastInvoiceAction(csvWriter, attributes, user).execute();
    }

    /**
     * Identity fields go straight to the balance check without resolving any user.
     */
    public void bonPluginCheckBalance(Map<String, String> attributes, String emso, String name, String surname)
            throws IOException {
        new BonCheckBalanceAction(attributes, emso, name, surname).execute();
    }

    public void bonPluginDepositDocument(Map<String, String> attributes, long userId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new BonDepositDocumentAction(payload, attributes).execute();
    }
    
    /**
     * No user is resolved; the payload alone is validated.
     */
    public void bonValidateDocument(Map<String, String> attributes) throws IOException {
        new BonValidateDocumentAction(payload, attributes).execute();    
    }

    /**
     * Takes the invoice id as a primitive long, so unlike the boxed ids elsewhere it can never be
     * null.
     */
    public void bonPluginCancelPayment(Map<String, String> attributes, long userId, long invoiceId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);

        new BonCancelPaymentAction(attributes, invoiceId).execute();    
    }

    /**
     * No user is resolved; the action is built from the transaction id, the CSV writer and the
     * attributes.
     */
    public void retrieveReceiptForTip(CsvWriter csvWriter, Map<String, String> attributes, String transactionId)
            throws IOException {
        new RetrieveReceiptForTipAction(transactionId, csvWriter, attributes).execute();
    }

    public void printDocument(CsvWriter csvWriter, Map<String, String> attributes, Long documentId, long userId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new PrintDocumentAction(csvWriter, documentId).execute();
    }

    public void printDispatchDocument(CsvWriter csvWriter, Map<String, String> attributes, Long documentId, long userId) throws IOException {
        AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new PrintDispatchDocumentAction(csvWriter, documentId).execute();
    }


    /**
     * PaymentPluginType.valueOf needs an exact, case-sensitive constant name; any other string
     * throws IllegalArgumentException, and null throws NullPointerException, before the action is
     * built.
     */
    public void startDelayedTransaction(Map<String, String> attributes, String paymentPluginType, String internalTransactionId) throws IOException {
        new StartDelayedTransactionAction(attributes, PaymentPluginType.valueOf(paymentPluginType), new InternalTransactionId(internalTransactionId)).execute();
    }
    
    public void printSlip(CsvWriter csvWriter, Map<String, String> attributes, String internalTransactionId) throws IOException {
        new PrintSlipAction(new InternalTransactionId(internalTransactionId), attributes).execute();
    }

    /**
     * Only the CSV writer reaches the action; the attributes are not passed on.
     */
    public void printTestPage(CsvWriter csvWriter, Map<String, String> attributes) throws IOException {
        new PrintTestPageAction(csvWriter).execute();
    }

    /**
     * Sets the user into globals, then passes only the order id to the action.
     */
    public void proceedWithNextCourse(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId)
    		throws IOException {
    	AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new ProceedWithNextCourseAction(orderId).execute();
    }

    /**
     * No user is resolved; only the attributes and the product id reach the action.
     */
    public void getInventoryAmount(Map<String, String> attributes, long catalogProductId) throws IOException {
        new GetInventoryAmount(attributes, catalogProductId).execute();
    }

    /**
     * The payload is logged at INFO level before the optimization check, so with debug logging on
     * even a rejected save leaves a log line.
     */
    public void saveOrder(Map<String, String> attributes) throws IOException {
        if (debugLogging) {
            LOG.info("Saving order.... payload: " + payload);
        }
        optimizeRequestProcessing();
        // No user is resolved here; the action works from the payload and the attributes alone.
        new SaveOrderAction(payload, attributes).execute();
    }

    public void writeOrder(CsvWriter csvWriter, Map<String, String> attributes, Long orderId) throws IOException {
        new WriteOrderAction(csvWriter, orderId, attributes).execute();
    }

    /**
     * The user id goes straight to the action without the globals lookup; this is the only action
     * that also receives the debug flag and the client version.
     */
    public void writeOrders(CsvWriter csvWriter, Map<String, String> attributes, Long userId) throws IOException {
        new WriteOrdersAction(csvWriter, userId, attributes, debugLogging, clientVersion).execute();
    }

    /**
     * The payload carries the revision content and the inventory id selects its target; no user is
     * resolved.
     */
    public void createInventoryRevision(long inventoryId) throws IOException {
        new CreateInventoryRevisionAction(payload, inventoryId).execute();    
    }

    public void writeInventoryDepartments(CsvWriter csvWriter, long inventoryId) throws IOException {
        new WriteInventoryDepartmentsAction(csvWriter, inventoryId).execute();    
    }

    public void writeInventoryProducts(CsvWriter csvWriter, long inventoryId) throws IOException {
        new WriteInventoryProductsAction(csvWriter, inventoryId).execute();    
    }

    /**
     * Receives the payload, which the action uses to authenticate, and writes its reply to the CSV
     * writer.
     */
    public void authenticate(CsvWriter csvWriter, Map<String, String> attributes) throws IOException {
        new AuthenticateAction(csvWriter, payload, attributes).execute();
    }

    public void writeSettings(CsvWriter csvWriter) throws IOException {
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
    
    /**
     * The only action that is given the session itself, along with the resolved user.
     */
    public void validateWorkingHours(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException {
        User user = AndroidServiceImpl.getAndSetUserToGlobals(userId, session);
        new ValidateUserWorkingHoursAction(user, session, csvWriter, attributes).execute();
    }

    public void writeUsers(CsvWriter csvWriter) throws IOException {
        new WriteUsersAction(csvWriter).execute();    
    }

    /**
     * Delegates to WriteInventoriesAction.
     */
    public void writeInvoice(CsvWriter csvWriter) throws IOException {
        new WriteInventoriesAction(csvWriter).execute();    
    }

    /**
     * The only method that uses the device UUID captured at construction.
     */
    public void writeDeviceData(CsvWriter csvWriter) throws IOException {
        new WriteDeviceDataAction(csvWriter, deviceUUID).execute();    
    }

    public void writeVersion(CsvWriter csvWriter) throws IOException {
        new WriteVersionAction(csvWriter).execute();    
    }

    /**
     * Overload that passes a required version along to the version action.
     */
    public void writeVersion(CsvWriter csvWriter, Integer requiredVersion) throws IOException {
        new WriteVersionAction(csvWriter, requiredVersion).execute();    
    }

    /**
     * Writes nothing back to the client; it broadcasts a NEW_MESSAGE event carrying "Pong" through
     * the BroadcastingSystem singleton.
     */
    public void ping() throws IOException {
        BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.NEW_MESSAGE, "Pong");
    }

    public void writeOrganizationUnits(CsvWriter csvWriter) throws IOException {
        new WriteOrganizationsAction(csvWriter).execute();
    }

    // On protected MicroPos installations, occasionally rejects the request once the protection threshold is exceeded.
    private void optimizeRequestProcessing() {
        // The settings are read once here but fetched again inside the condition below; both reads
        // go through the same Globals singleton.
        GlobalSettings globalSettings = Globals.getInstance().getGlobalSettings2();
        // The check applies only when MicroPos branding and the FISCALISATION_AUT module are both
        // active; otherwise the method returns without doing anything.
        if (Branding.isMicroPos() && Globals.getInstance().getGlobalSettings2().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            Random r = new Random();
            // nextInt(40) returns 0 to 39 evenly, so the comparison matches on about one call in
            // forty; the protection data is read only on those sampled calls.
            if (r.nextInt(40) == 5) {
                MicroPosProtectionData microPosProtectionData = globalSettings.getMicroPosProtectionData();
                // When over the threshold it throws an OptimizerException wrapping an
                // OutOfMemoryError, which ends the calling request before the user lookup or the
                // action runs.
                if (microPosProtectionData.isOverThreshold())
                    throw new OptimizerException(new OutOfMemoryError());

            }
        }
    }
}
