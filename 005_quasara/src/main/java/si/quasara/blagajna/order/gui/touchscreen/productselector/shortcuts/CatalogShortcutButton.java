/*
 * A sales button that shows one catalog shortcut: its text, an optional display colour, and a
 * decoration chosen by shortcut type. Entry shortcuts are decorated from their catalog entry and
 * get tooltips that depend on the entry kind. Custom-property and course shortcuts get an italic
 * font and a localized bottom-right tag.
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

    public CatalogShortcutButton(CatalogShortcut shortcut) {
        setShortcut(shortcut);
    }

    public CatalogShortcut getShortcut() {
        return shortcut;
    }

    public void setShortcut(CatalogShortcut shortcut) {
        this.shortcut = shortcut;
        // A null shortcut blanks the text, label and background, which leaves an empty button.
        if (shortcut == null) {
            setText("");
            setBottomRightLabel(null);
            setBackground(null);
        } else {
            switch (shortcut.getType()) {
            case CATALOG_ENTRY:
                decorateButton(shortcut.getCatalogEntry());
                break;
            case CUSTOM_PROPERTY:
                setBottomRightLabel(new JLabel(I18n.i18n("CatalogShortcutButton.PropertyButton", "[prop]")));
                setFont(getFont().deriveFont(Font.ITALIC));
                break;
            case COURSE:
                setBottomRightLabel(new JLabel(I18n.i18n("CatalogShortcutButton.CourseButton", "[course]")));
                setFont(getFont().deriveFont(Font.ITALIC));
                break;
            }
            // Set after the type branch, so the shortcut's own text replaces any text the
            // decoration set.
            setText(shortcut.getText());
            // The shortcut's display colour is applied only when the button uses display colours.
            // Otherwise the background is left as it was.
            if (isUseDisplayColor()) {
                setBackground(shortcut.getDisplayColor());
            }
        }
    }

    public void refreshPrice() {
        // Passes the shortcut's catalog entry to the inherited SalesButton.refreshPrice.
        refreshPrice(shortcut.getCatalogEntry());
    }

    @Override
    public String getToolTipText() {
        // Only catalog-entry shortcuts get tooltips, worded differently for a category, a product
        // or a comment. Every other case returns null, which Swing treats as no tooltip.
        if (shortcut != null && shortcut.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
            CatalogEntry catalogEntry = shortcut.getCatalogEntry();
            if (catalogEntry instanceof CatalogCategory) {
                CatalogCategory catalogCategory = (CatalogCategory) catalogEntry;
                return I18n.i18n("CatalogShortcutButton.CatalogCategory", "This is a category button.\nPress the button to open the category '{0}' and see its contents.", catalogCategory.getName());
            }
            if (catalogEntry instanceof CatalogProduct) {
                return ProductInfoTooltipHelper.getTooltip((CatalogProduct) catalogEntry);
            }
            if (catalogEntry instanceof CatalogComment) {
                CatalogComment comment = (CatalogComment) catalogEntry;
                return I18n.i18n("CatalogShortcutButton.CatalogComment", "This is a comment button.\nPress the button to add the comment '{0}' to the currently selected order line.", comment.getText());
            }
        }

        return null;
    }
}
