package si.quasara.blagajna.common.util.removetestdata.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.BillOfMaterialLine;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class RemoveTestDataForm extends JPanel implements ActionComponent {
    private MgCheckBox renumberCheckbox;
    private JDateIntervalTimeHideableChooser dateIntervalField;
    private JPanel mainPanel;
    private JOk okButton;
    private MgCheckBox deleteSalesOrdersCheckbox;
    private MgCheckBox deletePurchaseOrdersCheckbox;
    private MgRadioButton everythingCheckBox;
    private MgRadioButton onlySelectedCheckBox;
    private MgCheckBox removeSoftDeletedUsersCheckBox;
    private MgCheckBox removeSoftDeletedProductsCheckBox;
    private MgCheckBox removeSoftDeletedCategoriesCheckBox;
    private MgCheckBox removeSoftDeletedPartiesCheckBox;
    private MgCheckBox removeSoftDeletedTaxTypesCheckBox;
    private MgCheckBox removeSoftDeletedWorkstationsCheckBox;
    private MgCheckBox removeSoftDeletedServicePointsAndServiceAreasCheckBox;
    private boolean isInterrupted;

    private interface QueryExecutor {
        void execute(Session session);
    }

    enum State {
        DELETING_SALES,
        DELETING_PURCHASES,
        DELETING_BILL_OF_MATERIALS,
        DELETING_PRODUCTS,
        DELETING_PARTIES
    }

    private static final Logger LOG = Logger.getLogger(RemoveTestDataForm.class);

    public RemoveTestDataForm() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("RemoveTestDataForm.Title", "Remove Test Data"));
        add(mainPanel);
        everythingCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setDateIntervalEnabled(onlySelectedCheckBox.isSelected());
            }
        });
        onlySelectedCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                setDateIntervalEnabled(onlySelectedCheckBox.isSelected());
            }
        });
        setDateIntervalEnabled(onlySelectedCheckBox.isSelected());
        onlySelectedCheckBox.setEnabled(User.currentUser().isHardcodedFirstLevel());
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String answer = MgOptionPane.showTextInputDialog(okButton,
                        I18n.i18n("RemoveTestDataForm.Confirmation", "This action may cause you data loss.\n" +
                                "To confirm deletion, please enter the name of the database (database name is {0})", AdvantikDatabaseUtils.getDatabaseName()),
                        I18n.i18n("RemoveTestDataForm.Confirmation.Title", "Confirm deletion"));
                if (answer == null) {
                    return;
                }
                if (answer.equals(AdvantikDatabaseUtils.getDatabaseName())) {
                    fireActionPerformed("Close");
                    doWork();
                } else {
                    MgOptionPane.showMessageDialog(okButton,
                            I18n.i18n("RemoveTestDataForm.IncorrectDatabaseName", "You have not entered the correct database name. Data will not be deleted."));
                }
            }
        });
    }

    private void setDateIntervalEnabled(boolean enabled) {
        dateIntervalField.setEnabled(enabled);
        deleteSalesOrdersCheckbox.setEnabled(enabled);
        deletePurchaseOrdersCheckbox.setEnabled(enabled);
    }

    private void doWork() {
        final DateTimeInterval dateInterval = dateIntervalField.getDateTimeInterval();
        final boolean deleteEverything = everythingCheckBox.isSelected();
        final boolean deleteSalesOrders = deleteSalesOrdersCheckbox.isSelected();
        final boolean deletePurchaseOrders = deletePurchaseOrdersCheckbox.isSelected();
        final boolean renumberRemainingOrders = renumberCheckbox.isSelected();
        final boolean deleteSoftDeletedUsers = removeSoftDeletedUsersCheckBox.isSelected();
        final boolean deleteSoftDeletedParties = removeSoftDeletedPartiesCheckBox.isSelected();
        final boolean deleteSoftDeletedProducts = removeSoftDeletedProductsCheckBox.isSelected();
        final boolean deleteSoftDeletedCategories = removeSoftDeletedCategoriesCheckBox.isSelected();
        final boolean deleteSoftDeletedTaxTypes = removeSoftDeletedTaxTypesCheckBox.isSelected();
        final boolean deleteSoftDeletedWorkstations = removeSoftDeletedWorkstationsCheckBox.isSelected();
        final boolean deleteSoftDeletedServicePointsAndServiceAreas = removeSoftDeletedServicePointsAndServiceAreasCheckBox.isSelected();
        if (!deleteEverything && dateInterval == null) {
            throw new UserException(I18n.i18n("Util.RemoveTestDataForm.DateIntervalIsNullException", "Please enter date range!"));
        }
        LongRunningTaskUtils.runTask(this, new InterruptibleLongRunningTask() {
            private volatile boolean stopWork;
            private State state;

            @Override
            public void interrupt(SwingWorker worker) {
                stopWork = true;
                isInterrupted = true;
            }

            @Override
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                if (deleteEverything) {
                    deleteAllOrders();
                } else {
                    deleteEventsWithoutOrders();
                    if (deleteSalesOrders) {
                        state = State.DELETING_SALES;
                        deleteOrders("SalesOrder", progressCallBack);
                    }
                    if (stopWork) {
                        return;
                    }
                    if (deletePurchaseOrders) {
                        state = State.DELETING_PURCHASES;
                        deleteOrders("PurchaseOrder", progressCallBack);
                    }
                    if (stopWork) {
                        return;
                    }
                }
                if (renumberRemainingOrders) {
                    renumberRemainingOrders(deleteSalesOrders, deletePurchaseOrders);
                }
                removeUsersFromQuickLoginButtons();
                removeManagersTaxNumber();
                removeSoftDeletedEntities(deleteSoftDeletedProducts,
                        deleteSoftDeletedCategories, deleteSoftDeletedUsers, deleteSoftDeletedParties,
                        deleteSoftDeletedTaxTypes, deleteSoftDeletedWorkstations, deleteSoftDeletedServicePointsAndServiceAreas,
                        progressCallBack);
            }

            private void deleteEventsWithoutOrders() {
                final Session session = HibernateUtils.createSession();
                try {
                    final Transaction tx = session.beginTransaction();
                    final Query q = session.createQuery("FROM OrderEvent WHERE order IS NULL");
                    for (Object o : q.list()) {
                        final OrderEvent event = (OrderEvent) o;
                        event.delete(session);
                    }
                    tx.commit();
                } catch (final Exception e) {
                    // Failures are ignored.
                } finally {
                    session.close();
                }
            }

            private void deleteAllOrders() {
                final Session session = HibernateUtils.createSession();
                try {
                    final Transaction tx = session.beginTransaction();
                    TestDataRemover.removeTestData(session);
                    tx.commit();
                } finally {
                    session.close();
                }
            }

            private void deleteOrders(final String className, final ProgressCallBack progressCallBack) {
                long count;
                int done = 0;
                Session session = HibernateUtils.createSession();
                try {
                    Query q = session.createQuery("SELECT COUNT(*) FROM " + className + " "
                            + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateIntervalField.getDateTimeInterval(), "createdTimestamp"));
                    DateTimeInterval.Hql.setQueryParameters(q, dateIntervalField.getDateTimeInterval());
                    count = (Long) q.iterate().next();
                    progressCallBack.updateProgress(0);
                    final Transaction tx = session.beginTransaction();
                    if ("SalesOrder".equals(className)) {
                        q = session.createQuery("SELECT ir FROM InventoryRevision ir WHERE EXISTS (SELECT 1 FROM SalesOrder o WHERE o.inventoryRevision = ir "
                                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateIntervalField.getDateTimeInterval(), "o.createdTimestamp")
                                + ")");
                        DateTimeInterval.Hql.setQueryParameters(q, dateIntervalField.getDateTimeInterval());
                        for (InventoryRevision ir : (List<InventoryRevision>) q.list()) {
                            ir.delete(session);
                        }
                    }
                    tx.commit();
                } finally {
                    session.close();
                }
                final List<Long> skipped = new ArrayList<>();
                boolean hasOrders;
                int deleted = 0;
                do {
                    session = HibernateUtils.createSession();
                    try {
                        final Transaction tx = session.beginTransaction();
                        session.createSQLQuery("ALTER TABLE invoices DISABLE TRIGGER invoices_prevent_delete").executeUpdate();
                        String queryString = "FROM " + className + DateTimeInterval.Hql.createDateIntervalCondition("WHERE",
                                dateIntervalField.getDateTimeInterval(), "createdTimestamp");
                        if (! skipped.isEmpty()) {
                            queryString += " AND id NOT IN (:skipped)";
                        }
                        Query q = session.createQuery(queryString);
                        DateTimeInterval.Hql.setQueryParameters(q, dateIntervalField.getDateTimeInterval());
                        if (! skipped.isEmpty()) {
                            q.setParameterList("skipped", skipped);
                        }
                        q.setMaxResults(1000);
                        hasOrders = false;
                        for (Order order : (List<Order>) q.list()) {
                            LOG.info("Deleting order " + order.getNumber() + ", number of DispatchDocuments: " + order.getDispatchDocuments().size());
                            if (order.getDispatchDocuments().isEmpty() && ! order.hasSubOrders()) {
                                LOG.info("Order " + order.getNumber() + " deleted.");
                                order.delete(session, false);
                                deleted++;
                            } else {
                                skipped.add(order.getId());
                                LOG.info("Order " + order.getNumber() + " skipped.");
                            }
                            done++;
                            hasOrders = true;
                        }
                        if (stopWork) {
                            tx.rollback();
                            return;
                        }
                        session.flush();
                        session.createSQLQuery("ALTER TABLE invoices ENABLE TRIGGER invoices_prevent_delete").executeUpdate();
                        tx.commit();
                        if (done % 100 == 0) {
                            LOG.info(deleted + " orders deleted by " + User.currentUser().getUsername());
                        }
                    } finally {
                        session.close();
                    }
                    progressCallBack.updateProgress((int) (done * 100.0 / count));
                } while (hasOrders);
            }

            private void renumberRemainingOrders(boolean salesOrders, boolean purchaseOrders) {
                final Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    final Date today = new Date();
                    // Only the numberings renumbered below are reset, unless everything was deleted.
                    final List<DocumentNumbering> renumbered = new ArrayList<DocumentNumbering>();
                    if (salesOrders) {
                        renumbered.addAll(Arrays.asList(DocumentNumbering.SALES_ORDER_NUMBERING, DocumentNumbering.DISPATCH_DOCUMENT_NUMBERING,
                                DocumentNumbering.INVOICE_NUMBERING, DocumentNumbering.QUOTATION_NUMBERING));
                    }
                    if (purchaseOrders) {
                        renumbered.addAll(Arrays.asList(DocumentNumbering.PURCHASE_ORDER_NUMBERING, DocumentNumbering.RECEIPT_DOCUMENT_NUMBERING));
                    }
                    try {
                        for (DocumentNumbering numbering : deleteEverything ? Arrays.asList(DocumentNumbering.values()) : renumbered) {
                            resetNumbering(numbering.getSequenceName(today), session);
                        }
                    } catch (InterruptedException e) {
                        tx.rollback();
                        return;
                    }
                    tx.commit();
                    tx = session.beginTransaction();
                    // The reset sequences are this year's, so this year's orders older than the
                    // deleted interval are renumbered too.
                    final DateTimeInterval afterDeleted = new DateTimeInterval(
                            dateInterval == null ? null : DateUtils.min(dateInterval.getToDate(), DateUtils.truncToYear(today)), null);
                    for (Order order : OrderDAO.getInstance(session).find(afterDeleted)) {
                        if (salesOrders) {
                            if (order instanceof SalesOrder) {
                                SalesOrder salesOrder = (SalesOrder) order;
                                salesOrder.setNumber(DocumentNumbering.SALES_ORDER_NUMBERING.getNextNumber(session, salesOrder.getCreatedTimestamp()));
                                for (OrderEvent event : salesOrder.getEvents()) {
                                    if (event instanceof DispatchEvent) {
                                        final DispatchEvent dispatchEvent = (DispatchEvent) event;
                                        final DispatchDocument dispatchDocument = dispatchEvent.getDispatchDocument();
                                        if (dispatchDocument != null) {
                                            dispatchDocument.setNumber(DocumentNumbering.DISPATCH_DOCUMENT_NUMBERING.getNextNumber(session, dispatchDocument.getDocumentTimestamp()));
                                        }
                                    }
                                }
                                for (Invoice invoice : salesOrder.getInvoices()) {
                                    invoice.setNumber(DocumentNumbering.INVOICE_NUMBERING.getNextNumber(session, invoice.getDocumentTimestamp()));
                                }
                                for (Quotation quotation : salesOrder.getQuotations()) {
                                    quotation.setNumber(DocumentNumbering.QUOTATION_NUMBERING.getNextNumber(session, quotation.getDocumentTimestamp()));
                                }
                            }
                        }
                        if (purchaseOrders) {
                            if (order instanceof PurchaseOrder) {
                                PurchaseOrder purchaseOrder = (PurchaseOrder) order;
                                purchaseOrder.setNumber(DocumentNumbering.PURCHASE_ORDER_NUMBERING.getNextNumber(session, purchaseOrder.getCreatedTimestamp()));
                                for (OrderEvent event : purchaseOrder.getEvents()) {
                                    if (event instanceof ReceiptEvent) {
                                        final ReceiptEvent receiptEvent = (ReceiptEvent) event;
                                        final ReceiptDocument receiptDocument = receiptEvent.getReceiptDocument();
                                        if (receiptDocument != null) {
                                            receiptDocument.setNumber(DocumentNumbering.RECEIPT_DOCUMENT_NUMBERING.getNextNumber(session, receiptDocument.getDocumentTimestamp()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (stopWork) {
                        tx.rollback();
                        return;
                    }
                    tx.commit();
                } finally {
                    session.close();
                }
            }

            private void resetNumbering(String sequenceName, Session session) throws InterruptedException {
                // Erasing empties the whole numbering table, so only a run that deleted everything erases.
                if (deleteEverything) {
                    NumberGenerator.getInstance(sequenceName).eraseAllNumberingData(session.connection());
                } else {
                    NumberGenerator.getInstance(sequenceName).reset(session.connection(), 1);
                }
            }

            private void removeSoftDeletedEntities(boolean deleteSoftDeletedProducts, boolean deleteSoftDeletedCategories,
                                                   boolean deleteSoftDeletedUsers, boolean deleteSoftDeletedParties,
                                                   boolean deleteSoftDeletedTaxTypes, boolean deleteSoftDeletedWorkstations,
                                                   boolean deleteSoftDeletedServicePointsAndServiceAreas, ProgressCallBack progressCallBack) {
                if (deleteSoftDeletedProducts || deleteSoftDeletedCategories) {
                    removeSoftDeletedCatalogShortcuts();
                }
                if (deleteSoftDeletedProducts) {
                    state = State.DELETING_BILL_OF_MATERIALS;
                    removeBillOfMaterialsForSoftDeletedProducts(progressCallBack);
                    state = null;
                    removeSoftDeletedCatalogProducts();
                    state = State.DELETING_PRODUCTS;
                    removeSoftDeletedProducts(progressCallBack);
                }
                if (deleteSoftDeletedCategories) {
                    removeSoftDeletedCategories();
                }
                if (deleteSoftDeletedUsers) {
                    state = null;
                    removeSoftDeletedUsers();
                }
                if (deleteSoftDeletedParties) {
                    state = State.DELETING_PARTIES;
                    removeSoftDeletedParties();
                }
                if (deleteSoftDeletedTaxTypes) {
                    state = null;
                    removeSoftDeletedTaxTypes();
                }
                if (deleteSoftDeletedWorkstations) {
                    state = null;
                    removeSoftDeletedWorkstations();
                }
                if (deleteSoftDeletedServicePointsAndServiceAreas) {
                    state = null;
                    removeSoftDeletedServicePointsAndServiceAreas();
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("Util.RemoveTestDataForm.DialogTitle", "Removing Test Data");
            }

            @Override
            public String getMajorText() {
                if (state == State.DELETING_SALES) {
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingSales", "Sales orders are being removed. This may take a while...");
                }
                if (state == State.DELETING_PURCHASES) {
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingPurchases", "Purchase orders are being removed. This may take a while...");
                }
                if (state == State.DELETING_BILL_OF_MATERIALS) {
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingBillOfMaterials", "Bill of materials are being removed. This may take a while...");
                }
                if (state == State.DELETING_PRODUCTS) {
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingSoftDeletedProducts", "Soft deleted products are being removed. This may take a while...");
                }
                if (state == State.DELETING_PARTIES) {
                    return I18n.i18n("Util.RemoveTestDataForm.RemovingSoftDeletedParties", "Soft deleted parties are being removed. This may take a while...");
                }
                return I18n.i18n("Util.RemoveTestDataForm.Removing", "Deleting. This may take a while...");
            }

            @Override
            public String getMinorText() {
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
            }
        });
    }

    private void removeManagersTaxNumber() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT p \n"
                        + "FROM User u\n"
                        + "JOIN u.party p \n"
                        + "WHERE username = 'direktor'");
                List<Party> parties = query.list();

                for (Party party : parties) {
                    party.setVatNumber(null);
                    party.save();
                }
            }
        });
    }

    private void removeUsersFromQuickLoginButtons() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                session.createQuery("UPDATE QuickLoginButton SET user = null").executeUpdate();
            }
        });
    }

    private void removeSoftDeletedUsers() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT p \n"
                        + "FROM User u\n"
                        + "JOIN u.party p \n"
                        + "WHERE u.deleted = true");
                List<Party> parties = query.list();

                for (Party party : parties) {
                    User user = party.getUserEvenIfDeleted();
                    party.hardRemoveRole(user);
                    user.delete(session);
                }
            }
        });
    }

    private void removeSoftDeletedParties() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT p \n"
                        + "FROM Party p \n"
                        + "WHERE p.deleted = true");
                List<Party> parties = query.list();

                for (Party party : parties) {
                    for (PartyRelationship partyRelationship : party.getRelationships()) {
                        partyRelationship.delete(session);
                    }
                    party.delete(session);
                }
            }
        });
    }

    private void removeSoftDeletedTaxTypes() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT t \n"
                        + "FROM TaxType t \n"
                        + "WHERE t.deleted = true");
                List<TaxType> taxTypes = query.list();

                for (TaxType taxType : taxTypes) {
                    taxType.delete(session);
                }
                TaxType taxType = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal("8"));
                if (taxType != null) {
                    taxType.delete(session);
                }
                taxType = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal("8.5"));
                if (taxType != null) {
                    taxType.delete(session);
                }
                taxType = TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal("20"));
                if (taxType != null) {
                    taxType.delete(session);
                }
            }
        });
    }

    private void removeSoftDeletedWorkstations() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT w \n"
                        + "FROM Workstation w \n"
                        + "WHERE w.deleted = true");
                List<Workstation> workstations = query.list();

                for (Workstation workstation : workstations) {
                    workstation.delete(session);
                }
            }
        });
    }

    private void removeSoftDeletedCatalogShortcuts() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT s \n"
                        + "FROM CatalogShortcut s \n"
                        + "JOIN s.catalogEntry  e \n"
                        + "WHERE e.deleted = true");
                List<CatalogShortcut> shortcuts = query.list();

                for (CatalogShortcut shortcut : shortcuts) {
                    shortcut.delete(session);
                }
            }
        });
    }

    private void removeBillOfMaterialsForSoftDeletedProducts(final ProgressCallBack progressCallBack) {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createSQLQuery(""
                        + "SELECT pt.id "
                        + "FROM bill_of_materials bom "
                        + "JOIN bill_of_material_components bomc ON bomc.bill_of_material_id = bom.id "
                        + "JOIN product_types pt ON bomc.product_type_id = pt.id "
                        + "WHERE pt.deleted = TRUE "
                        + "ORDER BY bom.id");
                List<Integer> productTypeIds = query.list();

                int done = 0;
                int count = productTypeIds.size();
                progressCallBack.updateProgress(0);
                for (int productTypeId : productTypeIds) {
                    if (isInterrupted) {
                        return;
                    }
                    ProductType productType = ProductTypeDAO.getInstance(session).findById((long) productTypeId, false);
                    if (productType != null) {
                        List<ProductType> packageTypes = ProductUtils.getPackageTypes(productType, session, false, true);
                        for (ProductType packageType : packageTypes) {
                            List<BillOfMaterialLine> billOfMaterialLines = packageType.getCurrentBillOfMaterialSnapshot().getComponents();
                            List<BillOfMaterialLine> newBillOfMaterialLines = new ArrayList<>();
                            for (BillOfMaterialLine billOfMaterialLine : billOfMaterialLines) {
                                if (!productType.equals(billOfMaterialLine.getProductType())) {
                                    newBillOfMaterialLines.add(billOfMaterialLine);
                                }
                            }
                            InventoryKeepingMethod inventoryKeepingMethod = newBillOfMaterialLines.size() > 0
                                    ? InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES : InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE;
                            BillOfMaterial newBillOfMaterial = new BillOfMaterial(packageType, new DateInterval(null, null), inventoryKeepingMethod);
                            newBillOfMaterial.addLines(newBillOfMaterialLines);
                            packageType.replaceCurrentBillOfMaterial(newBillOfMaterial);
                        }
                    }
                    done++;
                    progressCallBack.updateProgress((int) (done * 100.0 / count));
                }
                progressCallBack.updateProgress(null);
            }
        });
    }

    private void removeSoftDeletedCatalogProducts() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT p \n"
                        + "FROM CatalogProduct p \n"
                        + "WHERE deleted = true");
                List<CatalogProduct> products = query.list();

                for (CatalogProduct product : products) {
                    if (isInterrupted) {
                        return;
                    }
                    product.delete(session);
                }
            }
        });
    }

    private void removeSoftDeletedProducts(final ProgressCallBack progressCallBack) {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT p \n"
                        + "FROM ProductType p \n"
                        + "WHERE deleted = true");
                List<ProductType> productTypes = query.list();

                int done = 0;
                int count = productTypes.size();
                progressCallBack.updateProgress(0);
                for (ProductType productType : productTypes) {
                    if (isInterrupted) {
                        return;
                    }
                    for (CatalogProduct catalogProduct : productType.getNotDeletedCatalogProducts()) {
                        catalogProduct.setDeleted(true);
                    }
                    productType.delete(session);
                    done++;
                    progressCallBack.updateProgress((int) (done * 100.0 / count));
                }
                progressCallBack.updateProgress(null);
            }
        });
    }

    private void removeSoftDeletedCategories() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery(""
                        + "SELECT c FROM CatalogCategory c WHERE deleted = true");
                List<CatalogCategory> categories = query.list();

                for (CatalogCategory category : categories) {
                    if (isInterrupted) {
                        return;
                    }
                    deleteChildCategories(session, category);
                    deleteProducts(session, category);
                    category.delete(session);
                }
            }

            private void deleteChildCategories(Session session, CatalogCategory category) {
                for (CatalogCategory childCategory : category.getChildCategories()) {
                    deleteProducts(session, childCategory);
                    deleteShortcuts(session, childCategory);
                    deleteChildCategories(session, childCategory);
                }
            }

            private void deleteProducts(Session session, CatalogCategory category) {
                for (CatalogProduct product : category.getProducts(true, true)) {
                    deleteShortcuts(session, product);
                }
            }

            private void deleteShortcuts(Session session, CatalogEntry entry) {
                Query query = session.createQuery(""
                        + "SELECT s \n"
                        + "FROM CatalogShortcut s \n"
                        + "JOIN s.catalogEntry e \n"
                        + "WHERE e = :catalogEntry");
                query.setEntity("catalogEntry", entry);
                List<CatalogShortcut> shortcuts = query.list();

                for (CatalogShortcut shortcut : shortcuts) {
                    if (isInterrupted) {
                        return;
                    }
                    shortcut.delete(session);
                }
            }
        });
    }

    private void removeSoftDeletedServicePointsAndServiceAreas() {
        executeQuery(new QueryExecutor() {
            @Override
            public void execute(Session session) {
                Query query = session.createQuery("FROM ServicePoint WHERE deleted = true");
                List<ServicePoint> servicePoints = query.list();
                for (ServicePoint servicePoint : servicePoints) {
                    if (isInterrupted) {
                        return;
                    }
                    deleteServicePointRules(session, servicePoint);
                    servicePoint.delete(session);
                }

                query = session.createQuery("FROM ServiceArea WHERE deleted = true");
                List<ServiceArea> serviceAreas = query.list();
                for (ServiceArea serviceArea : serviceAreas) {
                    if (isInterrupted) {
                        return;
                    }
                    serviceArea.delete(session);
                }
            }

            private void deleteServicePointRules(Session session, ServicePoint servicePoint) {
                session.createSQLQuery("DELETE FROM service_point_rule_service_points WHERE service_point_id = " + servicePoint.getId()).executeUpdate();
            }
        });
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    private void executeQuery(QueryExecutor queryExecutor) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                queryExecutor.execute(session);
                tx.commit();
            } catch (ConstraintViolationException e) {
                throw new UserException(e.getSQLException());
            } finally {
                if (tx.isActive()){
                    tx.rollback();
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(15, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.setEnabled(true);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setEnabled(false);
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("Util.RemoveTestDataForm.DateIntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 5, false));
        dateIntervalField = new JDateIntervalTimeHideableChooser();
        dateIntervalField.setEnabled(false);
        mainPanel.add(dateIntervalField, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        renumberCheckbox = new MgCheckBox();
        renumberCheckbox.setSelected(true);
        renumberCheckbox.setText("Renumber remaining orders and reset numbers");
        renumberCheckbox.setZz_i18n("Util.RemoveTestDataForm.RenumberCheckbox");
        mainPanel.add(renumberCheckbox, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new JOk();
        mainPanel.add(okButton, new GridConstraints(14, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        deleteSalesOrdersCheckbox = new MgCheckBox();
        deleteSalesOrdersCheckbox.setEnabled(true);
        deleteSalesOrdersCheckbox.setText("Delete sales orders");
        deleteSalesOrdersCheckbox.setZz_i18n("Util.RemoveTestDataForm.DeleteSalesLabel");
        mainPanel.add(deleteSalesOrdersCheckbox, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deletePurchaseOrdersCheckbox = new MgCheckBox();
        deletePurchaseOrdersCheckbox.setEnabled(true);
        deletePurchaseOrdersCheckbox.setText("Delete purchase orders");
        deletePurchaseOrdersCheckbox.setZz_i18n("Util.RemoveTestDataForm");
        mainPanel.add(deletePurchaseOrdersCheckbox, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        everythingCheckBox = new MgRadioButton();
        everythingCheckBox.setSelected(true);
        everythingCheckBox.setText("Delete everything");
        everythingCheckBox.setZz_i18n("Util.RemoveTestDataForm.DeleteAllCheckbox");
        mainPanel.add(everythingCheckBox, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlySelectedCheckBox = new MgRadioButton();
        onlySelectedCheckBox.setEnabled(true);
        onlySelectedCheckBox.setSelected(false);
        onlySelectedCheckBox.setText("Delete only in selected date interval");
        onlySelectedCheckBox.setZz_i18n("Util.RemoveTestDataForm.DeleteInIntervalCheckbox");
        mainPanel.add(onlySelectedCheckBox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Izbrisana bo dav\u010dna \u0161tevilka uporabnika direktor.");
        mainPanel.add(mgLabel2, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedProductsCheckBox = new MgCheckBox();
        removeSoftDeletedProductsCheckBox.setSelected(true);
        removeSoftDeletedProductsCheckBox.setText("Remove soft deleted products");
        removeSoftDeletedProductsCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedProductsCheckBox");
        mainPanel.add(removeSoftDeletedProductsCheckBox, new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedCategoriesCheckBox = new MgCheckBox();
        removeSoftDeletedCategoriesCheckBox.setSelected(true);
        removeSoftDeletedCategoriesCheckBox.setText("Remove soft deleted categories");
        removeSoftDeletedCategoriesCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedCategoriesCheckBox");
        mainPanel.add(removeSoftDeletedCategoriesCheckBox, new GridConstraints(8, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedUsersCheckBox = new MgCheckBox();
        removeSoftDeletedUsersCheckBox.setSelected(true);
        removeSoftDeletedUsersCheckBox.setText("Remove soft deleted users");
        removeSoftDeletedUsersCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedUsersCheckBox");
        mainPanel.add(removeSoftDeletedUsersCheckBox, new GridConstraints(9, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedPartiesCheckBox = new MgCheckBox();
        removeSoftDeletedPartiesCheckBox.setSelected(true);
        removeSoftDeletedPartiesCheckBox.setText("Remove soft deleted parties");
        removeSoftDeletedPartiesCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedPartiesCheckBox");
        mainPanel.add(removeSoftDeletedPartiesCheckBox, new GridConstraints(10, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedTaxTypesCheckBox = new MgCheckBox();
        removeSoftDeletedTaxTypesCheckBox.setSelected(true);
        removeSoftDeletedTaxTypesCheckBox.setText("Remove soft deleted tax types");
        removeSoftDeletedTaxTypesCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedTaxTypesCheckBox");
        mainPanel.add(removeSoftDeletedTaxTypesCheckBox, new GridConstraints(11, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedWorkstationsCheckBox = new MgCheckBox();
        removeSoftDeletedWorkstationsCheckBox.setSelected(true);
        removeSoftDeletedWorkstationsCheckBox.setText("Remove soft deleted workstations");
        removeSoftDeletedWorkstationsCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedWorkstationsCheckBox");
        mainPanel.add(removeSoftDeletedWorkstationsCheckBox, new GridConstraints(12, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        removeSoftDeletedServicePointsAndServiceAreasCheckBox = new MgCheckBox();
        removeSoftDeletedServicePointsAndServiceAreasCheckBox.setSelected(true);
        removeSoftDeletedServicePointsAndServiceAreasCheckBox.setText("Remove soft deleted service points and service areas");
        removeSoftDeletedServicePointsAndServiceAreasCheckBox.setZz_i18n("Util.RemoveTestDataForm.RemoveSoftDeletedServicePointsAndServiceAreasCheckBox");
        mainPanel.add(removeSoftDeletedServicePointsAndServiceAreasCheckBox, new GridConstraints(13, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(onlySelectedCheckBox);
        buttonGroup.add(everythingCheckBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
