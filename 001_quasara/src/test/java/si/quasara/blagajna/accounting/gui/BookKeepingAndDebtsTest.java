/*
 * Runs the back office's bookkeeping, cash book, debt and bank statement code against one database
 * created fresh for the class. A clerk is logged in and the July 2013 tax change is applied, as
 * the main window does. Most tests commit their data through a separate Hibernate session, then
 * drive the forms on the Swing event thread through ProgramDatabase.onEventThread. Tests that
 * depend on real table layout are skipped without a display. All tests share the database, so one
 * test's data can show up in another's queries.
 */
package si.quasara.blagajna.accounting.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Timer;
import javax.swing.table.TableColumnModel;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.accounting.gui.selectors.JBookKeepingAccountField;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.PrintTablePrintActionOption;
import si.quasara.blagajna.common.util.export.ExportDebtsDataSource;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.BankStatementImporter;
import si.quasara.blagajna.eslog.EslogInvoice;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.gui.IndebtedPartySummaryFilterForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.blagajna.till.data.event.CashBookEvent;
import si.quasara.blagajna.till.gui.CashBookEventForm;
import si.quasara.blagajna.till.gui.CashBookEventsForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.SlovenianJul2013VatChanger;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * Bookkeeping accounts, the cash book and indebted parties, through their forms.
 */
public class BookKeepingAndDebtsTest {

