package si.quasara.common.gui.renderer;

import javax.swing.DefaultListCellRenderer;

/**
 * The base of the program's list cell renderers: a label per cell, as Swing's default renderer
 * draws it.
 */
public class MgDefaultListCellRenderer extends DefaultListCellRenderer {
}
