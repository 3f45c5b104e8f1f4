package si.quasara.common.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide a single location for all the {@link I18n} elements as well as for
 * values which cannot be defined in the {@link I18n} but need to be kept along
 * such as the mnemonics.
 * 
 */
public class WidgetI18n {

	/** The base i18n key for this widget */
	private String baseKey;

	/** The text and the mnemonic index */
	private TextAndMnemonic textAndMnemonic;

	/** The tooltip text */
	private String tooltipText;

	/** The icon */
	private String icon;

	/** Possible additional properties (optional!) */
	private Map<String, String> additionalProperties = new HashMap<String, String>(); 
	
	/**
	 * A constructor which accepts all the parameters.
	 * 
	 * @param baseKey
	 *            the base key for this I18N.
	 * @param textAndMnemonic
	 *            the text and mnemonic value
	 * @param tooltipText
	 *            the tooltip text
	 * @param icon
	 *            the icon
	 * @param additionalProperties
	 *            Possible additional values (alternating: PropertyName, PropertyValue, PropertyName, Value, AND SO ON)
	 */
	public WidgetI18n(String baseKey, TextAndMnemonic textAndMnemonic, String tooltipText, String icon,
			String... additionalProperties) {
		this.baseKey = baseKey;
		this.textAndMnemonic = textAndMnemonic;
		this.tooltipText = tooltipText;
		this.icon = icon;
		//Rad gre v while loop po 2 indexe naprej - tako smo zagotovili,
		//da ne poberemo posebej imena lastnosti in posebej vrednosti lastnosti, ker je lahko vrednost = null!
		int i = 0;
		// Arguments must come in name/value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException when the last name has no value. A repeated name keeps
		// its last value.
		while (i < additionalProperties.length) {
			String propertyName = additionalProperties[i++];
			String propertyValue = additionalProperties[i++];
			this.additionalProperties.put(propertyName, propertyValue);
		}
	}

	public String getBaseKey() {
		return baseKey;
	}

	public TextAndMnemonic getTextAndMnemonic() {
		return textAndMnemonic;
	}

	/**
	 * These delegate to textAndMnemonic, which the constructor does not check for null.
	 */
	public String getTextDefaultValue() {
		return textAndMnemonic.getText();
	}

	public String toZZI18n() {
		return getBaseKey();
	}

	public int getMnemonicIndex() {
		return textAndMnemonic.getMnemonicIndex();
	}

	/**
	 * Return the char which is mnemonic
	 */
	public int getMnemonicChar() {
		return textAndMnemonic.getMnemonicChar();
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Returns the map this object holds, so changes made by the caller are seen here too.
	 */
	public Map<String, String> getAdditionalProperties() {
		return additionalProperties;
	}

}
