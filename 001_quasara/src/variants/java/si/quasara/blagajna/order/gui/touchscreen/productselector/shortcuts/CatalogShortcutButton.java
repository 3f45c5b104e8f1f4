/*
 * A touch-screen sales button that shows one catalog shortcut. setShortcut stores the shortcut and
 * redraws the text, background and bottom-right marker from it. getToolTipText builds the hover
 * text from that same stored shortcut. Entry shortcuts are styled through the inherited
 * decorateButton, and course shortcuts get an italic font and a course marker.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts;

import java.awt.Font;

import javax.swing.JLabel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.gui.touchscreen.productselector.ProductInfoTooltipHelper;
import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;

public class CatalogShortcutButton extends SalesButton {
    private CatalogShortcut shortcut;

    public CatalogShortcutButton(CatalogShortcut catalogShortcut) {
        setShortcut(catalogShortcut);
    }

    public CatalogShortcut getShortcut() {
        return shortcut;
    }

    public void setShortcut(CatalogShortcut shortcut) {
        this.shortcut = shortcut;
        // A null shortcut turns this into a blank button: empty text, no marker and the default
        // background.
        if (shortcut == null) {
            setText("");
            setBottomRightLabel(null);
            setBackground(null);
        } else {
            // There is no default branch, so a type other than these two gets only the text and
            // the colour below.
            switch (shortcut.getType()) {
                case CATALOG_ENTRY:
                    decorateButton(shortcut.getCatalogEntry());
                    break;
                case COURSE:
                    setBottomRightLabel(new JLabel(I18n.i18n("CatalogShortcutButton.CourseButton", "[course]")));
                    // The italic font is derived from the current font, so the size and family
                    // stay the same.
                    setFont(getFont().deriveFont(Font.ITALIC));
                    break;
            }
            setText(shortcut.getText());
            // The background follows the shortcut's colour only when display colours are on.
            // Otherwise the current background is left as it is.
            if (isUseDisplayColor()) {
                setBackground(shortcut.getDisplayColor());
            }
        }
    }

    /**
     * Passes the shortcut's entry to the inherited overload. It needs a non-null shortcut, because
     * the field is dereferenced without a check.
     */
    public void refreshPrice() {
        refreshPrice(shortcut.getCatalogEntry());
    }

    @Override
    public String getToolTipText() {
        // Returns null (no tooltip) for a blank button, for non-entry shortcuts and for entry
        // classes not handled here.
        if (shortcut != null && shortcut.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            CatalogEntry catalogEntry = shortcut.getCatalogEntry();
            if (catalogEntry instanceof CatalogCategory) {
                CatalogCategory catalogCategory = (CatalogCategory) catalogEntry;
                return I18n.i18n("CatalogShortcutButton.CatalogCategory",
                        "This is a category button.\nPress the button to open the category '{0}' and see its contents.",
                        catalogCategory.getName());
            } else if (catalogEntry instanceof CatalogProduct) {
                return ProductInfoTooltipHelper.getTooltip((CatalogProduct) catalogEntry);
            } else if ((Object) catalogEntry instanceof CatalogComment) {
                CatalogComment comment = (CatalogComment) (Object) catalogEntry;
                return I18n.i18n("CatalogShortcutButton.CatalogComment",
                        "This is a comment button.\nPress the button to add the comment '{0}' to the currently selected order line.",
                        comment.getText());
            }
        }
        return null;
    }
}
