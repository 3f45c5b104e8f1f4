/*
 * Defines the fixed set of application modules, each tied to one group when its constant is built.
 * A module's display text comes from an I18n key formed from its constant name. The sorting helper
 * copies all constants and orders them by that localized text, breaking ties by declaration order.
 * The group overload starts from that sorted list and keeps only matching modules, so its result
 * is alphabetical too. Both helpers build a new list on each call.
 */
package si.quasara.blagajna;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

/**
 * Advantik modules, each belonging to a module group.
 */
public enum AdvantikModule implements Localized {
	
	/**
	 * Each constant passes its group to the constructor, and the group overload of
	 * valuesSortedByLocalizedName filters on that group. Declaration order decides ties when two
	 * localized names are equal.
	 */
	ATTACHMENTS(AdvantikModuleGroup.INVOICING),
	CRM(AdvantikModuleGroup.QUASARA),
	SUPPLIER_PRICELISTS(AdvantikModuleGroup.MNZ),
	NUTRITION_CALCULATION(AdvantikModuleGroup.MNZ),
	TAX_TYPES_ON_PRICELISTS(AdvantikModuleGroup.OTHER),
	MANUFACTURING(AdvantikModuleGroup.OTHER),
	SERVICE(AdvantikModuleGroup.QUASARA),
	BOOKKEEPING(AdvantikModuleGroup.OTHER),
	ORDERMAN(AdvantikModuleGroup.BASIC),
	VENDING(AdvantikModuleGroup.EXTERNAL_PROGRAMS),
	POS(AdvantikModuleGroup.BASIC),
	INWARD_CONSIGNMENT(AdvantikModuleGroup.RETAIL),
	OUTWARD_CONSIGNMENT(AdvantikModuleGroup.RETAIL),
	REVERSES(AdvantikModuleGroup.QUASARA),
	DAILY_OFFERS(AdvantikModuleGroup.FOOD_SERVICE),
	WEIGHING_INVENTORY(AdvantikModuleGroup.INVENTORY),
	INVENTORY_REORDERING(AdvantikModuleGroup.INVENTORY),
	ORDER_PREPARATION(AdvantikModuleGroup.BASIC),
	PURCHASE_ORDERS(AdvantikModuleGroup.OTHER),
	REGISTRATIONS(AdvantikModuleGroup.FOOD_SERVICE),
	IBUTTON(AdvantikModuleGroup.BASIC),
	EXPORT_MFERAC(AdvantikModuleGroup.EXPORT),
	EXPORT_MINIMAX(AdvantikModuleGroup.EXPORT),
	EXPORT_SAOP(AdvantikModuleGroup.EXPORT),
	EXPORT_VOD(AdvantikModuleGroup.EXPORT),
	EXPORT_VASCO(AdvantikModuleGroup.EXPORT),
	EXPORT_LARGO(AdvantikModuleGroup.DEPRECATED),
	ABSOLUTE_READ(AdvantikModuleGroup.EXTERNAL_PROGRAMS),
	FISCALISATION_AUT(AdvantikModuleGroup.OTHER),
	INVENTORY_KEEPING(AdvantikModuleGroup.INVENTORY),
	SMS_SENDER(AdvantikModuleGroup.QUASARA),
	IMPORT_EDIT_BANK_STATEMENTS(AdvantikModuleGroup.INVOICING),
	ESLOG(AdvantikModuleGroup.INVOICING),
	ESLOG_BIZBOX(AdvantikModuleGroup.INVOICING),
	RECEIPTS_IMPORT(AdvantikModuleGroup.OTHER),
	EXPORT_ORKI(AdvantikModuleGroup.EXPORT),
	POINTS_PLUGIN(AdvantikModuleGroup.OTHER),
	DATA_IMPORT(AdvantikModuleGroup.OTHER),
	QUOTATIONS(AdvantikModuleGroup.BASIC),
	ADVANCE_PAYMENT_DOCUMENTS(AdvantikModuleGroup.INVOICING),
	INTERNAL_CONSUMPTIONS(AdvantikModuleGroup.BASIC),
	CONSUMPTIONS(AdvantikModuleGroup.BASIC),
	WRITE_OFFS(AdvantikModuleGroup.BASIC),
	COUPONS(AdvantikModuleGroup.OTHER),
	DELIVERIES_CHECKOUTS(AdvantikModuleGroup.OTHER),
	SERVICE_AGENTS(AdvantikModuleGroup.QUASARA),
	TURNOVER_TYPE(AdvantikModuleGroup.INVOICING),
	TIPS(AdvantikModuleGroup.OTHER),
	TIPS_IN_CASH(AdvantikModuleGroup.OTHER),
	TIPS_CALCULATOR(AdvantikModuleGroup.OTHER),
	TIPS_ON_ORIGINAL_INVOICES(AdvantikModuleGroup.OTHER),
	TIME_PRODUCTS(AdvantikModuleGroup.OTHER),
	CASH_BOOK(AdvantikModuleGroup.OTHER),
	CARDS_POS_PAYMENTS(AdvantikModuleGroup.OTHER),
	CUSTOM_PROPERTIES(AdvantikModuleGroup.OTHER),
	EPOBOT(AdvantikModuleGroup.DEPRECATED),
	EXPORT_ERACUNI(AdvantikModuleGroup.DEPRECATED),
	EXPORT_GASTRODAT_INVOICES(AdvantikModuleGroup.EXPORT),
	EXPORT_GSTOCK(AdvantikModuleGroup.EXPORT),
	FISCALISATION_CRO(AdvantikModuleGroup.DEPRECATED),
	GUEST_PRESENCES(AdvantikModuleGroup.OTHER),
	NABIS(AdvantikModuleGroup.EXTERNAL_PROGRAMS),
	NORMASOFT_EUROTAS(AdvantikModuleGroup.DEPRECATED),
	ORDER_VARIANTS(AdvantikModuleGroup.OTHER),
	PERSON_PHOTOS(AdvantikModuleGroup.DEPRECATED),
	RESERVATIONS(AdvantikModuleGroup.DEPRECATED),
	TICKETS(AdvantikModuleGroup.OTHER),
	TRADE_REPORT(AdvantikModuleGroup.OTHER),
	;
	
