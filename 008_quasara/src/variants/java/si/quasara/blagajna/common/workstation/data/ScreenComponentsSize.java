/*
 * Lists screen scaling levels, each with one factor for component dimensions and a smaller one for
 * fonts, so EXTRA_LARGE enlarges components by 30 percent but fonts by 15 percent.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ScreenComponentsSize implements Localized {

    NORMAL(1f, 1f),
    LARGE(1.15f, 1.08f),
    EXTRA_LARGE(1.30f, 1.15f);

    private float magnifyingFactor;
    private float fontMagnifyingFactor;

    private ScreenComponentsSize(float magnifyingFactor, float fontMagnifyingFactor) {
        this.magnifyingFactor = magnifyingFactor;
        this.fontMagnifyingFactor = fontMagnifyingFactor;
    }

    /**
     * Grows more slowly than getMagnifyingFactor, 1.08 against 1.15 for LARGE.
     */
    public float getFontMagnifyingFactor() {
        return fontMagnifyingFactor;
    }

    public float getMagnifyingFactor() {
        return magnifyingFactor;
    }

    public String toLocalizedString() {

        return I18n.i18n("ScreenComponentsSize." + name());
    }
}
