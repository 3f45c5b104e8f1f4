/*
 * Enumerates the optional application modules and supplies a localized name for each, looked up
 * under the key "AdvantikModule." plus the constant name. valuesSortedByLocalizedName returns a
 * new, modifiable list of all constants ordered alphabetically by those names in the current
 * translations.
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

public enum AdvantikModule implements Localized {

	ATTACHMENTS,
	CRM,
	TICKETS,
	LABEL_PRINTING,
	SUPPLIER_PRICELISTS,
	NUTRITION_CALCULATION,
	TAX_TYPES_ON_PRICELISTS,
	MANUFACTURING,

	SERVICE,

	BOOKKEEPING,

	ORDERMAN,

	RESERVATIONS,

	GUEST_PRESENCES,
	ORDER_VARIANTS,
	VENDING,

	POS,
	INWARD_CONSIGNMENT,
	OUTWARD_CONSIGNMENT,
	REVERSES,
	
	DAILY_OFFERS,
	WEIGHING_INVENTORY,
	ORDER_PREPARATION,
	PURCHASE_ORDERS,
	REGISTRATIONS,
	IBUTTON,
	CUSTOM_PROPERTIES,

	EXPORT_MFERAC,
	EXPORT_MINIMAX,
	EXPORT_SAOP,
	EXPORT_BIROKRAT,
	EXPORT_VOD,
	EXPORT_OPAL,

	EXPORT_VASCO,

	EXPORT_GASTRODAT_INVOICES,

	EPOBOT,
	PERSON_PHOTOS,

	ABSOLUTE_READ,

	EXPORT_ERACUNI,

	/**
	 * Fiscalisation for Croatia.
	 */
	FISCALISATION_CRO,

	FISCALISATION_AUT,
	INVENTORY_KEEPING,
	SMS_SENDER,
	IMPORT_EDIT_BANK_STATEMENTS,
	TRADE_REPORT,
	NORMASOFT_EUROTAS,
	ESLOG,
	RECEIPTS_IMPORT,
	EXPORT_ORKI,
	EXPORT_GSTOCK,
	POINTS_PLUGIN,
	NABIS,
	DATA_IMPORT,
	QUOTATIONS,
	ADVANCE_PAYMENT_DOCUMENTS,
	INTERNAL_CONSUMPTIONS,
	CONSUMPTIONS,
	WRITE_OFFS,
	;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("AdvantikModule." + name());
	}

	/**
	 * Returns AdvantikModules sorted by {@link #toLocalizedString()}.
	 * If two messages are the same they are sorted by declaration order.
	 */
	public static List<AdvantikModule> valuesSortedByLocalizedName() {
		List<AdvantikModule> list = new ArrayList<AdvantikModule>(
			Arrays.asList(values())
		);
		Collections.sort(list, new Comparator<AdvantikModule>() {

			@Override
			public int compare(AdvantikModule o1, AdvantikModule o2) {
				// Null labels compare as empty strings, so a module without a label sorts before
				// every module with a non-empty one instead of causing an exception.
				int compare = StringUtils.emptyIfNull(
					o1.toLocalizedString()).compareTo(
					StringUtils.emptyIfNull(o2.toLocalizedString()));
				if (compare != 0) {
					return compare;
				}
				// Equal labels fall back to declaration order: if EXPORT_MFERAC and EXPORT_SAOP
				// both read "Export", EXPORT_MFERAC comes first. Moving constants within the enum
				// therefore changes how such ties are ordered.
				return o1.compareTo(o2);
			}

		});
		return list;
	}
}
