/*
 * A menu that hides items the current user has not picked for 30 days. Each item's last-use date
 * is stored in the user's internal properties, keyed by the texts of the item and its parent
 * items. The last two children are always a hidden separator and an expand item, and both add
 * overrides insert new entries before them. The expand item toggles between showing every
 * component and hiding stale hideable items. After hiding, it collapses doubled separators and
 * reopens the popup so its size fits the visible items.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.ArrowIcon;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

/**
 * A JMenu that "adapts" to user.
 *
 */
public class MgAdaptiveMenu extends MgMenu {

    /**
     * The l suffix makes the product long: 2,592,000,000 ms would overflow an int.
     */
    private static final long HIDE_AFTER_MS = 1000l * 60 * 60 * 24 * 30; // Hide unused options after 30 days (in ms)
    /**
     * One listener is shared by every item added through add(JMenuItem).
     */
    private MyMenuItemListener myMenuItemListener = new MyMenuItemListener();
    private JMenuItem expandMenuItem;
    private JSeparator expandSeparator;

    public MgAdaptiveMenu(WidgetI18n i18n) {
        super(i18n);
        createExpandMenuItem();
    }

    public MgAdaptiveMenu(WidgetI18n i18n, Privilege privilege) {
        super(i18n, privilege);
        createExpandMenuItem();
    }

    public void createExpandMenuItem() {
        // The guard stops a second call from adding another separator and expand item.
        if (expandMenuItem == null) {
            expandSeparator = new JSeparator();
            expandSeparator.setVisible(false);
            super.add(expandSeparator);
            expandMenuItem = new ExpandMenuItem();
            expandMenuItem.setIcon(new ArrowIcon(expandMenuItem, false));
            expandMenuItem.setFont(expandMenuItem.getFont().deriveFont(Font.BOLD));
            expandMenuItem.setVisible(false);
            super.add(expandMenuItem);
        }
    }

    @Override
    public Component add(Component c) {
        // Inserting at count minus 2 keeps the separator and expand item last. Example: with three
        // entries plus those two, the count is 5, so the new component goes to index 3. Components
        // added this way get no usage tracking.
        return super.add(c, getItemCount() - 2);
    }

    @Override
    public JMenuItem add(JMenuItem menuItem) {
        menuItem.addActionListener(myMenuItemListener);
        // Only items added here record their use when chosen.
        super.insert(menuItem, getItemCount() - 2);
        return menuItem;
    }

    private void markMenuItemUsed(JMenuItem menuItem) {
        // Storing the current date starts a new 30-day window.
        User.currentUser().getInternalProperties().setProperty(getKey(menuItem), new Date());
    }

    private boolean isFrequentlyUsed(JMenuItem menuItem) {
        Date lastUsedTimestamp = User.currentUser().getInternalProperties().getDateProperty(getKey(menuItem));
        if (lastUsedTimestamp == null) {
            // An item with no stored date counts as used now, so new items stay visible for their
            // first 30 days.
            markMenuItemUsed(menuItem);
            return true;
        } else {
            // Example: an item last used 31 days ago fails this test and is hidden on contract.
            return lastUsedTimestamp.getTime() + HIDE_AFTER_MS > System.currentTimeMillis();
        }
    }

    /**
     * The expandMenuItem is never hideable; MgMenuItems decide for themselves and all other items are hideable.
     */
    private boolean isHideable(JMenuItem menuItem) {
        if (menuItem == expandMenuItem) return false;
        if (menuItem instanceof MgMenuItem) {
            MgMenuItem mgMenuItem = (MgMenuItem) menuItem;
            return mgMenuItem.isHideable();
        }
        return true;
    }

