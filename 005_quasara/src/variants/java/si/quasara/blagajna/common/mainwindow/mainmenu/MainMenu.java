/*
 * Assembles the application menu bar from the individual menus, adding some only when their module
 * or setting is on, and ends with a cash-register entry that behaves as a command instead of a
 * dropdown. After everything is added, it walks every menu recursively and attaches one shared
 * forwarding listener to each leaf item. Enter on the cash-register entry is handled in
 * processKeyEvent, because that entry never opens a popup.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperDesktopPane;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgMenu;

public class MainMenu extends JMenuBar {

    /**
     * A single listener instance, shared by every leaf item and by the cash-register entry.
     */
    private ForwardingActionListener actionListener = new MyActionListener();
    private final MgMenu posMenuItem;

    public MainMenu(JSuperDesktopPane desktopPane) {
        add(new FileMenu());
        add(new SalesMenu());
        add(new PurchasingMenu());

        // The manufacturing menu appears if either module is enabled, and its title then reflects
        // which ones are.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING) || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE)) {
            add(new ManufacturingMenu());
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CRM)) {
            add(new CRMMenu());
        }

        add(new ProductsMenu());
        add(new StockMenu());
        add(new FinanceMenu());
        add(new PartiesMenu());
        if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
            add(new BookKeepingMenu());
        }
        add(new ToolsMenu());
        add(new HelpMenu());

        // Overriding setPopupMenuVisible to do nothing keeps this entry from ever showing a popup,
        // so choosing it acts as a command.
        posMenuItem = new MgMenu(I18n.widgetI18n("MenuBar.CashRegister", "Cash register", "Switches to cash register mode"), Privilege.POS) {
            @Override
            public void setPopupMenuVisible(boolean b) {
                //do nothing
            }
        };
        posMenuItem.setActionCommand("SwitchToPOS");
        // Disabled on workstations that do not use a cash register.
        posMenuItem.setEnabled(Workstation.currentWorkstation().isUseCashRegister());
        posMenuItem.addActionListener(actionListener);
        add(posMenuItem);

        // Must run after every menu has been added, because items added later would not receive
        // the listener.
        addActionListenerToAllMenus();
    }

    @Override
    public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager) {
        // Reacts only on the key release of Enter. Element 0 of the selected path is this bar and
        // element 1 is the top-level menu. The action fires only when the path has more than two
        // elements and that menu is the cash-register entry. The event is still passed to super
        // afterwards.
        if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER) {
            MenuElement[] selectedPath = manager.getSelectedPath();
            if (selectedPath.length > 2) {
                MenuElement menuElement = selectedPath[1];
                if (menuElement.equals(posMenuItem)) {
                    posMenuItem.fireActionPerformedIfEmptyAndEnabled();
                }
            }
        }
        super.processKeyEvent(e, path, manager);
    }

    private void addActionListenerToAllMenus() {
        for (int i = 0; i < getMenuCount(); i++) {
            Component c = getComponent(i);
            // JMenu is itself a JMenuItem, so each menu is handed to the recursive walk. The
            // cash-register entry has no items, so the walk adds nothing to it and it keeps only
            // the listener added directly.
            if (c instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) c;
                addActionListenerToMenuItem(actionListener, menuItem);
            }
        }
    }

    private void addActionListenerToMenuItem(ActionListener actionListener, JMenuItem menuItem) {
        // Menus are descended into; only leaf items receive the listener.
        if (menuItem instanceof JMenu) {
            JMenu menu = (JMenu) menuItem;
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem child = menu.getItem(i);
                // JMenu.getItem returns null for children that are not items, such as separators,
                // and those are skipped.
                if (child != null) {
                    addActionListenerToMenuItem(actionListener, child);
                }
            }
        } else {
            menuItem.addActionListener(actionListener);
        }
    }

    /**
     * Registers the listener in the component's own listener list under the ActionListener type.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    private class MyActionListener extends ForwardingActionListener {

        public MyActionListener() {
            super(MainMenu.this, false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The NotImplemented command throws a UserException on a later turn of the event
            // queue, so it is raised outside this listener's call. Every other command goes to the
            // forwarding parent.
            if ("NotImplemented".equals(e.getActionCommand())) {
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        throw new UserException(I18n.i18n("MainMenu.FeatureNotImplemented", "The selected feature is not yet implemented"));
                    }
                });
            } else {
                super.actionPerformed(e);
            }
        }

    }

}
