/*
 * Goes through every catalog product that findDeleted returns. When that product's type is not yet
 * deleted and getFirstCatalogProduct returns null, it marks the type deleted, saves it and logs
 * the change. All lookups and saves share one session and one transaction, committed at the end.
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

public class SynchronizeDeletedFlagsCatalogAndProducts extends AbstractDbFix {
		
	private static final Logger LOG = Logger.getLogger(SynchronizeDeletedFlagsCatalogAndProducts.class);

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			session.beginTransaction();
			
			for (CatalogProduct deletedCatalogProduct : CatalogProductDAO.getInstance(session).findDeleted()) {
				ProductType productType = deletedCatalogProduct.getProductType();
				// Products without a type, or whose type is already deleted, are skipped. A type
				// reached through several deleted catalog products is changed only the first time,
				// because later passes see it as deleted.
				if (productType != null && !productType.isDeleted()) { // Check if all catalog products are deleted
					CatalogProduct nonDeletedCatalogProduct = productType.getFirstCatalogProduct();
					if (nonDeletedCatalogProduct == null) {
						LOG.info("Setting deleted flag on true for product " + productType.getName() + " (" + productType.getId() + ")");						
						productType.setDeleted(true);
						productType.save(session);						
					}
				}
			}
			
			// If an exception is thrown before this point, nothing is committed and the finally
			// block only closes the session.
			session.getTransaction().commit();
		} finally {
			session.close();			
		}		
	}

	@Override
	public String getDescription() {
		return "V bazah kjer ne uporabljajo artiklov uskladi pobrisane prodajne artikle z artikli.";
	}

}
