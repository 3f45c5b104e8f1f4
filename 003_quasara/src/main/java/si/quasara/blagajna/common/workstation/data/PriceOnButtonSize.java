/*
 * Defines three sizes for prices drawn on buttons. Each size has a Long code for storage and a
 * font-size factor, and fromLongValue turns a stored code back into a size.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PriceOnButtonSize implements Localized {

	NORMAL(0l, 0.6f),
	INCREASED(1l, 0.8f),
	BIG(2l, 1f);

	private Long longValue;
	private float fontSizeFactor;

	private PriceOnButtonSize(Long longValue, float fontSizeFactor) {
		this.longValue = longValue;
		this.fontSizeFactor = fontSizeFactor;
	}

	/**
	 * Codes with no match fall back to NORMAL, and so does null: 5 or null gives NORMAL with
	 * factor 0.6.
	 */
	public static PriceOnButtonSize fromLongValue(Long longValue) {
		if (longValue != null) {
			for (PriceOnButtonSize size : PriceOnButtonSize.values()) {
				if (size.getLongValue().equals(longValue)) {
					return size;
				}
			}
		}
		return NORMAL;
	};

	public Long getLongValue() {
		return longValue;
	}

	public float getFontSizeFactor() {
		return fontSizeFactor;
	}

	public String toLocalizedString() {
		return I18n.i18n("PriceOnButtonSize." + name());
	}

}
