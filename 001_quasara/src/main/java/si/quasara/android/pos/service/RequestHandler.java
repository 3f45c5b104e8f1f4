/*
 * Every method returns void and declares IOException, so a result can go back only through the
 * CsvWriter or the attributes map, and methods given neither, such as ping or alterOrderComment,
 * have no argument to send data through. The interface holds no state of its own. Argument order
 * and boxing vary between methods, so each caller must follow the signature it calls.
 */
package si.quasara.android.pos.service;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;

/**
 * The requests an Android POS device can make. AndroidService calls the method whose name is the
 * request's action, with the writer for the response records, the response attributes and the
 * arguments that follow the action in the request path.
 */
public interface RequestHandler {

    /**
     * The invoice id is a boxed Long and may be null, while the user id is a primitive long and
     * always carries a value.
     */
    void alterPayments(Map<String, String> attributes, Long invoiceId, long userId) throws IOException;

    void increaseInvoicePrintCounter(Map<String, String> attributes, Long invoiceId, long userId) throws IOException;

    /**
     * Takes no arguments at all, not even the attributes map, so nothing from the request reaches
     * it through its parameters.
     */
    void addMessage() throws IOException;

    /**
     * Gets only the attributes map, with no writer and no id from the path.
     */
    void mergeOrders(Map<String, String> attributes) throws IOException;

    void splitOrder(Map<String, String> attributes) throws IOException;

    /**
     * Same shape as the issue, print and proceedWithNextCourse methods below: writer, attributes,
     * order id, then user id.
     */
    void issueRepresentation(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException;

    /**
     * The room number is text, so a value such as one with leading zeros passes through unchanged.
     */
    void writeRoomData(CsvWriter csvWriter, String roomNumber) throws IOException;

    void issueRoomCharge(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException;

    void findGuests(CsvWriter csvWriter, String roomNumber) throws IOException;

    void issueRoomChargeDocument(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException;

    void issueDispatchDocument(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException;

    void printSalesOrder(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException;

    void issueInvoice(CsvWriter csvWriter, Map<String, String> attributes, Long sourceOrderId, long userId) throws IOException;

    /**
     * Breaks the pattern above: the user id comes before the invoice id, and a call with the two
     * swapped still compiles through boxing and unboxing.
     */
    void printInvoice(CsvWriter csvWriter, long userId, Long invoiceId) throws IOException;

    void getPaymentPluginTransactionStatus(CsvWriter csvWriter, Map<String, String> attributes, String internalPaymentId) throws IOException;

    /**
     * Identifies the transaction by a String id rather than a number, with the user id placed
     * before it.
     */
    void cancelPaymentPluginTransaction(CsvWriter csvWriter, Map<String, String> attributes, long userId, String internalPaymentId) throws IOException;

    void changeServicePoint(Map<String, String> attributes, Long sourceOrderId, long userId) throws IOException;

    void transferOrder(Map<String, String> attributes, Long sourceOrderId, long userId) throws IOException;

    void alterOrderComment(Long orderId, long userId) throws IOException;

    void alterSalesCode(Long orderId, long userId) throws IOException;

    void getLatestInvoices(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException;

    void getLastInvoice(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException;

    /**
     * Gets the person's identifiers as separate Strings and no user id.
     */
    void bonPluginCheckBalance(Map<String, String> attributes, String emso, String name, String surname) throws IOException;

    void bonPluginDepositDocument(Map<String, String> attributes, long userId) throws IOException;

    void bonValidateDocument(Map<String, String> attributes) throws IOException;

    /**
     * Here the invoice id is a primitive long, unlike the Long in alterPayments and printInvoice,
     * so null cannot be passed.
     */
    void bonPluginCancelPayment(Map<String, String> attributes, long userId, long invoiceId) throws IOException;

    void retrieveReceiptForTip(CsvWriter csvWriter, Map<String, String> attributes, String transactionId) throws IOException;

    void printDocument(CsvWriter csvWriter, Map<String, String> attributes, Long documentId, long userId) throws IOException;

    void printDispatchDocument(CsvWriter csvWriter, Map<String, String> attributes, Long documentId, long userId) throws IOException;

    /**
     * The plug-in type is a String, not the PaymentPlugin enum, so any text reaches the
     * implementation.
     */
    void startDelayedTransaction(Map<String, String> attributes, String paymentPluginType, String internalTransactionId) throws IOException;

    void printSlip(CsvWriter csvWriter, Map<String, String> attributes, String internalTransactionId) throws IOException;

    void printTestPage(CsvWriter csvWriter, Map<String, String> attributes) throws IOException;

    void proceedWithNextCourse(CsvWriter csvWriter, Map<String, String> attributes, Long orderId, long userId) throws IOException;

    void getInventoryAmount(Map<String, String> attributes, long catalogProductId) throws IOException;

    void saveOrder(Map<String, String> attributes) throws IOException;

    void writeOrder(CsvWriter csvWriter, Map<String, String> attributes, Long orderId) throws IOException;

    /**
     * The user id is a boxed Long here, unlike the primitive long in most other methods, so it may
     * be null.
     */
    void writeOrders(CsvWriter csvWriter, Map<String, String> attributes, Long userId) throws IOException;

    /**
     * The inventory methods take a primitive inventory id; this one gets no writer.
     */
    void createInventoryRevision(long inventoryId) throws IOException;

    void writeInventoryDepartments(CsvWriter csvWriter, long inventoryId) throws IOException;

    void writeInventoryProducts(CsvWriter csvWriter, long inventoryId) throws IOException;

    void authenticate(CsvWriter csvWriter, Map<String, String> attributes) throws IOException;

    void writeSettings(CsvWriter csvWriter) throws IOException;

    void writeShortcuts(CsvWriter csvWriter) throws IOException;

    void writePaymentMethods(CsvWriter csvWriter) throws IOException;

    void writeCustomers(CsvWriter csvWriter) throws IOException;

    void writeServicePoints(CsvWriter csvWriter) throws IOException;

    void writeSalesCodes(CsvWriter csvWriter) throws IOException;

    void writeCourses(CsvWriter csvWriter) throws IOException;

    void writeCatalogComments(CsvWriter csvWriter) throws IOException;

    void writeCatalogProducts(CsvWriter csvWriter) throws IOException;

    void writeCatalogCategories(CsvWriter csvWriter) throws IOException;

    void writeComments(CsvWriter csvWriter) throws IOException;

    void validateWorkingHours(CsvWriter csvWriter, Map<String, String> attributes, long userId) throws IOException;

    void writeUsers(CsvWriter csvWriter) throws IOException;

    void writeInvoice(CsvWriter csvWriter) throws IOException;

    void writeDeviceData(CsvWriter csvWriter) throws IOException;

    void writeVersion(CsvWriter csvWriter) throws IOException;

    /**
     * Overloads writeVersion; because the required version is a boxed Integer, a call with a null
     * second argument still selects this form.
     */
    void writeVersion(CsvWriter csvWriter, Integer requiredVersion) throws IOException;

    void ping() throws IOException;

    void writeOrganizationUnits(CsvWriter csvWriter) throws IOException;
}
