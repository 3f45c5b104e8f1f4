/*
 * The shared view of menus and menu items: their text and enclosing submenu item.
 */
package si.quasara.common.gui.mgwidget;

import javax.swing.JMenuItem;

public interface MgMenuElement {
	String getText();
	JMenuItem getParentMenuItem();
}
