/*
 * Names the two sides of a bookkeeping account, gives each a localized label under the key
 * "BookKeepingAccountSide." plus the constant name, and maps them to and from single-letter
 * database codes.
 */
package si.quasara.blagajna.accounting.data;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.data.hibernate.MappedEnumUserType;
import si.quasara.common.i18n.Localized;

/**
 * Side of a bookkeeping account.
 */
public enum BookKeepingAccountSide implements Localized {

	DEBIT,

	CREDIT;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("BookKeepingAccountSide." + name());
	}
	
	/**
	 * @return the opposite side
	 */
	public BookKeepingAccountSide getOtherSide() {
		return equals(DEBIT) ? CREDIT : DEBIT;
	}

	/**
	 * Hibernate mapping in which the stored value "C" reads as CREDIT and "D" as DEBIT.
	 */
	public static class UserType extends MappedEnumUserType<BookKeepingAccountSide> {
		private static final Map<String, BookKeepingAccountSide> map;
		static {
			map = new HashMap<String, BookKeepingAccountSide>();
			map.put("C", BookKeepingAccountSide.CREDIT);
			map.put("D", BookKeepingAccountSide.DEBIT);
		}
	
		public UserType() {
			super(BookKeepingAccountSide.class, map);
		}
	}

}
