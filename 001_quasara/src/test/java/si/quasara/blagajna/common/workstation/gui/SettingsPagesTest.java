/*
 * Checks pages of the settings dialog against a throwaway database with a display. The support
 * user is logged in through the program's globals. Most page tests go through edit, which loads a
 * settings bundle into a new page in a fresh session, applies one change, saves the bundle and
 * closes the session. The test then reads the stored rows by SQL. Other tests build the page tree,
 * drive the full settings form to switch off the order history, and drive the workstation form's
 * numbering dialog, reading the result back in a new session.
 */
package si.quasara.blagajna.common.workstation.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.AbstractEditForm;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.settingseditors.CurrencySettingsEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SellingInCashRegisterOnWorkstationsEditor;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumberingForm;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgTree;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * Pages of Tools > Settings, each filled from the settings bundle and saved as the settings form
 * does, with the maker's support user logged in, and the workstation form's document numberings.
 * The pages need a display (as under Xvfb); where there is none, the tests do not run.
 */
public class SettingsPagesTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_settingspages_" + System.currentTimeMillis());
        // Most pages, and some rows of the others, show only to the maker's support user.
        User.ensureHardcodedUserCreated("mgsystem");
        // The user is set on the globals before any page is built, so every page sees the support
        // user.
        Globals.getInstance().setUser(User.getMgSystemUser(Globals.getInstance().getSession()));
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void sellingGeneralPageSavesItsLanguagesAndPaymentCurrency() throws Exception {
        // The page has further currency boxes inside the currency settings editor. Requiring a
        // Currency as the first item, and no such editor as an ancestor, picks the payment
        // currency box.
        edit(SellingGeneralSettingsForm::new, form -> ((MgComboBox) ProgramDatabase.find(form, c -> c instanceof MgComboBox
                && ((MgComboBox) c).getItemAt(0) instanceof Currency
                && SwingUtilities.getAncestorOfClass(CurrencySettingsEditor.class, c) == null)).setSelectedItem(Currency.getCurrencyByCode("USD")));
        assertEquals(Collections.singletonList("USD"), ProgramDatabase.query("SELECT currency FROM organization_unit_payment_currencies"));
        // Only the language the bundle already held comes back, so saving the page leaves the
        // language rows as they were.
        assertEquals(Arrays.asList("sl"), ProgramDatabase.query("SELECT language FROM organization_unit_settings_languages"));
    }

    @Test
    public void sellingGeneralPageSavesWithoutAPaymentCurrency() throws Exception {
        // The unit has no payment currency stored, so the page's currency box shows none.
        ProgramDatabase.execute("DELETE FROM organization_unit_payment_currencies");
        // The change does nothing: saving a page whose currency box shows none must succeed and
        // store no payment currency.
        edit(SellingGeneralSettingsForm::new, form -> { });
        assertEquals(Collections.emptyList(), ProgramDatabase.query("SELECT currency FROM organization_unit_payment_currencies"));
    }

    @Test
    public void sellingInCashRegisterPageSavesTheWorkstationsCategoryRows() throws Exception {
        // Only the integer field inside the workstation editor is set. The single expected row
        // assumes the database holds one workstation.
        edit(SellingInCashRegisterSettingsForm::new, form -> ((MgIntegerField) ProgramDatabase.find(form, c -> c instanceof MgIntegerField
                && SwingUtilities.getAncestorOfClass(SellingInCashRegisterOnWorkstationsEditor.class, c) != null)).setValue(2));
        assertEquals(Collections.singletonList("2"), ProgramDatabase.query("SELECT category_rows FROM workstations"));
    }

    @Test
    public void theTreeOffersThePagesOfPaymentsRoundingsNumberingUsersAndReceiptDocuments() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // The receipt document page is a store's or NABIS's; the module is switched on for this tree only.
            Set<AdvantikModule> modules = GlobalSettings.getInstance().getAdvantikModules();
            modules.add(AdvantikModule.NABIS);
            SettingsTreeModel tree = new SettingsTreeModel();
            modules.remove(AdvantikModule.NABIS);
            Set<Object> pages = new HashSet<>();
            // The breadth-first walk collects the user object of every node, and the page nodes
            // hold form classes.
            Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getRoot()).breadthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                pages.add(((DefaultMutableTreeNode) nodes.nextElement()).getUserObject());
            }
            assertTrue(pages.containsAll(Arrays.asList(PaymentsSettingsForm.class, RoundingsSettingsForm.class,
                    DocumentNumberingSettingsForm.class, GeneralUserSettingsForm.class, PurchaseOrdersReceiptDocumentSettingsForm.class)));
        });
    }

    @Test
    public void paymentsPageSavesTheAllowedCurrencies() throws Exception {
        edit(PaymentsSettingsForm::new, form -> ((JSelectListField) ProgramDatabase.find(form, c -> c instanceof JSelectListField))
                .setSelectedOptions(Arrays.asList(Currency.getCurrencyByCode("EUR"), Currency.getCurrencyByCode("GBP"))));
        assertEquals(Arrays.asList("EUR", "GBP"), ProgramDatabase.query("SELECT currency FROM organization_unit_payment_currencies ORDER BY currency"));
    }

    @Test
    public void switchingOffTheOrderHistoryDeletesIt() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            CatalogProduct coffee = ProgramDatabase.addCatalogProduct(session, "Kava", "1.50");
            Transaction tx = session.beginTransaction();
            // The order is saved, changed and saved again within one transaction. The check after
            // the commit makes sure history rows exist before they are switched off.
            SalesOrder order = ServerIntegration.createSalesOrder(session, null);
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), BigDecimal.ONE));
            order.save(session);
            order.setAmendReason("");
            order.setDescription("Miza 3");
            order.save(session);
            tx.commit();
            assertFalse(ProgramDatabase.query("SELECT id FROM order_events").isEmpty());
            // Tools > Settings > Sales orders, 'Record order history' unticked, OK.
            SettingsForm settings = new SettingsForm();
            MgTree tree = (MgTree) ProgramDatabase.find(settings, c -> c instanceof MgTree);
            // The loop selects the row whose node holds the sales orders page, so that page is the
            // one showing when its checkbox is looked up.
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject() == SalesOrdersSettingsForm.class) {
                    tree.setSelectionRow(row);
                }
            }
            ((MgCheckBox) ProgramDatabase.find(settings, c -> c instanceof MgCheckBox && ((MgCheckBox) c).isSelected())).doClick();
            ((JOkCancel) ProgramDatabase.find(settings, c -> c instanceof JOkCancel)).doOkClick();
        });
        assertEquals(Collections.emptyList(), ProgramDatabase.query("SELECT id FROM order_events"));
    }

    @Test
    public void theWorkstationFormEditsTheWorkstationsDocumentNumberings() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // Tools > Workstation, Edit, 'Edit documents numberings': the first numbering's next number 100, OK.
            WorkstationServiceForm form = new WorkstationServiceForm();
            form.setDataAndUpdateForm(Workstation.currentWorkstation(), false);
            // The block is queued before the button is clicked, so it runs after the click has
            // opened the numberings form. It searches every showing window for that form.
            EventQueue.invokeLater(() -> {
                for (Window window : Window.getWindows()) {
                    Component numberings = window.isShowing() ? ProgramDatabase.find(window, c -> c instanceof EditDocumentNumberingsForm) : null;
                    if (numberings != null) {
                        DocumentNumberingForm first = (DocumentNumberingForm) ProgramDatabase.find((Container) numberings, c -> c instanceof DocumentNumberingForm);
                        ((MgTextField) ProgramDatabase.find(first, c -> c instanceof MgTextField && c.isVisible() && "1".equals(((MgTextField) c).getText()))).setText("100");
                        ((JOkCancel) ProgramDatabase.find((Container) numberings, c -> c instanceof JOkCancel)).doOkClick();
                    }
                }
            });
            ((MgButton) ProgramDatabase.find(form, c -> c instanceof MgButton)).doClick();
        });
        Session session = HibernateUtils.createSession();
        try {
            // A new session reads the first numbering's next number for this workstation today,
            // which must now be 100.
            assertEquals(100L, DocumentNumbering.values()[0].getNextNumber(session, Workstation.currentWorkstation(), new Date(), false).getNumber());
        } finally {
            session.close();
        }
    }

    /**
     * Fills a new page from the settings, as SettingsForm does when its node is chosen, lets the
     * change edit its fields, and saves the page as SettingsForm's OK does.
     */
    private static void edit(Supplier<AbstractEditForm> page, Consumer<AbstractEditForm> change) throws Exception {
        // One session serves the whole page: it loads the bundle, backs the form and saves the
        // bundle in a transaction, and it is closed in finally even when the change or the save
        // throws.
        ProgramDatabase.onEventThread(() -> {
            Session session = HibernateUtils.createSession();
            try {
                AbstractEditForm form = page.get();
                // The form is registered with the same session the bundle is loaded from and saved
                // in.
                HibernateUtils.registerSession(form, session);
                form.setDataAndUpdateForm(SettingsBundle.create(session));
                change.accept(form);
                Transaction tx = session.beginTransaction();
                ((SettingsBundle) form.getUpdatedData()).save(session);
                tx.commit();
            } finally {
                session.close();
            }
        });
    }
}
