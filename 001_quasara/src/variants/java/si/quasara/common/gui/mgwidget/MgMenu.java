package si.quasara.common.gui.mgwidget;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuDragMouseEvent;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Menu with a privilege. When it has no items it acts like a button and fires its action on click.
 */
public class MgMenu extends JMenu implements MgMenuElement {
    private Privilege privilege;
    
    public MgMenu(WidgetI18n i18n) {
        this(i18n, null);
    }
    
    public MgMenu(WidgetI18n i18n, Privilege privilege) {
        // Starts with the default text; i18n must not be null. Translation follows.
        super(i18n.getTextDefaultValue());
        putClientProperty("i18n", i18n);
        MgWidgetUtils.i18nComponent(this, true);
        setPrivilege(privilege);
    }
    
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // For an empty menu, a release reaches fireActionPerformedIfEmptyAndEnabled
        // before the default handling.
        if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            fireActionPerformedIfEmptyAndEnabled();
        }
        super.processMouseEvent(e);
    }
    
    @Override
    public void processMenuDragMouseEvent(MenuDragMouseEvent e) {
        // Also covers releasing a menu drag over an empty menu.
        if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            fireActionPerformedIfEmptyAndEnabled();
        }
        super.processMenuDragMouseEvent(e);
    }
    
    /**
     * Fires the action if this menu has no items, is enabled and the current
     * user has its privilege.
     */
    public void fireActionPerformedIfEmptyAndEnabled() {
        if (isEmptyMenu() && isEnabled() && User.currentUser().hasPrivilege(privilege)) {
            fireActionPerformed(new ActionEvent(this, 0, getActionCommand()));
        }
    }
    
    private boolean isEmptyMenu() {
        // Separators count as items, so a menu holding only separators is not empty.
        return getPopupMenu().getComponentCount() == 0;
    }
    
    public Privilege getPrivilege() {
        return privilege;
    }
    
    public void setPrivilege(Privilege privilege) {
        this.privilege = privilege;
        MgWidgetUtils.updatePrivilegedComponent(this, privilege);
    }
    
    @Override protected void fireActionPerformed(ActionEvent event) {
        ActionCommandLog.add(this, event, getActionCommand());
        super.fireActionPerformed(event);
    }
    
    @Override
    public JMenuItem getParentMenuItem() {
        // The invoker of the containing popup is returned when it is a JMenuItem. Returns null when
        // the menu is not inside a popup or the invoker is not a menu item.
        if (getParent() instanceof JPopupMenu) {
            JPopupMenu popupMenu = (JPopupMenu)getParent();
            return popupMenu.getInvoker() instanceof JMenuItem ? (JMenuItem)popupMenu.getInvoker() : null;
        } else
            return null;
    }
    
    /**
     * Adds the item in italic font, only for a hardcoded user.
     */
    public void addServiceItem(JMenuItem menuItem) {
        // For other users the item is not added at all.
        if (User.currentUser().isHardcoded()) {
            add(menuItem);
            setupItalicFont(menuItem);
        }
    }
    
    /**
     * Adds an item for the action in italic font, only for a hardcoded user.
     */
    public void addServiceItem(Action action) {
        if (User.currentUser().isHardcoded()) {
            JMenuItem menuItem = add(action);
            setupItalicFont(menuItem);
        }
    }
    
    private void setupItalicFont(JMenuItem menuItem) {
        // deriveFont(int) replaces the whole style, so a bold font becomes plain italic.
        menuItem.setFont(menuItem.getFont().deriveFont(Font.ITALIC));
    }
    
    /**
     * Adds a separator, only for a hardcoded user.
     */
    public void addServiceSeparator() {
        if (User.currentUser().isHardcoded()) {
            add(new JSeparator());
        }
    }
    
    /**
     * Add menu items to this menu. Also adds a line separator after the items;
     * does nothing for an empty list.
     * 
     * @param menuItems
     */
    public void addGroupedMenuItems(List<JMenuItem> menuItems) {
        if (!menuItems.isEmpty()) {
            for (JMenuItem menuItem : menuItems) {
                add(menuItem);
            }
            add(new JSeparator());
        }
    }
}
