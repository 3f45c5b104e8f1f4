package si.quasara.blagajna.common.gui;

import si.quasara.common.gui.MultiComboBox;

/**
 * Class capable of producing text for multiple selected items in
 * a combobox.
 */
public interface MultiTextRenderer
{
	String render(MultiComboBox combo, Object[] selectedOptions);
	String renderToolTipText(MultiComboBox combo, Object[] selectedOptions);
	/**
	 * Renders a single value, as opposed to the array of selected options.
	 */
	String render(MultiComboBox combo, Object value);
}