    /** The accounts' table needs a display (as under Xvfb); asked before the start-up sets the program headless. */
    private static final boolean DISPLAY = !GraphicsEnvironment.isHeadless();

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_backoffice_bookkeeping_" + System.currentTimeMillis());
        // The clerk is created through the global session and only made the current user after the
        // tax change has run.
        User clerk = ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
        // The main window has the tax rates of the first data changed on entry, as here.
        ProgramDatabase.onEventThread(() -> new SlovenianJul2013VatChanger().applyChange());
        Globals.getInstance().setUser(clerk);
    }

    @AfterClass
    public static void drop() throws Exception {
        // Drops the database made in start, together with every row the tests wrote.
        ProgramDatabase.drop();
    }

    @Test
    public void anAccountInAnActivePlanIsNotDeleted() throws Exception {
        Assume.assumeTrue(DISPLAY);
        // A separate session commits the account and its plan link before the form checks them.
        // The form then sees committed rows.
        Session session = HibernateUtils.createSession();
        BookKeepingAccount account = new BookKeepingAccount("760", "Revenue", "");
        try {
            Transaction tx = session.beginTransaction();
            account.save(session);
            session.flush();
            // Plans are entered by the maker's support, in the database.
            session.createSQLQuery("INSERT INTO bookkeeping_plans (id, guid, version, active, name) "
                    + "VALUES (get_next_id('bookkeeping_plans_seq'), get_next_guid(), 0, true, :name)")
                    .setString("name", "Retail").executeUpdate();
            // Links the account to every plan row present, which includes the Retail plan inserted
            // just above.
            session.createSQLQuery("INSERT INTO bookkeeping_plan_entries (id, guid, version, bookkeeping_plan_id, bookkeeping_account_id) "
                    + "SELECT get_next_id('bookkeeping_plan_entries_seq'), get_next_guid(), 0, id, :account FROM bookkeeping_plans")
                    .setLong("account", account.getId()).executeUpdate();
            tx.commit();
        } finally {
            session.close();
        }
        ProgramDatabase.onEventThread(() -> {
            BookKeepingAccountsForm form = new BookKeepingAccountsForm();
            // The form is handed the account directly instead of loading its list, so only the
            // delete path runs.
            form.updateTable(Collections.singletonList(account));
            form.setSelectedData(account);
            try {
                // A UserException naming bookkeeping plans is expected. Reaching fail means the
                // account was deleted.
                form.handleDelete(false);
                fail("an account of a plan was deleted");
            } catch (UserException e) {
                assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("bookkeeping plans"));
            }
        });
    }

    @Test
    public void joiningAnAccountMovesItsProductTypesToTheOther() throws Exception {
        Assume.assumeTrue(DISPLAY);
        Session session = HibernateUtils.createSession();
        // Two accounts and one product type linked to the first. After the join, only the second
        // account may remain linked.
        BookKeepingAccount material = new BookKeepingAccount("410", "Material", "");
        BookKeepingAccount goods = new BookKeepingAccount("411", "Goods", "");
        try {
            Transaction tx = session.beginTransaction();
            material.save(session);
            goods.save(session);
            ProductType flour = new ProductType(ProductTypeType.PRODUCT, false, "", "Flour", "");
            flour.setMetric(MetricDAO.getInstance(session).findKOS());
            flour.getBookKeepingAccounts().add(material);
            flour.save(session);
            tx.commit();
        } finally {
            session.close();
        }
        ProgramDatabase.onEventThread(() -> {
            BookKeepingAccountsForm form = new BookKeepingAccountsForm();
            form.updateTable(new ArrayList<>(Arrays.asList(material, goods)));
            form.setSelectedData(material);
            // A one-element array, so the timer's lambda can record that OK was already pressed on
            // the join dialog.
            boolean[] okClicked = new boolean[1];
            // Join, 'Join to:' Goods, OK, and OK on the confirmation; a join dialog left open is cancelled.
            Timer user = new Timer(300, e -> {
                // On each 300 ms tick, the timer first clicks the OK answer of any showing option
                // pane and ends the tick. Confirmations are thus answered before the join dialog
                // is looked at again.
                for (Window window : Window.getWindows()) {
                    AbstractButton ok = window.isShowing() ? (AbstractButton) ProgramDatabase.find(window, c -> c instanceof AbstractButton
                            && ((AbstractButton) c).getClientProperty("MgOptionPane.Answer") == MgOptionPaneAnswer.OK) : null;
                    if (ok != null) {
                        ok.doClick();
                        return;
                    }
                }
                for (Window window : Window.getWindows()) {
                    // Otherwise the timer looks for a showing window that holds the account field,
                    // together with that window's OK/Cancel bar.
                    JBookKeepingAccountField joinTo = window.isShowing() ? (JBookKeepingAccountField) ProgramDatabase.find(window, JBookKeepingAccountField.class::isInstance) : null;
                    JOkCancel okCancel = joinTo == null ? null : (JOkCancel) ProgramDatabase.find(window, JOkCancel.class::isInstance);
                    // A join dialog still open after OK was pressed means the join failed.
                    // Cancelling it lets the click on Join return instead of waiting forever.
                    if (joinTo != null && okClicked[0]) {
                        okCancel.doCancelClick();
                    } else if (joinTo != null) {
                        joinTo.setBookKeepingAccount(goods);
                        okClicked[0] = true;
                        // OK is clicked later on the event queue so this tick can return first.
                        // Any confirmation the click opens is answered by the next tick.
                        EventQueue.invokeLater(() -> {
                            try {
                                okCancel.doOkClick();
                            } catch (RuntimeException failed) {
                                // a failing join leaves the dialog open: the next tick cancels it
                            }
                        });
                    }
                }
            });
            // The timer fires on the event thread and keeps firing while the dialogs opened by
            // Join run their own event loop.
            user.start();
            // The Join button is found by its text and clicked on this thread. Meanwhile the timer
            // answers the dialogs the click opens.
            try {
                ((AbstractButton) ProgramDatabase.find(form, c -> c instanceof AbstractButton && "Join".equals(((AbstractButton) c).getText()))).doClick();
            } finally {
                // Stopping in finally keeps the timer from clicking in later windows if the join
                // throws.
                user.stop();
            }
        });
        // Checks the tables themselves. The link table must hold only the second account's id, and
        // no account with code 410 may remain.
        assertEquals(Collections.singletonList(String.valueOf(goods.getId())),
                ProgramDatabase.query("SELECT bookkeeping_account_id FROM product_type_bookkeeping_accounts"));
        assertEquals(Collections.emptyList(), ProgramDatabase.query("SELECT id FROM bookkeeping_accounts WHERE code = '410'"));
    }

    @Test
    public void aNewAccountWithAnotherAccountsCodeIsRefused() throws Exception {
        // The first account is committed so that the later constructor's code check can find it.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            new BookKeepingAccount("400", "Material", "").save(session);
            tx.commit();
        } finally {
            session.close();
        }
        try {
            // The constructor itself checks the code, so the refusal comes before any save is
            // tried.
            new BookKeepingAccount("400", "Goods", "");
            fail("a new account took the code of another");
        } catch (FieldValidationException e) {
            assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("same code"));
        }
    }

    @Test
    public void aCashBookEventWithoutAmountIsRefused() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // The form gets its own session, which is closed in finally whether or not the
            // expected exception came.
            CashBookEventForm form = new CashBookEventForm();
            form.setSession(HibernateUtils.createSession());
            // null starts the form empty, so no amount is set.
            form.setDataAndUpdateForm(null);
            try {
                // Reading the data back is the step that must refuse the missing amount.
                form.getUpdatedData();
                fail("saved without an amount");
            } catch (FieldRequiredException e) {
                // the form asks for the amount
            } finally {
                form.closeSession();
            }
        });
    }

    @Test
    public void anUnpaidInvoiceMakesItsPurchaserIndebted() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            // The product type and catalog product are committed through the global session before
            // the buyer and invoice are made in a separate one.
            Session session = Globals.getInstance().getSession();
            Transaction tx = session.beginTransaction();
            ProductType productType = new ProductType(ProductTypeType.PRODUCT, false, "", "Tea", "");
            productType.setMetric(MetricDAO.getInstance(session).findKOS());
            productType.save(session);
            Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
            CatalogProduct tea = new CatalogProduct(productType, "", "Tea");
            tea.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
            CatalogProductPrice price = new CatalogProductPrice(catalog.getDefaultPriceList());
            // At two pieces this price gives the debt checked at the end: 2 × 3.50 = 7.00.
            price.setGrossPrice(new Money(new BigDecimal("3.50")));
            tea.getPriceHistory().add(price);
            catalog.getRootCatalogCategory().getProducts().add(tea);
            catalog.save(session);
            tx.commit();
            // The buyer and the invoice live in this session, which is closed in finally. The debt
            // list is then read from the global session.
            session = HibernateUtils.createSession();
            String reference;
            try {
                tx = session.beginTransaction();
                Organization buyer = new Organization(null, "Buyer d.o.o.", "", VatLiableType.YES, "SI12345678");
                Bank bank = new Bank("Banka");
                bank.save(session);
                // The buyer's account is stored as one unbroken string, SI56020100012345641.
                buyer.addBankAccount(new BankAccount(bank, "SI56020100012345641"));
                buyer.save(session);
                tx.commit();
                // The invoice is issued without any payment, so its full amount remains owed.
                reference = issueUnpaidInvoice(session, tea, buyer).getReference();
            } finally {
                session.close();
            }
            // A bank statement's line gives the payer's account with the bank's separators.
            assertNotNull(InvoiceDAO.getInstance(Globals.getInstance().getSession())
                    .findStuffByReference("SI56-0201-0001-2345-641", reference));
            // Copied into an ArrayList so that entries can be removed below.
            List<DebtSummary> debts = new ArrayList<DebtSummary>(
                    new IndebtedPartySummaryFilterForm().getList(Globals.getInstance().getSession(), null));
            // The e-invoice's buyer owes too, when that test has run first.
            debts.removeIf(debt -> !"Buyer d.o.o.".equals(debt.getPartyName()));
            assertEquals(1, debts.size());
            // compareTo is used instead of equals, so 7.0 and 7.00 count as the same amount.
            assertEquals(0, new BigDecimal("7.00").compareTo(debts.get(0).getDebt().getAmount()));
        });
    }

    @Test
    public void aListPrintsItsAmountsWhole() throws Exception {
        Assume.assumeTrue(DISPLAY);
        ProgramDatabase.onEventThread(() -> {
            CashBookEventsForm form = new CashBookEventsForm();
            CashBookEvent event = new CashBookEvent();
            // An amount long enough that a narrow column would cut its text.
            Money amount = new Money(new BigDecimal("12345.67"));
            event.setCashAmount(amount);
            event.setComment("Takings of the day taken from the safe to the bank's night box");
            form.updateTable(Collections.singletonList(event));
            // As in a view too narrow for the list: the comment wide, the other columns squeezed.
            TableColumnModel columns = form.getSuperTable().getTable().getColumnModel();
            // Column 2 gets a width of 900 and every other column 30, yet the amount must still
            // print in full.
            for (int col = 0; col < columns.getColumnCount(); col++) {
                columns.getColumn(col).setWidth(col == 2 ? 900 : 30);
            }
            // The result is a filled Jasper print. Its text elements are collected page by page
            // below.
            JasperPrint print = PrintTablePrintActionOption.buildReport2(form, false, 8);
            List<String> texts = new ArrayList<String>();
            for (Object page : print.getPages()) {
                for (Object element : ((JRPrintPage) page).getElements()) {
                    if (element instanceof JRPrintText) {
                        texts.add(((JRPrintText) element).getText());
                    }
                }
            }
            // The amount must appear as one text element equal to its full localized string.
            assertTrue(texts.toString(), texts.contains(amount.toLocalizedString()));
        });
    }

    @Test
    public void anSkbCreditIsMoneyReceivedOnTheStatement() throws Exception {
        // A temporary tab-separated file in the layout the SKB importer reads, deleted when the
        // JVM exits.
        File file = File.createTempFile("skb", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            // A credit (negative in this format) paying invoice reference SI05 2658, and a debit.
            writer.write("Kupec d.o.o.\tSI56020100012345641\t-183,00\tRacun 26-1-5\t\tSI05 2658\tSI99\t15.12.2026\n"
                    + "Dobavitelj d.o.o.\tSI56290000055555540\t40,00\tNajemnina\t\tSI99\tSI00 12\t15.12.2026\n");
        }
        // The format flips the sign. The credit -183,00 becomes a payment of 183.00 and the debit
        // 40,00 becomes -40.00, as the asserts below check.
        BankStatementImporter importer = BankStatementImporter.getInstance(BankStatementFileFormat.SKB);
        importer.importStatementFromFile(file);
        BankStatementImporter.LineSummary credit = importer.getBankStatementLines().get(0);
        // The reference is expected from the credit line's sixth field.
        assertEquals("SI05 2658", credit.getOurReference());
        assertEquals(0, new BigDecimal("183.00").compareTo(credit.getPaymentAmount().getAmount()));
        assertEquals(0, new BigDecimal("-40.00").compareTo(importer.getBankStatementLines().get(1).getPaymentAmount().getAmount()));
    }

    @Test
    public void anEInvoiceIsWrittenForABuyerWithoutAVatNumber() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            CatalogProduct advice = ProgramDatabase.addCatalogProduct(session, "Advice", "61.00");
            Transaction tx = session.beginTransaction();
            // Both the default party and the buyer are given main addresses before the e-invoice
            // is written.
            Party.defaultParty().setMainGeographicAddress(new GeographicAddress(GeographicAddressType.MAIN, "Trzaska 10", "1000", "Ljubljana", Country.SLOVENIA));
            Party.defaultParty().save(session);
            tx.commit();
            session = HibernateUtils.createSession();
            try {
                tx = session.beginTransaction();
                // The case under test: a buyer that is not VAT liable and has a null VAT number.
                Organization buyer = new Organization(null, "Kupec d.o.o.", "", VatLiableType.NO, null);
                buyer.setMainGeographicAddress(new GeographicAddress(GeographicAddressType.MAIN, "Dunajska 5", "1000", "Ljubljana", Country.SLOVENIA));
                buyer.save(session);
                tx.commit();
                Invoice invoice = issueUnpaidInvoice(session, advice, buyer);
                // Its due date is worked out by the database.
                session.refresh(invoice);
                // Without the bank accounts' check, as the e-mail and bizBox ways write it.
                String text = new EslogInvoice(invoice, false).getDocument().getDocumentElement().getTextContent();
                // The whole document's text content is searched, so the buyer's name anywhere in
                // the document passes.
                assertTrue(text, text.contains("Kupec d.o.o."));
            } finally {
                session.close();
            }
        });
    }

    /** Issues the sales order's invoice for two of the product, to be paid later: no payment is added. */
    private static Invoice issueUnpaidInvoice(Session session, CatalogProduct product, Organization buyer) {
        // Runs its own transaction on the caller's session and commits before returning, so the
        // caller can refresh or query the invoice afterwards.
        Transaction tx = session.beginTransaction();
        SalesOrder order = ServerIntegration.createSalesOrder(session, null);
        order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), new BigDecimal("2")));
        order.setPurchaser(PartySummary.create(buyer));
        // The invoice comes from the order. Both are saved in the same transaction after the order
        // is prepared.
        Invoice invoice = order.issueInvoiceAndDispatch();
        invoice.setNewlyCreated(true);
        order.prepare(session);
        order.save(session);
        invoice.save(session);
        tx.commit();
        return invoice;
    }

    @Test
    public void theAjpesDebtsExportReadsTheDebtsToSuppliers() {
        Session session = HibernateUtils.createSession();
        try {
            // Reads in a session of its own. The unpaid sales invoices that other tests leave must
            // not appear in this export.
            assertTrue(new ExportDebtsDataSource(session).list().isEmpty());
        } finally {
            session.close();
        }
    }
}
