/*
 * Sets up one priced service product in a fresh database, then checks prepaid and points cards
 * through the same calls the screens make. start creates a uniquely named database, logs in a user
 * and stores the product "lunch" at a gross price of 7.50 in the default price list, which every
 * test orders by id. The card tests write cards and events in one session, commit and close it,
 * then reload or report in a new session, so each check sees what was stored. Report tests read
 * the texts that JasperReports fills, and print tests read the files the POS printers write.
 */
package si.quasara.blagajna.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardBonusPeriod;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.CardForm;
import si.quasara.blagajna.card.plugin.CardSummary;
import si.quasara.blagajna.card.plugin.bonuscard.BonusCardsReport;
import si.quasara.blagajna.card.plugin.prepaidcard.DiscountRuleFactory;
import si.quasara.blagajna.card.plugin.prepaidcard.DraftPrepaidCardReport;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardFillPrint;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardReportData;
import si.quasara.blagajna.card.plugin.prepaidcard.PrepaidCardsReport;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.SlovenianJul2013VatChanger;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;
import si.quasara.integration.ServerIntegration;

/**
 * A prepaid card filled as the cards screen fills it (a card event of the organization unit, and
 * the card discount rule), then charged for an order as the prepaid card plug-in charges it; a
 * points card's points for a receipt.
 */
public class PrepaidCardTest {

    /**
     * Shared by all tests and set once in start; its id is what createNewOrderLine prices, so one
     * line of quantity 1 is worth 7.50.
     */
    private static CatalogProduct lunch;

