/*
 * Contract for list renderers that can also return the text shown for an element.
 */
package si.quasara.common.gui.renderer;

import javax.swing.ListCellRenderer;

public interface StringListCellRenderer<ELEMENT> extends ListCellRenderer<Object> {

	public String getDisplayedText(ELEMENT element, int index);
}
