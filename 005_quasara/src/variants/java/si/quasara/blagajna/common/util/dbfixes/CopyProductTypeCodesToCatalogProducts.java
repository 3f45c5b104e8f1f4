/*
 * Overwrites the code of every catalog product with its product type's code, in one Hibernate
 * transaction that is committed only if every product is processed.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class CopyProductTypeCodesToCatalogProducts extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			for (CatalogProduct catalogProduct : CatalogProductDAO.getInstance(session).findAll()) {
				// No explicit save follows, so the new codes reach the database through the commit
				// only if the products from findAll are managed by this session.
				catalogProduct.setCode(catalogProduct.getProductType().getCode());
			}
			tx.commit();
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Kopiraj šifre artiklov na kataloške artikle";
	}
}