    @BeforeClass
    public static void start() throws Exception {
        // The time suffix gives each run its own database, which drop removes after the last test.
        ProgramDatabase.start("t_backoffice_card_" + System.currentTimeMillis());
        Session session = Globals.getInstance().getSession();
        ProgramDatabase.logInNewUser(session, "clerk", "secret");
        Transaction tx = session.beginTransaction();
        // A service type with the KOS metric, saved before the product that refers to it.
        ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Lunch", "");
        productType.setMetric(MetricDAO.getInstance(session).findKOS());
        productType.save(session);
        Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
        lunch = new CatalogProduct(productType, "", "Lunch");
        // Takes the first tax type found; the tests only depend on the gross price.
        lunch.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
        CatalogProductPrice price = new CatalogProductPrice(catalog.getDefaultPriceList());
        price.setGrossPrice(new Money(new BigDecimal("7.50")));
        lunch.getPriceHistory().add(price);
        catalog.getRootCatalogCategory().getProducts().add(lunch);
        catalog.save(session);
        // Catalog, category and product are committed together, so the product id exists before
        // any test orders it.
        tx.commit();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void filledCardIsChargedUpToItsBalance() {
        Long cardId;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Card card = new Card("C-1001");
            card.save(session);
            Money fillAmount = new Money(new BigDecimal("20.00"), Currency.EUR);
            CardEvent cardEvent = new CardEvent(card, fillAmount, null);
            cardEvent.setOrganizationUnit(Party.currentOrganizationUnit());
            // Runs the discount rule on the card before the event is saved, in the same order and
            // transaction as the cards screen.
            DiscountRuleFactory.getInstance().getDiscountRule().handleDiscount(card, fillAmount, session);
            cardEvent.save(session);
            tx.commit();
            cardId = card.getId();
        } finally {
            session.close();
        }

        session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Card card = (Card) session.load(Card.class, cardId);
            // compareTo rather than equals, because BigDecimal.equals also compares scale and
            // would tell 20 from 20.00.
            assertEquals(0, new BigDecimal("20").compareTo(card.getBalance().getAmount()));
            SalesOrder order = ServerIntegration.createSalesOrder(session, null);
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, lunch.getId(), BigDecimal.ONE));
            order.save(session);
            try {
                // 25.00 is more than the 20.00 balance, so the test expects
                // InsufficientCreditException and fails if charge returns.
                card.charge(session, new Money(new BigDecimal("25.00"), Currency.EUR), order);
                fail("charged over the balance");
            } catch (InsufficientCreditException e) {
                // the card keeps its balance
            }
            // The order's gross total is one lunch, 7.50, so it fits the balance; both charges run
            // in one transaction that commits only here.
            card.charge(session, order.getGrossTotal(), order);
            tx.commit();
        } finally {
            session.close();
        }

        session = HibernateUtils.createSession();
        try {
            Card card = (Card) session.load(Card.class, cardId);
            // 20.00 - 7.50 = 12.50, read in a fresh session so the stored balance is checked, not
            // the object in memory.
            assertEquals(0, new BigDecimal("12.50").compareTo(card.getBalance().getAmount()));
            // Two events in all after the fill, the rejected charge and the accepted one.
            assertEquals(2, card.getEvents().size());
        } finally {
            session.close();
        }
    }

    @Test
    public void bonusPeriodSetForLaterLeavesTheBalanceToCharge() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // the next period, as the bonus periods screen enters it ahead of time
            new CardBonusPeriod(DateUtils.addHours(new Date(), 24 * 30)).save(session);
            Card card = new Card("C-6006");
            card.save(session);
            CardEvent cardEvent = new CardEvent(card, new Money(new BigDecimal("20.00"), Currency.EUR), null);
            cardEvent.setOrganizationUnit(Party.currentOrganizationUnit());
            // Unlike the first test, the discount rule is not run here, so the balance is only the
            // 20.00 fill.
            cardEvent.save(session);
            tx.commit();

            tx = session.beginTransaction();
            SalesOrder order = ServerIntegration.createSalesOrder(session, null);
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, lunch.getId(), BigDecimal.ONE));
            order.save(session);
            // There is no assertion: the test passes as long as charging 7.50 against the 20.00
            // fill does not throw while a bonus period is stored for later.
            card.charge(session, order.getGrossTotal(), order);
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Test
    public void cardsReportPrintsTheFillsOfACard() throws Exception {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Card card = new Card("C-2002");
            card.save(session);
            // Two fills in one transaction; the report is expected to add them, 10.00 + 15.00 =
            // 25.00.
            for (String amount : new String[] {"10.00", "15.00"}) {
                CardEvent cardEvent = new CardEvent(card, new Money(new BigDecimal(amount), Currency.EUR), null);
                cardEvent.setOrganizationUnit(Party.currentOrganizationUnit());
                cardEvent.save(session);
            }
            tx.commit();
        } finally {
            session.close();
        }

        // Covers today's whole day and only the current organization unit, which is the unit the
        // fills were saved with.
        PrepaidCardsReport report = new PrepaidCardsReport(DateTimeInterval.wholeDay(new Date()), false, false,
                Collections.singleton(Party.currentOrganizationUnit()));
        List<String> texts = printedTexts(report);
        int row = texts.indexOf("C-2002");
        assertTrue(texts.toString(), row >= 0);
        // The sum is searched for only after the card's code in print order, and as Money.toString
        // prints it, so the report's amount text must match that format.
        assertTrue(texts.toString(), texts.subList(row, texts.size()).contains(new Money(new BigDecimal("25.00"), Currency.EUR).toString()));
    }

    @Test
    public void bonusCardsReportByProductsCountsAnEventOnceForTwoLinesOfAProduct() throws Exception {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Card card = new Card("C-7007");
            card.save(session);
            SalesOrder order = ServerIntegration.createSalesOrder(session, null);
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, lunch.getId(), BigDecimal.ONE));
            // Two lines of the same product on one order, with one event of 10 points on it.
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, lunch.getId(), BigDecimal.ONE));
            order.save(session);
            new CardEvent(card, new BigDecimal("10"), order).save(session);
            tx.commit();
        } finally {
            session.close();
        }

        BonusCardsReport report = new BonusCardsReport(DateTimeInterval.wholeDay(new Date()), false, true,
                Collections.singleton(Party.currentOrganizationUnit().getId()));
        List<String> texts = printedTexts(report);
        // the row of the card: card, owner, balance, order, product, credit, debit
        int row = texts.indexOf("C-7007");
        assertTrue(texts.toString(), row >= 0);
        // By the column order above, row + 4 is the product and row + 5 the credit.
        assertEquals(texts.toString(), "Lunch", texts.get(row + 4));
        // A credit of 10 and not 20 shows the single event was not counted once for each of the
        // two lunch lines.
        assertEquals(texts.toString(), 0, new BigDecimal("10").compareTo(new BigDecimal(texts.get(row + 5))));
    }

    /** the texts that the report prints, in print order */
    private static List<String> printedTexts(AbstractReportData report) throws Exception {
        List<String> texts = new ArrayList<String>();
        try {
            // Fills the report from its own compiled design, parameters and data source.
            JasperPrint print = JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource());
            for (Object page : print.getPages()) {
                // Elements are read page by page in the order the fill placed them, keeping only
                // text elements.
                for (Object element : ((JRPrintPage) page).getElements()) {
                    if (element instanceof JRPrintText) {
                        texts.add(((JRPrintText) element).getText());
                    }
                }
            }
        } finally {
            // Closes the report even when the fill throws, so its data source is not left open.
            report.close();
        }
        return texts;
    }

    @Test
    public void fillConfirmationPrintsOnAGraphicalPosPrinter() throws Exception {
        Card card;
        CardEvent cardEvent;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            card = new Card("C-3003");
            card.save(session);
            Money fillAmount = new Money(new BigDecimal("20.00"), Currency.EUR);
            cardEvent = new CardEvent(card, fillAmount, null);
            cardEvent.setOrganizationUnit(Party.currentOrganizationUnit());
            DiscountRuleFactory.getInstance().getDiscountRule().handleDiscount(card, fillAmount, session);
            cardEvent.save(session);
            tx.commit();
        } finally {
            session.close();
        }

        // the file printer of stubs/, set as the workstation's POS printer
        Path folder = Files.createTempDirectory("pos-printer");
        // The property is set before the printer is chosen, so the file printer writes its job
        // into the new empty folder.
        System.setProperty("printer.file.dir", folder.toString());
        Workstation.currentWorkstation().setPosPrinter("Postscript output");
        new PrepaidCardFillPrint(PrintUtils.getPosPrinter(), card, cardEvent).performPrint(false);

        File[] jobs = folder.toFile().listFiles();
        // Exactly one job file means one print job for the fill confirmation.
        assertEquals(1, jobs.length);
        // the printed glyphs, one "<hex> x y S" a character
        StringBuilder text = new StringBuilder();
        // ISO-8859-1 maps each byte to one char, so reading the file cannot fail on any byte.
        for (String line : Files.readAllLines(jobs[0].toPath(), StandardCharsets.ISO_8859_1)) {
            if (line.startsWith("<") && line.endsWith(" S")) {
                // The hex between '<' and '>' is the character code: a line "<41> 10 20 S" adds
                // (char) 0x41, which is 'A'.
                text.append((char) Integer.parseInt(line.substring(1, line.indexOf('>')), 16));
            }
        }
        // glyphs that the printer's margins would cut off are left out of the file
        assertTrue(text.toString(), text.toString().contains("******3003Znesek polnitve:"));
    }

    @Test
    public void balanceSlipOnADraftPrinterShowsTheCardsDailyLimit() throws Exception {
        Card card;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            card = new Card("C-5005");
            // A daily limit of 2 is the number the slip must show.
            card.setMaxDailyUsages(2);
            card.save(session);
            tx.commit();
        } finally {
            session.close();
        }

        // the card balance dialog's "Print" on a draft POS printer
        File printed = File.createTempFile("draftprinter", ".txt");
        // The temp file is the draft printer's output; deleteOnExit removes it when the JVM ends.
        printed.deleteOnExit();
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        // The printer name is the file path followed by ":ascii", so the draft printer writes its
        // text into that file.
        Workstation.currentWorkstation().setPosPrinter(printed.getPath() + ":ascii");
        try {
            new DraftPrepaidCardReport(Workstation.currentWorkstation().getPosPrinter(), new PrepaidCardReportData(
                    new CardSummary(card), Collections.<CardForm.CardEventSummary>emptyList())).printOnPosPrinter();
        } finally {
            // Restores the workstation's previous printer even if printing throws, so later tests
            // keep their printer.
            Workstation.currentWorkstation().setPosPrinter(posPrinter);
        }
        // Decoded as Cp852 to read back the bytes the draft printer wrote.
        String text = new String(Files.readAllBytes(printed.toPath()), "Cp852");
        // (?s) lets '.' match line breaks, so the card code and then ": 2" may sit on different
        // lines of the slip.
        assertTrue(text, text.matches("(?s).*C-5005.*:\\s+2\\s.*"));
    }

    @Test
    public void receiptAwardsThePointsOfThePointsCardOnItsOrder() throws Exception {
        // Runs on the event thread because the receipt process and the setting changes are
        // expected to run there.
        ProgramDatabase.onEventThread(() -> {
            // the tax rates changed on entry, as the main window has them changed
            User clerk = User.currentUser();
            ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "mgprok", "");
            new SlovenianJul2013VatChanger().applyChange();
            // Puts the clerk back as the current user after the VAT change, which was applied
            // while the other user was logged in.
            Globals.getInstance().setUser(clerk);
            // Selects the points card plug-in for this test only; the finally block clears it
            // again.
            OrganizationUnitSettings.getInstance().setCardPluginClassName("LassanaCardPlugin");
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                Card card = new Card("C-4004");
                card.save(session);
                SalesOrder order = ServerIntegration.createSalesOrder(session, null);
                // Four lunches at 7.50 make 30.00.
                order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, lunch.getId(), new BigDecimal("4")));
                order.setCard(card);
                order.save(session);
                // the invoice of the touch-screen forms' cash receipt
                new IssueReceiptProcess(null, session, order) {
                    {
                        // An instance initializer of the anonymous subclass, so issueInvoice runs
                        // right after the constructor with this session and order.
                        issueInvoice();
                    }
                };
                tx.commit();

                // 30,00 of services earn a point for each 3,00
                assertEquals(0, new BigDecimal("10").compareTo(card.getPointBalance(null)));
            } finally {
                // Clears the plug-in even when an assertion fails, so other tests don't run with
                // the points plug-in.
                OrganizationUnitSettings.getInstance().setCardPluginClassName(null);
                session.close();
            }
        });
    }
}
