/*
 * Walks every deleted catalog product and flags its product type as deleted when the type is not
 * yet deleted and getFirstCatalogProduct returns null for it. All saves share one transaction,
 * which is committed once at the end.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * V bazah kjer ne uporabljajo artiklov uskladi pobrisane katalogške artikle z artikli.
 */
public class SynchronizeDeletedFlagsCatalogAndProducts extends AbstractDbFix {

    private static final Logger LOG = Logger.getLogger(SynchronizeDeletedFlagsCatalogAndProducts.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            // The transaction is not kept in a variable; it is committed through getTransaction,
            // and on an exception there is no commit and the session is just closed.
            session.beginTransaction();
            for (CatalogProduct deletedCatalogProduct : CatalogProductDAO.getInstance(session).findDeleted()) {
                ProductType productType = deletedCatalogProduct.getProductType();
                // Catalog products without a product type, and types already flagged deleted, are
                // left alone.
                if (productType != null) {
                    if (!productType.isDeleted()) {
                        CatalogProduct nonDeletedCatalogProduct = productType.getFirstCatalogProduct();
                        if (nonDeletedCatalogProduct == null) {
                            LOG.info("Setting deleted flag on true for product " + productType.getName() + " (" + productType.getId() + ")");
                            productType.setDeleted(true);
                            productType.save(session);
                        }
                    }
                }
            }
            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "V bazah kjer ne uporabljajo artiklov uskladi pobrisane katalogške artikle z artikli.";
    }
}
