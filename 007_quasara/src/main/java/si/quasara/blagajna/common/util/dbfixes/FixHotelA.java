/*
 * Assigns a single bookkeeping account to the purchasing product types in two fixed product type
 * groups. Types in the first group get account 30000 and types in the second get account 41000.
 * For each such type it also rewrites the account on order lines of that type whose order is tied
 * to a received invoice. All changes share one transaction, committed at the end. There is no
 * explicit rollback, and the session is closed in finally whether or not the commit happened.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.accounting.dao.BookKeepingAccountDAO;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixHotelA extends AbstractDbFix {
    public static final Logger LOG = Logger.getLogger(DbFix.class);

    /**
     * The group ids are matched against each product type's group id. Types in other groups, or
     * with no group, are left as they are.
     */
    private static final long GROUP_FOOD_ID = 10000;
    private static final long GROUP_DRINKS_ID = 11000;

    @Override
    public void run(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(null, "Popravljam konte...");
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            BookKeepingAccountDAO bookKeepingAccountDAO = BookKeepingAccountDAO.getInstance(session);
            BookKeepingAccount foodAccount = bookKeepingAccountDAO.findById(30000L, false);
            BookKeepingAccount drinksAccount = bookKeepingAccountDAO.findById(41000L, false);

            ProductTypeDAO productTypeDAO = ProductTypeDAO.getInstance(session);
            List<ProductType> productTypes = productTypeDAO.findAll();
            for (ProductType productType : productTypes) {
                // Only purchasing product types are changed; all others are skipped.
                if (productType.isPurchasing()) {
                    ProductTypeGroup productTypeGroup = productType.getProductTypeGroup();
                    if (productTypeGroup != null) {
                        if (productTypeGroup.getId().longValue() == GROUP_FOOD_ID) {
                            updateProduct(session, foodAccount, productType);
                        } else if (productTypeGroup.getId().longValue() == GROUP_DRINKS_ID) {
                            updateProduct(session, drinksAccount, productType);
                        }
                    }
                }
            }

            // The changes made to the loaded ProductType collections are written when this commit
            // flushes the session, together with the bulk updates already run.
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Used for both groups. The account passed in replaces the whole account set of the product
     * type and is also written to the matching order lines.
     */
    private void updateProduct(Session session, BookKeepingAccount foodAccount, ProductType productType) {
        // The collection is cleared and then refilled with one element, so afterwards the type has
        // exactly this one account.
        productType.getBookKeepingAccounts().clear();
        productType.getBookKeepingAccounts().addAll(Collections.singleton(foodAccount));
        // This bulk update only touches order lines of this product type that appear among the
        // order lines of an order linked from a ReceivedInvoice. Other order lines of the type
        // keep their old account.
        Query q = session.createQuery("UPDATE OrderLine ol SET ol.bookKeepingAccount = :newAccount WHERE ol.productType = :pt AND EXISTS (SELECT 1 FROM ReceivedInvoice ri JOIN ri.order o JOIN o.orderLines ol1 WHERE ol1.id = ol.id)");
        q.setParameter("pt", productType);
        q.setParameter("newAccount", foodAccount);
        q.executeUpdate();
    }

    @Override
    public String getDescription() {
        return "Popravi konte skladno z zahtevo hotela.";
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }
}
