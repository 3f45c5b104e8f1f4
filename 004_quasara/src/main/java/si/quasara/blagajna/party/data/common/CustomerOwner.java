/*
 * Lists the owners a customer can be assigned to, gives each a translated label and offers
 * per-country subsets for selection lists.
 */
package si.quasara.blagajna.party.data.common;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CustomerOwner implements Localized {

	QUASARA,
	MICROCOCKTAIL,
	DONIK,
	KAVNIK,
	GLAVAN,
	ESC,
	ROTO_DINAMIC,
	KRESIMIR_SORIC,
	PROSOFT,
	EMILIJO_MACESIC,
	IGOR_RADOVIC,
	TOMISLAV_DOLIBASIC,
	VEDRAN_HROMALIC,
	NET_INFORMATIKA,
	EVROS;

	/**
	 * Looks up a key built from the constant's name, e.g. CustomerOwner.DONIK for DONIK, so
	 * renaming a constant needs a matching translation key.
	 */
	@Override
	public String toLocalizedString() {
		return I18n.i18n("CustomerOwner." + name());
	}

	/**
	 * sloValues and croValues are hand-kept subsets, and QUASARA is in both. A new constant
	 * appears in neither list until it is added by hand.
	 */
	public static List<CustomerOwner> sloValues() {
		List<CustomerOwner> values = new ArrayList<>();
		values.add(QUASARA);
		values.add(MICROCOCKTAIL);
		values.add(DONIK);
		values.add(KAVNIK);
		values.add(GLAVAN);
		values.add(NET_INFORMATIKA);
		values.add(EVROS);
		return values;
	}

	/**
	 * Returns a fresh list on every call, so a caller may change it without affecting others;
	 * MICROCOCKTAIL, DONIK, KAVNIK, GLAVAN, NET_INFORMATIKA and EVROS appear only in sloValues.
	 */
	public static List<CustomerOwner> croValues() {
		List<CustomerOwner> values = new ArrayList<>();
		values.add(QUASARA);
		values.add(ESC);
		values.add(ROTO_DINAMIC);
		values.add(KRESIMIR_SORIC);
		values.add(PROSOFT);
		values.add(EMILIJO_MACESIC);
		values.add(IGOR_RADOVIC);
		values.add(TOMISLAV_DOLIBASIC);
		values.add(VEDRAN_HROMALIC);
		return values;
	}
}
