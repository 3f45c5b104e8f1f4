/*
 * Drives the stock documents' forms on the Swing event thread against a fresh program database.
 * The class setup logs in as admin and saves a second goods inventory named Second, and the
 * teardown drops the database. Every test shares the static session, and several save their own
 * data in a short transaction before they build a form. Where the code under test opens a modal
 * dialog, a repeating Swing Timer plays the user by clicking inside the showing window, and it is
 * stopped in a finally block.
 */
package si.quasara.blagajna.order.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.Timer;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.inventory.gui.DepartmentsForm;
import si.quasara.blagajna.inventory.gui.EnhancedSingleProductPhysicalInventoryForm;
import si.quasara.blagajna.inventory.gui.InventoryForm;
import si.quasara.blagajna.inventory.gui.PhysicalInventoryForm;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.gui.edit.PurchaseDocumentFilterForm;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderLineForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderLinesForm;
import si.quasara.blagajna.order.gui.touchscreen.SelectOrCreateProductDialog;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.product.gui.SupplierPriceListForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.AbortActionException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgQuantityField;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.integration.ServerIntegration;

/**
 * The stock documents' forms as the manager menu opens them: a write-off added under Issued
 * write-offs, a receipt document whose order is saved before the receipt is issued, an imported
 * receipt line's product chosen by hand, a stock count, a warehouse with its departments. The forms
 * need a display (as under Xvfb); where there is none, the tests do not run.
 */
public class StockDocumentFormsTest {

    /**
     * Assigned once in start on the event thread; every test and saveProduct use it, always from
     * inside onEventThread.
     */
    private static Session session;

