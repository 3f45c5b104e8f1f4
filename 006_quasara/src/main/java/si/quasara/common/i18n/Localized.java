package si.quasara.common.i18n;

/**
 * Interface for objects which are localised.
 */
public interface Localized {

	/**
	 * Returns the object's text in the current locale, for display.
	 */
	public String toLocalizedString();
}
