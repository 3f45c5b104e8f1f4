/*
 * Checks that saving a bank statement's form twice, with the mapped payment amount changed between
 * the saves, leaves one payment that carries the newer amount. All of it runs on the event thread.
 * The program's global session builds the data: a catalog product, a payment method for bank
 * transactions, a buyer, an invoice for the product, a bank account, and a statement whose single
 * line maps that invoice. Each form works in its own session, which closeSession ends, and the
 * final check reads through a separate fresh session.
 */
package si.quasara.blagajna.document.gui;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.document.data.BankStatement;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * A bank statement's lines mapped to invoices, saved in the statement's form. The form needs a
 * display (as under Xvfb); where there is none, the tests do not run.
 */
public class BankStatementFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_bankstatement_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void aChangedAmountIsPaidAnewOnTheSameLine() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            CatalogProduct advice = ProgramDatabase.addCatalogProduct(session, "Advice", "61.00");
            Transaction tx = session.beginTransaction();
            // The first payment method that is not deleted becomes the one for bank transactions.
            // get(0) fails if the list is empty.
            GlobalSettings.getInstance().setBankTransactionPaymentMethod(PaymentMethodDAO.getInstance(session).findNotDeleted().get(0));
            Organization buyer = new Organization(null, "Kupec d.o.o.", "", VatLiableType.NO, null);
            buyer.save(session);
            // A German unit's invoice is not fiscalised.
            Party.defaultParty().setMainGeographicAddress(new GeographicAddress(GeographicAddressType.MAIN, "Hauptstrasse 1", "10115", "Berlin", Country.GERMANY));
            Party.defaultParty().save(session);
            tx.commit();
            // The default party's country is read again after the commit, so the address changed
            // above takes effect before the invoice is issued.
            ProgramDatabase.readDefaultPartysCountryAnew();
            tx = session.beginTransaction();
            SalesOrder order = ServerIntegration.createSalesOrder(session, null);
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, advice.getId(), new BigDecimal("1")));
            order.setPurchaser(PartySummary.create(buyer));
            Invoice invoice = order.issueInvoiceAndDispatch();
            // The invoice is marked as newly created before the order is prepared and both are
            // saved.
            invoice.setNewlyCreated(true);
            order.prepare(session);
            order.save(session);
            invoice.save(session);
            Bank bank = new Bank("Banka");
            bank.save(session);
            BankStatementSettings account = new BankStatementSettings("Racun");
            account.setBank(bank);
            account.setNumber("SI56020100012345641");
            account.save(session);
            BankStatement statement = new BankStatement("1", new Date(), account);
            BankStatementLine line = new BankStatementLine("Kupec", "", "", "", "", new Money("61.00"));
            BankStatementLineMapping mapping = new BankStatementLineMapping(invoice);
            // The mapping pays the invoice's full 61.00, the same amount as the line.
            mapping.setPaymentAmount(new Money("61.00"));
            line.getBankStatementLineMappings().add(mapping);
            statement.getBankStatementLines().add(line);
            statement.save(session);
            tx.commit();

            // The first save pays the mapped amount; the next, with the amount changed as the line's
            // form changes it in the statement form's session, pays the new amount instead.
            BankStatementForm form = new BankStatementForm();
            form.setDataAndUpdateForm(statement, false);
            form.getUpdatedData();
            // The first form's session is closed before the second form opens its own and loads
            // the same statement again.
            form.closeSession();

            form = new BankStatementForm();
            form.setDataAndUpdateForm(statement, false);
            ((BankStatementLineMapping) form.getSession().get(BankStatementLineMapping.class, mapping.getId()))
                    .setPaymentAmount(new Money("40.00"));
            // The amount was changed on the mapping instance loaded in the second form's own
            // session, which is the instance getUpdatedData saves. An object from another session
            // is a different instance.
            form.getUpdatedData();
            form.closeSession();

            // A fresh session sees only what the form sessions committed.
            Session check = HibernateUtils.createSession();
            try {
                List<?> payments = check.createQuery("SELECT m.payment FROM BankStatementLineMapping m").list();
                // The payment of every mapping is listed. A size of one means the second save did
                // not leave a second payment next to the first.
                assertEquals(1, payments.size());
                // compareTo ignores scale, so 40.0 and 40.00 both match. The amount is taken in
                // the order's currency.
                assertEquals(0, new BigDecimal("40.00").compareTo(((Payment) payments.get(0)).getMoneyPaidInOrderCurrency().getAmount()));
            } finally {
                check.close();
            }
        });
    }
}
