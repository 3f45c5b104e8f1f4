/*
 * Replaces each Localized tree node with its localized string before Swing's default tree renderer
 * draws it, which keeps the usual icons and selection colors.
 */
package si.quasara.common.gui.renderer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import si.quasara.common.i18n.Localized;

/**
 * Shows Localized tree nodes through toLocalizedString.
 */
public class LocalizedTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Any other node is passed on unchanged, so the default renderer shows its toString.
        Object text = value instanceof Localized ? ((Localized) value).toLocalizedString() : value;
        return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus);
    }
}