    @BeforeClass
    public static void start() throws Exception {
        // The current time in the name gives each run its own database name.
        ProgramDatabase.startWithDisplay("t_stockforms_" + System.currentTimeMillis());
        ProgramDatabase.onEventThread(() -> {
            session = Globals.getInstance().getSession();
            // Login comes before the save, because the new inventory takes its organization unit
            // from Party.currentOrganizationUnit().
            ProgramDatabase.logInAdmin();
            Transaction tx = session.beginTransaction();
            // A second inventory means the program has two, which the write-off test relies on;
            // the warehouse test finds it again by the name Second.
            Inventory second = new Inventory();
            second.setName("Second");
            second.setInventoryType(InventoryType.GOODS);
            second.setOrganizationUnit(Party.currentOrganizationUnit());
            second.save(session);
            tx.commit();
        });
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void aWriteOffIsAddedWithTwoInventories() throws Exception {
        // Passes when handleAdd runs with both inventories present and throws nothing.
        ProgramDatabase.onEventThread(() -> new IssuedWriteOffsForm().handleAdd());
    }

    @Test
    public void anAddedWriteOffIsListedAsAWriteOff() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // Switches on the write-offs module in the shared global settings, so the order type
            // can be set to WRITE_OFF below.
            GlobalSettings.getInstance().getAdvantikModules().add(AdvantikModule.WRITE_OFFS);
            Transaction tx = session.beginTransaction();
            // The product is committed before the form is built, so the form's order line can be
            // created from its id.
            CatalogProduct cake = ProgramDatabase.createStockedProduct(session, "Cake",
                    TaxTypeDAO.getInstance(session).findAll().get(0), "2.00");
            tx.commit();

            // Issued write-offs > Add: a write-off of one cake, then OK; the list takes the form's summary as its row.
            DocumentSummaryForm form = new DocumentSummaryForm();
            // Null data opens the form for a new document.
            form.setDataAndUpdateForm(null, false);
            // find walks the component tree and returns the first component that matches the
            // predicate.
            SalesOrderForm orderForm = (SalesOrderForm) find(form, SalesOrderForm.class::isInstance);
            ((MgComboBox) find(orderForm, c -> c instanceof MgComboBox && ((MgComboBox) c).getSelectedItem() == NewSalesOrderType.SALE))
                    .setSelectedItem(NewSalesOrderType.WRITE_OFF);
            ((SalesOrderLinesForm) find(orderForm, SalesOrderLinesForm.class::isInstance))
                    .rowAdded(ServerIntegration.createNewOrderLine(orderForm.getSession(), cake.getId(), BigDecimal.ONE));
            // The summary built from the form must carry the write-off type chosen in the combo
            // box, not the default SALE.
            assertEquals(DocumentType.WRITE_OFF, form.getUpdatedData().getDocumentType());
        });
    }

    @Test
    public void aStockCountHasItsSingleProductCount() throws Exception {
        // The stock count form must contain the single-product count panel somewhere in its
        // component tree.
        ProgramDatabase.onEventThread(() -> assertTrue(
                find(new PhysicalInventoryForm(), EnhancedSingleProductPhysicalInventoryForm.class::isInstance) != null));
    }

    @Test
    public void aWarehouseFormListsItsDepartments() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // uniqueResult returns the one inventory saved in start; Hibernate throws if the name
            // matches more than one row.
            Inventory second = (Inventory) session.createQuery("FROM Inventory WHERE name = 'Second'").uniqueResult();
            Transaction tx = session.beginTransaction();
            Department cellar = new Department();
            cellar.setName("Cellar");
            cellar.setDescription("");
            cellar.setInventory(second);
            // Committed before the form is built, so the departments table loads the new
            // department.
            cellar.save(session);
            tx.commit();

            InventoryForm form = new InventoryForm();
            form.setDataAndUpdateForm(second, false);
            DepartmentsForm departments = (DepartmentsForm) find(form, DepartmentsForm.class::isInstance);
            // Exactly one row, because no other test adds a department to Second.
            assertEquals(1, departments.getSuperTable().getTable().getRowCount());
        });
    }

    @Test
    public void aSupplierPriceListWithoutItsSupplierNamesTheField() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // A new price list is left without a supplier.
            SupplierPriceListForm form = new SupplierPriceListForm();
            form.setDataAndUpdateForm(null, false);
            try {
                // getUpdatedData must throw FieldRequiredException; fail is reached only if it
                // returns.
                form.getUpdatedData();
                fail("saved without a supplier");
            } catch (FieldRequiredException expected) {
                // The message names the missing field by its label.
                assertEquals("'Supplier' is a required field.", expected.getLocalizedMessage());
            }
        });
    }

    @Test
    public void purchasingListsTheReceivedInvoices() throws Exception {
        // No received invoice exists in the fresh database, so the filtered list must be empty.
        ProgramDatabase.onEventThread(() -> assertTrue(new PurchaseDocumentFilterForm(DocumentType.RECEIVED_INVOICE)
                .getList(session, null).isEmpty()));
    }

    @Test
    public void aPurchaseLineHasRoomForItsQuantity() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            ReceiptDocumentOrderForm form = new ReceiptDocumentOrderForm();
            form.setDataAndUpdateForm(null, false);
            // The line form takes the receipt document's purchase order form in both of its first
            // two arguments.
            PurchaseOrderLineForm line = new PurchaseOrderLineForm(form.purchaseOrderForm, form.purchaseOrderForm, null);
            Container quantity = (Container) find(line, MgQuantityField.class::isInstance);
            // The quantity field's first child must be preferred wider than 30 pixels.
            assertTrue(quantity.getComponent(0).getPreferredSize().width > 30);
        });
    }

    @Test
    public void anImportedLineTakesAnExistingProductChosenByHand() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Transaction tx = session.beginTransaction();
            // Tea gets the KOS metric from saveProduct.
            ProductType tea = saveProduct("Tea");
            tx.commit();
            ReceiptDocumentOrderForm form = new ReceiptDocumentOrderForm();
            form.setDataAndUpdateForm(null, false);
            ReceiptDocumentImportLine line = new ReceiptDocumentImportLine();
            // The imported line carries only a name, metric, taxes and sales price; the product
            // comes from the dialog.
            line.setProductName("Green tea");
            line.setMetric("kos");
            line.setTax(new BigDecimal("22"));
            line.setSalesTax(new BigDecimal("22"));
            line.setSalesGrossPrice(new BigDecimal("3.00"));

            // The user chooses to select the product by hand, picks Tea and confirms.
            Timer user = new Timer(300, e -> {
                // The timer fires every 300 ms on the event thread while the modal dialog blocks
                // show, and it acts only on the showing window that holds a product field.
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && find(window, JProductTypeField.class::isInstance) != null) {
                        ((MgRadioButton) find(window, b -> b instanceof MgRadioButton
                                && "VoidDocumentAndEditOrder".equals(((MgRadioButton) b).getActionCommand()))).doClick();
                        ((JProductTypeField) find(window, JProductTypeField.class::isInstance)).setProductType(tea);
                        // The radio button is clicked and Tea set before OK, so the dialog returns
                        // Tea as the chosen product.
                        try {
                            ((JOkCancel) find(window, JOkCancel.class::isInstance)).doOkClick();
                        } finally {
                            // If OK leaves the dialog open, Cancel closes it, so show returns and
                            // the test does not hang.
                            if (window.isShowing()) {
                                ((JOkCancel) find(window, JOkCancel.class::isInstance)).doCancelClick();
                            }
                        }
                    }
                }
            });
            user.start();
            try {
                // show returns only once the dialog closes, and its result must carry the product
                // picked by the timer.
                assertEquals(tea, SelectOrCreateProductDialog.show(form, form.getSession(), line).getProductType());
            } finally {
                // Stopped even when the assertion fails, so the timer does not keep clicking in
                // later tests.
                user.stop();
            }
        });
    }

    @Test
    public void aReceiptDocumentPrintedAndSavedBeforeItIsIssuedReceivesItsLines() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Transaction tx = session.beginTransaction();
            ProductType coffee = saveProduct("Coffee");
            // The supplier's VAT number matches the one passed to setSupplier below.
            new Organization("SUP", "Supplier d.o.o.", "", VatLiableType.YES, "SI87654321").save(session);
            tx.commit();
            // The first tax type is used for both order lines.
            TaxType taxType = TaxTypeDAO.getInstance(session).findAll().get(0);

            ReceiptDocumentOrderForm form = new ReceiptDocumentOrderForm();
            form.setDataAndUpdateForm(null, false);
            // setSupplier takes the name, VAT number and address already saved as an organization
            // above.
            form.setSupplier("Supplier d.o.o.", "SI87654321",
                    new GeographicAddress(GeographicAddressType.MAIN, "Trzaska 1", "1000", "Ljubljana", Country.SLOVENIA));
            // Two lines of the same product, 10 and 20, so the issued receipt must add 30 to
            // stock.
            form.addOrderLine(coffee, "Coffee", null, new BigDecimal("10"), new Money(new BigDecimal("5.00")), taxType, null);
            form.addOrderLine(coffee, "Coffee", null, new BigDecimal("20"), new Money(new BigDecimal("1.00")), taxType, null);

            // Print preview of the new order saves it first; the print options are cancelled.
            Timer user = new Timer(300, e -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && find(window, PrintOptionsForm.class::isInstance) != null) {
                        ((JOkCancel) find(window, JOkCancel.class::isInstance)).doCancelClick();
                    }
                }
            });
            user.start();
            try {
                // Print preview of the unsaved order saves it first; the cancelled print ends in
                // AbortActionException.
                form.purchaseOrderForm.getDocumentActionButtonsPanel().getPrintPreviewButton().doClick();
            } catch (AbortActionException cancelled) {
                // the print was cancelled after the save
            } finally {
                user.stop();
            }
            // OK issues the receipt document of the saved order.
            form.getUpdatedData();

            // The receipt goes into the inventory named DEFAULT.
            Inventory inventory = (Inventory) session.createQuery("FROM Inventory WHERE name = 'DEFAULT'").uniqueResult();
            // compareTo ignores scale, so a stock of 30.000 still equals 30; the two lines give 10
            // + 20 = 30.
            assertEquals(0, new BigDecimal("30").compareTo(inventory.getAmountAvailable(coffee, null)));
        });
    }

    /**
     * Saves without a transaction of its own; each caller begins one before the call and commits
     * after it.
     */
    private static ProductType saveProduct(String name) {
        ProductType product = new ProductType(ProductTypeType.PRODUCT, false, "", name, "");
        product.setMetric(MetricDAO.getInstance(session).findKOS());
        product.save(session);
        return product;
    }
}