    /**
     * Hides separators that are double.
     */
    private void hideDoubleSeparators() {
        // Walks the components in order. A separator followed by another separator, with only
        // invisible components in between, is hidden. This method only hides separators; it never
        // shows them again.
        JSeparator previousSeparator = null;
        for (int i = 0; i < this.getMenuComponentCount(); i++) {
            Component menuComponent = this.getMenuComponent(i);
            if (menuComponent instanceof JSeparator) {
                if (previousSeparator != null) {
                    previousSeparator.setVisible(false);
                }
                previousSeparator = (JSeparator) menuComponent;
            } else if (menuComponent.isVisible()) {
                previousSeparator = null;
            }
        }
    }

    private static String getKey(JMenuItem menuItem) {
        LinkedList<String> path = new LinkedList<String>();
        // The key is built from the item's text and the texts of its parent items, so renaming an
        // item, or showing it in another language, starts a new usage record.
        while (menuItem instanceof MgMenuElement) {
            MgMenuElement mgMenuItem = (MgMenuElement) menuItem;
            path.addFirst(mgMenuItem.getText());
            menuItem = mgMenuItem.getParentMenuItem();
        }
        return "MgAdaptiveMenu." + StringUtils.build(path, ".");
    }

    /**
     * Passes the selected menu items to markMenuItemUsed().
     */
    private class MyMenuItemListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because this listener is only attached to JMenuItems in
            // add(JMenuItem).
            markMenuItemUsed((JMenuItem) e.getSource());
        }
    }

    /**
     * Menu item that switches the menu between showing and hiding unused options.
     *
     */
    public class ExpandMenuItem extends JMenuItem {

        private Icon expandIcon = new ArrowIcon(this, false);
        private Icon contractIcon = new ArrowIcon(this, true);

        private ExpandMenuItem() {
            // Setting the state here also sets the initial icon and text.
            setSelected(false);
        }

        public void setSelected(boolean b) {
            super.setSelected(b);
            setIcon(b ? contractIcon : expandIcon);
            setText(b ?
                    I18n.i18n("MgAdaptiveMenu.ContractMenuItem.Text", "Hide unused options") :
                    I18n.i18n("MgAdaptiveMenu.ExpandMenuItem.Text", "Show unused options"));
        }

        /**
         * On mouse release, contracts the menu if it is expanded and expands it otherwise.
         */
        @Override
        protected void processMouseEvent(MouseEvent e) {
            // Acts on release and does not pass the event on, so the item's other mouse handling
            // never runs for it.
            if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                if (isSelected()) {
                    contractMenu();
                } else {
                    expandMenu();
                }
                e.consume();
            } else {
                super.processMouseEvent(e);
            }
        }

        /**
         * Hide menu items that are hideable and not frequently used.
         */
        public void contractMenu() {
            for (int i = 0; i < getItemCount(); i++) {
                JMenuItem menuItem = getItem(i);
                // We don't modify visibility of the separators or non-hideable items
                if (menuItem == null || !isHideable(menuItem)) continue;
                if (!isFrequentlyUsed(menuItem)) {
                    // Items are only hidden here; items hidden by an earlier contract stay hidden.
                    menuItem.setVisible(false);
                }
            }
            expandMenuItem.setSelected(false);
            // Runs after the items are hidden, since hiding items can leave separators next to
            // each other.
            hideDoubleSeparators();
            reshowMenu();
        }

        /**
         * Shows all menu components, expanding the menu.
         */
        public void expandMenu() {
            // Every menu component is made visible, including separators.
            for (int i = 0; i < getMenuComponentCount(); i++) {
                Component menuItem = getMenuComponent(i);
                if (menuItem == null) continue;
                menuItem.setVisible(true);
            }
            expandMenuItem.setSelected(true);
            reshowMenu();
        }

        /**
         * Hides the popup menu and shows it again at its origin.
         */
        private void reshowMenu() {
            // The origin is read before hiding. Hiding and showing again lays the popup out for
            // the new set of visible items.
            Point popupMenuOrigin = getPopupMenuOrigin();
            getPopupMenu().setVisible(false);
            getPopupMenu().show(MgAdaptiveMenu.this, popupMenuOrigin.x, popupMenuOrigin.y);
        }
    }
}