	/**
	 * Set once in the constructor and never changed; every constant shown passes a non-null group.
	 */
	private final AdvantikModuleGroup group;

	private AdvantikModule(AdvantikModuleGroup group) {
		this.group = group;
	}

	@Override
	public String toLocalizedString() {
		// The lookup key is the constant name behind a fixed prefix, so CRM looks up
		// "AdvantikModule.CRM"; renaming a constant changes its key.
		return I18n.i18n("AdvantikModule." + name());
	}
	
	public static List<AdvantikModule> valuesSortedByLocalizedName(AdvantikModuleGroup group) {
		List<AdvantikModule> allValues = valuesSortedByLocalizedName();
		List<AdvantikModule> filtered = new ArrayList<>();
		for (AdvantikModule module : allValues) {
			// Identity comparison is enough because each enum constant has exactly one instance. A
			// null group matches no shown constant and yields an empty list.
			if (group == module.group) {
				filtered.add(module);
			}
		}
		return filtered;
	}
	
	public static List<AdvantikModule> valuesSortedByLocalizedName() {
		// Copying into an ArrayList means the caller gets its own resizable list, and sorting
		// never touches the array from values().
		List<AdvantikModule> list = new ArrayList<>(Arrays.asList(values()));
		Collections.sort(list, new Comparator<AdvantikModule>() {

			@Override
			public int compare(AdvantikModule o1, AdvantikModule o2) {
				// String.compareTo orders by UTF-16 code units, not locale collation, so it is
				// case-sensitive: a name starting with "Z" sorts before one starting with "a".
				int compare = StringUtils.emptyIfNull(o1.toLocalizedString()).compareTo(StringUtils.emptyIfNull(o2.toLocalizedString()));
				if (compare != 0) {
					return compare;
				}
				// Enum compareTo uses declaration order, so two modules with identical localized
				// text always come back in the same order.
				return o1.compareTo(o2);
			}
		});
		return list;
	}
	
}
