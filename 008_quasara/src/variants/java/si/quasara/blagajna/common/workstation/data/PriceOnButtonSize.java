/*
 * Lists the sizes for prices shown on buttons, each with a stored numeric code and a font scale
 * factor; fromLongValue maps a stored code back to a constant.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PriceOnButtonSize implements Localized {

    NORMAL(0L, 1.0f),
    INCREASED(1L, 1.4f),
    BIG(2L, 1.8f);

    private Long longValue;
    private float fontSizeFactor;

    PriceOnButtonSize(Long longValue, float fontSizeFactor) {
        this.longValue = longValue;
        this.fontSizeFactor = fontSizeFactor;
    }

    public static PriceOnButtonSize fromLongValue(Long longValue) {
        // Null or unknown codes fall back to NORMAL: 2 gives BIG, 5 gives NORMAL.
        if (longValue != null) {
            for (PriceOnButtonSize size : PriceOnButtonSize.values()) {
                // equals compares the boxed Long values; == would compare references.
                if (size.getLongValue().equals(longValue)) return size;
            }
        }

        return NORMAL;
    }

	public Long getLongValue() {
        return longValue;
    }

    /**
     * 1.0, 1.4 or 1.8 by constant, so BIG means 1.8 times the base font size.
     */
    public float getFontSizeFactor() {
        return fontSizeFactor;
    }

    public String toLocalizedString() {

        return I18n.i18n("PriceOnButtonSize." + name());
    }
}
