/*
 * Gives data access to bookkeeping accounts through one DAO per Hibernate session, and swaps one
 * account for another in every product type linked to the old one. The swap only changes the
 * account sets of the product types it loads. No save call is made, so the change is written only
 * when that session flushes those product types.
 */
package si.quasara.blagajna.accounting.dao;

import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.dao.CatalogEntityDAO;

public class BookKeepingAccountDAO extends CatalogEntityDAO<BookKeepingAccount, Long> {

	/**
	 * Private, so instances come only from getInstance.
	 */
	private BookKeepingAccountDAO(Session session) {
		super(BookKeepingAccount.class, session);
	}

	/**
	 * Builds a new DAO on each call, bound to the given session. Nothing is cached between calls.
	 */
	public static BookKeepingAccountDAO getInstance(Session session) {
		return new BookKeepingAccountDAO(session);
	}
	
	/**
	 * Product types are looked up through ProductTypeDAO on this DAO's own session. Removing
	 * before adding keeps each set free of the old account. If a product type already holds the
	 * new account, the set still keeps one copy. If both arguments are the same account, each set
	 * ends up unchanged.
	 */
	public void replaceBookKeepingAccountInProductTypes(BookKeepingAccount oldBookKeepingAccount, BookKeepingAccount newBookKeepingAccount) {
		List<ProductType> allByBookKeepingAccount = ProductTypeDAO.getInstance(getSession()).findAllByBookKeepingAccount(oldBookKeepingAccount);
		for (ProductType productType : allByBookKeepingAccount) {
			Set<BookKeepingAccount> bookKeepingAccounts = productType.getBookKeepingAccounts();
			bookKeepingAccounts.remove(oldBookKeepingAccount);
			bookKeepingAccounts.add(newBookKeepingAccount);
		}
	}
	
}
