/*
 * Scales screen components in four steps, each with a general magnifying factor and a smaller font
 * factor. Labels come from keys such as ScreenComponentsSize.LARGE.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ScreenComponentsSize implements Localized{

	/**
	 * Fonts grow more slowly than components: EXTRA_LARGE_WIDE enlarges components by 1.6 but
	 * fonts only by 1.2.
	 */
	NORMAL(1.0f, 1.0f),
	LARGE(1.15f, 1.08f),
	EXTRA_LARGE(1.3f, 1.15f),
	EXTRA_LARGE_WIDE(1.6f, 1.2f);

	private float magnifyingFactor;
	private float fontMagnifyingFactor;

	private ScreenComponentsSize(float m, float f) {
		this.magnifyingFactor = m;
		this.fontMagnifyingFactor = f;
	}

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
