/*
 * Static helpers for a server-side order client: they validate products and orders, turn an open
 * sales order into a receipt, a representation or a dispatch document, move orders between users,
 * and look up users, workstations, payment methods and parties. Most order operations load the
 * order through loadSalesOrder, so checkOrder's rules on status, processing and ownership apply
 * before anything changes. The document-issuing methods first abort if a VAT change is pending,
 * then change and save the order inside Hibernate transactions. Only after committing do they pass
 * the result to the room-transfer plugin for mirroring. createReceipt commits the transaction
 * already open on the session and returns with a fresh one open, while issueRepresentation and
 * createDispatchDocument begin and end their own.
 */
package si.quasara.integration;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public class ServerIntegration {
    private static final Logger LOG = Logger.getLogger(ServerIntegration.class);
    /**
     * No-op executor for callers that need nothing done after issuing; createReceipt calls its
     * executor without a null check, so pass this instead of null.
     */
    public static final AfterInvoiceIssuedExecutor DEFAULT_AFTER_INVOICE_ISSUED_EXECUTOR = new AfterInvoiceIssuedExecutor() {
        public void performAfterInvoiceIssued(Invoice invoice) {
        }
    };

    /**
     * Checks run in a fixed order: missing, deleted, inactive, then isActive(true). A failure of
     * the last check is reported as the product's category being removed from sale. Each failure
     * raises a UserException with a localized message, so only the first failing rule is reported.
     */
    public static void assertCanBeSold(CatalogProduct product) {
        if (product == null) {
            throw new UserException(I18n.i18n("OrderItemsList.CatalogProductDoesNotExist", "Selected catalog product does not exist. Please restart orderman unit."));
        }
        if (product.isDeleted()) {
            throw new UserException(I18n.i18n("OrderItemsList.CatalogProductDeleted", "Selected catalog product has been deleted."));
        }
        if (!product.isActive()) {
            throw new UserException(I18n.i18n("OrderItemsList.CatalogProductRemovedFromSale", "Selected catalog product has been removed from sale and cannot be selected."));
        }
        if (!product.isActive(true)) {
            throw new UserException(
                I18n.i18n("OrderItemsList.CatalogCategoryRemovedFromSale", "Selected catalog product is in a category that has been removed from sale."));
        }
    }

    /**
     * Yields zero when no price exists, but only for products hidden on the receipt, since visible
     * ones already throw in getCatalogProductPrice. A price whose gross value is null is passed
     * through as null.
     */
    public static Money getGrossPrice(CatalogProduct product) {
        CatalogProductPrice price = getCatalogProductPrice(product);
        return price == null ? new Money(BigDecimal.ZERO) : price.getGrossPrice();
    }

    public static Money getNetPrice(CatalogProduct product) {
        CatalogProductPrice price = getCatalogProductPrice(product);
        return price == null ? new Money(BigDecimal.ZERO) : price.getNetPrice();
    }

    /**
     * Resolves the active price with an empty RuleContext. A missing price or missing gross price
     * is an error only when the product is visible on the receipt; otherwise the caller receives
     * null or the incomplete price and must handle it.
     */
    public static CatalogProductPrice getCatalogProductPrice(CatalogProduct product) {
        CatalogProductPrice price = product.getActivePrice(new RuleContext());
        if (price == null || price.getGrossPrice() == null) {
            if (product.isVisibleOnReceipt()) {
                throw new UserException(I18n.i18n("OrderItemsList.CatalodProductHasNoPrice", "Selected catalog product has no price."));
            }
        }
        return price;
    }

    public static Invoice createReceipt(Session session, long orderId, User user, ErrorHandler errorHandler,
            AddPaymentSalesOrderDecorator paymentOrderDecorator, AfterInvoiceIssuedExecutor afterInvoiceIssuedExecutor) {
        // Runs before the order is loaded, so a pending VAT change aborts with nothing read or
        // modified.
        checkIfVatChangeIsRequired(errorHandler);
        SalesOrder salesOrder = loadSalesOrder(session, orderId);
        updateSalesAgent(user, salesOrder);
        // A null decorator falls back to the default one, so both before-issue and payment hooks
        // always run.
        if (paymentOrderDecorator == null) {
            paymentOrderDecorator = AddDefaultPaymentOrderDecorator.INSTANCE;
        }
        paymentOrderDecorator.performBeforeInvoiceIssued();
        boolean isFiscalisation = GlobalSettings.getInstance().isFiscalisationNeeded();
        if (isFiscalisation) {
            FiscalisationManager fiscalisationManager = FiscalisationManagerFactory.getInstance();
            // The user's party is validated as a fiscal sales agent before the invoice exists, so
            // a rejected agent aborts with nothing issued or saved.
            fiscalisationManager.validateSalesAgent(user.getParty());
        }
        InventoryUtils.disableInventoryTriggers(session);
        Invoice invoice = salesOrder.issueInvoiceAndDispatch();
        // The newly-created flag is true while the executor, the payment decorator and the save
        // see the invoice, and is cleared only after the save.
        invoice.setNewlyCreated(true);
        afterInvoiceIssuedExecutor.performAfterInvoiceIssued(invoice);
        paymentOrderDecorator.addPayment(salesOrder, invoice);
        // The order is prepared, closed and saved before the invoice, all in the caller's
        // transaction.
        salesOrder.prepare(session);
        salesOrder.close();
        salesOrder.save(session);
        invoice.save(session);
        invoice.setNewlyCreated(false);
        if (isFiscalisation) {
            FiscalisationManagerFactory.getInstance().performAfterOrderSaved(session, invoice);
        }
        // Commits the transaction the caller opened on the session, persisting order, invoice,
        // payment and post-save fiscal work together.
        session.getTransaction().commit();
        // start new transaction for fiscalisation
        if (isFiscalisation) {
            // Fiscal decoration runs in its own transaction after the sale is committed. Its
            // errors are forwarded to the caller's ErrorHandler through this adapter.
            session.beginTransaction();
            FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {
                public void handleError(String message, Throwable cause) {
                    errorHandler.handleError(message, cause);
                }
            });
            invoice.save(session, true);
            session.getTransaction().commit();
        }
        // Mirroring runs after every commit, so a failure here cannot roll back the issued
        // receipt.
        ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDocumentMirroring(invoice, session, false);
        // Opens a new transaction so the caller's session again holds an open one, as it did on
        // entry.
        session.beginTransaction();
        return invoice;
    }

    private static void updateSalesAgent(User user, SalesOrder salesOrder) {
        // A user whose isNull() is true leaves the order's agent and amend reason untouched.
        // Otherwise the amend reason is cleared to an empty string and the user's party becomes
        // the sales agent.
        if (!user.isNull()) {
            salesOrder.setAmendReason("");
            salesOrder.setSalesAgent(PartySummary.create(user.getParty(), null));
        }
    }

    public static SalesOrder loadSalesOrder(Session session, long orderId) {
        // session.get returns null for an unknown id; checkOrder turns that into a UserException,
        // so callers never receive null.
        SalesOrder salesOrder = (SalesOrder) session.get(SalesOrder.class, orderId);
        checkOrder(salesOrder);
        return salesOrder;
    }

    /**
     * Works on copies of the order lines. Each copy's net unit price becomes the product type's
     * unit value at the current time, or Money.ZERO when that value is null. The copies then
     * replace the originals; for example, a line whose unit value is null ends at zero.
     */
    private static void convertToPurchasePrices(SalesOrder salesOrder) {
        Date now = new Date();
        OrderLineCopyList orderLineCopies = salesOrder.getOrderLines().createCopies();
        for (OrderLine orderLine : orderLineCopies) {
            Money unitValue = orderLine.getProductType().getUnitValue(now);
            orderLine.setNetUnitPrice(ObjectUtils.coalesce(unitValue, Money.ZERO));
        }
        orderLineCopies.replaceOriginalsWithCopies(salesOrder.getOrderLines());
    }

    public static SalesOrder issueRepresentation(Session session, long orderId, User user, ErrorHandler errorHandler) {
        checkIfVatChangeIsRequired(errorHandler);
        SalesOrder salesOrder = loadSalesOrder(session, orderId);
        PartySummary purchaser = salesOrder.getPurchaser();
        // A missing purchaser or a customer not allowed representation is first reported through
        // the handler. An AbortActionException is then thrown so the caller knows the message was
        // already shown.
        if (purchaser == null) {
            AbortActionException exception = new AbortActionException();
            errorHandler.handleError(I18n.i18n("ServerIntegration.PurchaserNotSelected", "Purchaser not selected"), exception);
            throw exception;
        } else {
            Customer customer = purchaser.getParty().getCustomer();
            if (customer == null || !customer.isCanBeIssuedRepresentation()) {
                AbortActionException exception = new AbortActionException();
                errorHandler.handleError(
                    I18n.i18n("TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Message", "{0} is not allowed to receive representation!",
                        new Object[] { purchaser.getName() }), exception);
                throw exception;
            }
        }

        updateSalesAgent(user, salesOrder);
        
        // Unlike createReceipt, this method begins its own transaction and rolls it back on any
        // RuntimeException before rethrowing.
        Transaction tx = session.beginTransaction();
        
        try {
            if (GlobalSettings.getInstance().isUsePurchasePriceForRepresentation()) {
                convertToPurchasePrices(salesOrder);
            }
            // The order is dispatched, typed as REPRESENTATION and left open but marked processed;
            // the processed flag makes checkOrder reject any later action on it.
            salesOrder.prepare(session);
            salesOrder.dispatch();
            salesOrder.setSalesOrderType(SalesOrderType.REPRESENTATION);
            salesOrder.open();
            salesOrder.setProcessed(true);
            salesOrder.save(session);
            InventoryUtils.disableInventoryTriggers(session);
            tx.commit();
        } catch (RuntimeException e) {
            tx.rollback();
            throw e;
        }
        // Runs after the commit, so the representation stays saved even if mirroring fails.
        ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleInternalDocumentsMirroring(salesOrder, session, false);
        return salesOrder;
    }

    private static void checkIfVatChangeIsRequired(ErrorHandler errorHandler) {
        // The error goes to the handler before the AbortActionException is thrown, matching the
        // purchaser checks above.
        if (VatChangeManager.getInstance().isChangeRequired()) {
            AbortActionException exception = new AbortActionException();
            errorHandler.handleError(I18n.i18n("IssueReceiptForm.VatChangeNeeded"), exception);
            throw exception;
        }
    }

    public static DispatchDocument createDispatchDocument(Session session, long orderId, User user, ErrorHandler errorHandler) {
        checkIfVatChangeIsRequired(errorHandler);
        SalesOrder salesOrder = loadSalesOrder(session, orderId);
        updateSalesAgent(user, salesOrder);
        DispatchDocument dispatchDocument = null;
        // Owns its transaction. Inventory triggers are disabled and the dispatch document is
        // issued inside it; any RuntimeException rolls both back and is rethrown.
        Transaction tx = session.beginTransaction();
        try {
            InventoryUtils.disableInventoryTriggers(session);
            dispatchDocument = salesOrder.issueDispatchDocument(session);
            tx.commit();
        } catch (RuntimeException ex) {
            tx.rollback();
            throw ex;
        }
        // dispatchDocument is always assigned here, because a failed issue rethrows before
        // reaching this line.
        ExternalInvoicingPluginFactory.getRoomTransferPlugin().handleDocumentMirroring(dispatchDocument, session, false);
        return dispatchDocument;
    }
    
    /**
     * A null or empty target username resolves to a null target, the same state cancelTransfer
     * sets. The order is saved but not committed; the caller owns the transaction.
     */
    public static void transferOrder(String targetUsername, SalesOrder order, Session session) {
        order.setAmendReason("Transfer");
        order.setTransferTargetUser(getUserFromUsername(session, targetUsername));
        order.save(session);
    }
    
    public static void cancelTransfer(SalesOrder order, Session session) {
        order.setAmendReason("Cancel transfer");
        order.setTransferTargetUser(null);
        order.save(session);
    }
    
    /**
     * Clears the pending target and makes the current user's party the sales agent, recording
     * "Accept transfer" as the reason.
     */
    public static void acceptOrderTransfer(SalesOrder order, Session session) {
        order.setAmendReason("Accept transfer");
        order.setTransferTargetUser(null);
        order.setSalesAgent(PartySummary.create(User.currentUser().getParty(), null));
        order.save(session);
    }

    /**
     * Only changes the in-memory order; the caller must save it.
     */
    public static void setOrderComment(SalesOrder order, String comment) {
        order.setAmendReason("");
        order.setComment(comment);
    }

    /**
     * second is merged into first and first is reassigned to the current user; neither order is
     * saved here.
     */
    public static void mergeOrders(SalesOrder first, SalesOrder second) {
        first.combineWith(second);
        first.setSalesAgentToCurrentUser();
    }
    
    public static Invoice findLastIssuedInvoiceByCurrentUserInCurrentSalesInterval(Session session) {
        DateTimeInterval salesDateInterval = SalesIntervalManager.getCurrentSalesDateInterval(session);
        // With no current sales interval there is nothing to search, so null is returned without
        // querying.
        if (salesDateInterval == null) {
            return null;
        }
        // Picks invoices whose order's sales agent is the current user's party and whose timestamp
        // is strictly after the interval start. The newest is kept by descending order and a limit
        // of one row. uniqueResult returns null when none match.
        return (Invoice) session.createQuery(
                "SELECT i FROM Invoice i JOIN i.order o WHERE o.salesAgentParty = :party AND i.documentTimestamp > :startDate ORDER BY i.documentTimestamp DESC")
                .setParameter("party", User.currentUser().getParty()).setParameter("startDate", salesDateInterval.getFromDate()).setMaxResults(1)
                .uniqueResult();
    }

    public static List<PaymentMethod> getAvailablePaymentMethods(Session session) {
        List<PaymentMethod> paymentMethods = PaymentMethodDAO.getInstance(session).findAll();
        // Sorts by String.compareTo, which is case-sensitive, so "Zeta" sorts before "apple". The
        // DAO's list must be mutable for the sort and the removal below.
        Collections.sort(paymentMethods, new Comparator<PaymentMethod>() {
            @Override
            public int compare(PaymentMethod paymentMethod, PaymentMethod paymentMethod1) {
                return paymentMethod.getName().compareTo(paymentMethod1.getName());
            }
        });
        // Removal goes through the iterator to avoid a ConcurrentModificationException. Deleted
        // methods, methods not available in POS, and plugin codes whose plugin is enabled are
        // dropped.
        for (Iterator<PaymentMethod> it = paymentMethods.iterator(); it.hasNext();) {
            PaymentMethod method = it.next();
            String code = method.getCode();
            boolean isPaymentPluginEnabledPaymentMethod = PaymentPluginMethodCodeHelper.getInstance().isPluginCode(code)
                    && PaymentPluginsHelper.isPaymentCodePluginEnabled(code);
            if (method.isDeleted() || !method.isAvailableInPOS() || isPaymentPluginEnabledPaymentMethod) {
                it.remove();
            }
        }
        return paymentMethods;
    }

    /**
     * An order passes only if it exists, has status OPEN or INITIALIZING, is not processed, and
     * belongs to the current user unless that user holds EDIT_OTHER_USERS_ORDERS. The closed and
     * processed cases share one message.
     */
    public static void checkOrder(SalesOrder order) {
        if (order == null) {
            throw new UserException(si.quasara.common.i18n.I18n.i18n("Orderman.ChangedOrderDoesNotExist",
                    "Order, which you changed, does not exist in cashdesk. Data will not be changed."));
        }
        if (order.getStatus() != OrderStatus.OPEN && order.getStatus() != OrderStatus.INITIALIZING) {
            throw new UserException(
                    si.quasara.common.i18n.I18n.i18n("Orderman.SelectedOrderIsClosed", "Selected order is already closed in cashdesk. Action is cancelled."));
        }
        if (order.isProcessed()) {
            throw new UserException(
                    si.quasara.common.i18n.I18n.i18n("Orderman.SelectedOrderIsClosed", "Selected order is already closed in cashdesk. Action is cancelled."));
        }
        Party userParty = User.currentUser().getParty();
        if (!order.getSalesAgent().getParty().equals(userParty) && !User.currentUser().hasPrivilege(Privilege.EDIT_OTHER_USERS_ORDERS)) {
            throw new UserException(
                    si.quasara.common.i18n.I18n.i18n("Orderman.OrderDoesNotBelongToUser", "This order does not belong to current user. Action is cancelled."));
        }
    }

    /**
     * Builds a new Collator for the default locale on every comparison. PRIMARY strength ignores
     * case and accents, so "ana" and "Ána" compare equal.
     */
    public static class StringComparer implements Comparator<String> {
        public int compare(String s1, String s2) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(s1, s2);
        }
    }

    public static List<String> getAllUsersAllowedToUseMobileDevices(Session session) {
        List<User> usrList = UserDAO.getInstance(session).findAll();
        ArrayList<String> list = new ArrayList<String>();

        // se vračajo samo tisti userji, ki imajo privilegij SALE
        for (User user : usrList) {
            if (user.hasPrivilege(Privilege.SALE)) {
                list.add(user.getUsername());
            }
        }

        // Usernames are ordered with StringComparer, so case and accents do not affect the sort.
        Collections.sort(list, new StringComparer());
        return list;
    }

    public static List<String> getAllUsersWithoutCurrentUser(Session session, String username) {

        List<String> list = getAllUsersAllowedToUseMobileDevices(session);
        // remove(Object) drops only the first equal entry and leaves the list unchanged when the
        // username is absent.
        list.remove(username);

        return list;
    }

    // preveri, ali servicePoint z danim id-jem obstaja v bazi in ni izbrisan
    public static ServicePoint checkServicePoint(Session session, long tableID) {
        ServicePoint sp = (ServicePoint) session.get(ServicePoint.class, tableID);
        if (sp == null || sp.isDeleted()) {
            return null;
        }
        return sp;
    }

    // ko se naredi nov dokument (prazen), se mu dodelita tip in servicePoint (če je poslan)
    public static SalesOrder createSalesOrder(Session session, Long servicePointId) {
        SalesOrder order = new SalesOrder(SalesOrderType.SALE);
        // An unknown service point id is ignored silently. The returned order is opened but not
        // saved.
        if (servicePointId != null) {
            ServicePoint servicePoint = (ServicePoint) session.get(ServicePoint.class, servicePointId);
            if (servicePoint != null) {
                order.addServicePoint(servicePoint);
            }
        }
        order.open();
        return order;
    }
    
    public static OrderLine createNewOrderLine(Session session, Long catalogProductId, BigDecimal productQty) {
        CatalogProduct catalogProduct = (CatalogProduct) session.get(CatalogProduct.class, catalogProductId);
        if (catalogProduct == null) {
            // Unlike the other lookups this throws IllegalStateException, not UserException. The
            // active price, possibly null, goes straight into the new line.
            throw new IllegalStateException(I18n.i18n("ServerIntegration.CatalogProductDoesNotExist", "Selected catalog product does not exist. Action is cancelled."));
        }
        CatalogProductPrice activeCatalogProductPrice = catalogProduct.getActivePrice(new RuleContext());
        return new OrderLine(catalogProduct, productQty, activeCatalogProductPrice);
    }

    public static OrderLine createOrderLineCopy(Session session, long orderLineId, BigDecimal productQty) {
        OrderLine originalOrderLine = (OrderLine) session.get(OrderLine.class, orderLineId);
        OrderLine orderline = OrderLine.createFrom(originalOrderLine);
        // The copy's quantity is rebuilt from its existing quantity through newAmount with the
        // requested amount.
        orderline.setQuantity(orderline.getQuantity().newAmount(productQty));
        return orderline;
    }

    public static User getUserFromUsername(Session session, String userName) {
        // Empty or null names short-circuit to null without a database query.
        if (userName == null || userName.length() == 0) {
            return null;
        }
        return UserDAO.getInstance(session).findByUsername(userName);
    }

    public static Workstation getMobileWorkstation(Session session, String deviceID) {
        // Empty or null device ids return null without querying.
        if (deviceID == null || deviceID.length() == 0) {
            return null;
        }

        return WorkstationDAO.getInstance(session).findByMobileDeviceId(deviceID);

    }

    public static void checkCredentials(String username, String password, Session session) {
        // The password is hashed with User.encrypt and compared as bytes. Unknown users and wrong
        // passwords raise the same message, and only the username is logged.
        byte[] passwordSHA = User.encrypt(password);
        if (!checkPassword(passwordSHA, session, username)) {
            LOG.error("Wrong username or passwordSHA: username=" + username);
            throw new UserException(I18n.i18n("ServerIntegration.WrongPassword", "You have entered wrong password. Please enter password again."));
        }
    }

    private static boolean checkPassword(byte[] passwordSHA, Session session, String username) {
        // Whitespace-only names count as blank and fail without a lookup.
        if (username == null || username.trim().length() == 0) {
            return false;
        }

        User user = getUserFromUsername(session, username);
        return user != null && user.isPasswordSHAValid(passwordSHA);

    }

    public static List<PartyResult> findParties(String searchString, Session session) {
        // Case-insensitive substring match on name or VAT number. It excludes deleted parties and
        // persons whose personType is 'QUASARA', and orders results by name.
        String hql = "SELECT p.id, p.name, p.vatNumber \n" + "FROM Party p WHERE p.deleted = false AND p.id NOT IN (SELECT ps.id FROM Person ps WHERE ps.personType = 'QUASARA') "
                + "AND (" + "    lower(p.name) LIKE :searchString " + "    OR lower(p.vatNumber) LIKE :searchString" + ") ORDER BY p.name";
        // The input is wrapped in % wildcards, so any % or _ it contains also acts as a wildcard.
        // Rows are mapped by position: id, name, VAT number.
        List<Object[]> results = session.createQuery(hql).setParameter("searchString", "%" + searchString.toLowerCase() + "%").list();
        List<PartyResult> list = new ArrayList<PartyResult>();
        for (Object[] row : results) {
            list.add(new PartyResult((Long) row[0], (String)row[1], (String)row[2]));
        }
        return list;
    }

    /**
     * Lightweight search row. getParty reloads the full entity by id in the given session.
     */
    public static class PartyResult {
        private long id;
        private String name;
        private String vatNumber;

        public PartyResult(long id, String name, String vatNumber) {
            this.id = id;
            this.name = name;
            this.vatNumber = vatNumber;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getVatNumber() {
            return vatNumber;
        }

        public Party getParty(Session session) {
            return (Party) session.get(Party.class, getId());
        }
    }

    /**
     * Hook that createReceipt runs after the invoice is issued but before payment is added and
     * anything is saved.
     */
    public interface AfterInvoiceIssuedExecutor {
        void performAfterInvoiceIssued(Invoice invoice);
    }
}
