/*
 * Builds the application's top menu bar and sends menu actions through one shared listener. The
 * constructor picks the set and order of top-level menus from GlobalSettings. It then adds a
 * cash-register menu that behaves like a button. When isShowAdvantik40Features() is on, it also
 * adds a right-aligned exit menu with a global F12 shortcut. Only after all menus are in place
 * does it walk the bar and attach the shared MyActionListener to every leaf item. MyActionListener
 * turns the "NotImplemented" command into a UserException and passes every other command to
 * ForwardingActionListener.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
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
     * One listener instance is shared by every leaf item, the cash-register menu and the exit
     * menu. It is created as a field initialiser, so it already exists when the constructor body
     * registers it.
     */
    private ForwardingActionListener actionListener = new MyActionListener();
    private final MgMenu posMenuItem;
    /**
     * This field stays null unless isShowAdvantik40Features() is on. processKeyEvent compares
     * against it with equals, which returns false for null, so in that case the comparison simply
     * fails.
     */
    private MgMenu exitMenuItem;

    public MainMenu(JSuperDesktopPane desktopPane) {
        // The order of the add calls is the left-to-right order in the bar. The second branch adds
        // ReportsMenu after PurchasingMenu and never adds BookKeepingMenu. Both branches show
        // ManufacturingMenu when either MANUFACTURING or SERVICE is enabled.
        if (!GlobalSettings.getInstance().isShowAdvantik40Features()) {
            add(new FileMenu());
            add(new SalesMenu());
            add(new PurchasingMenu());
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING) ||
                    GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE)) {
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
        } else {
            add(new FileMenu());
            add(new SalesMenu());
            add(new PurchasingMenu());
            add(new ReportsMenu());
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING) ||
                    GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE)) {
                add(new ManufacturingMenu());
            }
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CRM)) {
                add(new CRMMenu());
            }
            add(new ProductsMenu());
            add(new StockMenu());
            add(new FinanceMenu());
            add(new PartiesMenu());
            add(new ToolsMenu());
            add(new HelpMenu());
        }

        // Top-level menu acting as a button: it never opens a popup
        posMenuItem = new MgMenu(I18n.widgetI18n("MenuBar.CashRegister", "Cash register", "Switches to cash register mode"), Privilege.POS) {
            @Override public void setPopupMenuVisible(boolean b) {}
        };
        posMenuItem.setActionCommand("SwitchToPOS");
        // The enabled state is read once here from the current workstation and is not refreshed by
        // this class.
        posMenuItem.setEnabled(Workstation.currentWorkstation().isUseCashRegister());
        // The listener is registered directly because addActionListenerToAllMenus treats any JMenu
        // as a container and registers only its child items, and this menu has none.
        posMenuItem.addActionListener(actionListener);
        add(posMenuItem);


        if (GlobalSettings.getInstance().isShowAdvantik40Features()) {
            // The glue absorbs the remaining width, which pushes the exit menu to the right edge
            // of the bar.
            add(Box.createHorizontalGlue());

            exitMenuItem = new MgMenu(
                    I18n.widgetI18n("MenuBar.ExitButton.Text", "E&xit", "Application exit"));
            exitMenuItem.setActionCommand("Exit");
            exitMenuItem.addActionListener(actionListener);
            add(exitMenuItem);

            // F12 triggers the exit menu from anywhere in the application
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                @Override
                public boolean dispatchKeyEvent(KeyEvent e) {
                    // Only the KEY_PRESSED event for F12 is consumed. Returning true stops further
                    // dispatch of that event. F12's KEY_RELEASED and every other key return false
                    // and are delivered normally.
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        if (e.getKeyCode() == KeyEvent.VK_F12) {
                            exitMenuItem.fireActionPerformedIfEmptyAndEnabled();
                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        // This call must come last, because it only reaches menus already added to the bar.
        addActionListenerToAllMenus();
    }

    @Override
    public void processKeyEvent(KeyEvent event, MenuElement[] path, MenuSelectionManager manager) {
        if (event.getID() == KeyEvent.KEY_RELEASED && event.getKeyCode() == KeyEvent.VK_ENTER) {
            MenuElement[] selectedPath = manager.getSelectedPath();
            // The selected path has this bar at index 0 and the top-level menu at index 1.
            // Requiring more than two elements means something below that menu is also on the
            // path.
            if (selectedPath.length > 2) {
                MenuElement menuElement = selectedPath[1];
                if (menuElement.equals(posMenuItem)) {
                    posMenuItem.fireActionPerformedIfEmptyAndEnabled();
                } else if (menuElement.equals(exitMenuItem)) {
                    exitMenuItem.fireActionPerformedIfEmptyAndEnabled();
                }
            }
        }
        // Delegation always happens, so normal menu navigation continues after either action
        // fires.
        super.processKeyEvent(event, path, manager);
    }

    private void addActionListenerToAllMenus() {
        // getMenuCount counts every child component, including the glue. The instanceof check
        // skips children that are not menu items.
        for (int i = 0; i < getMenuCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof javax.swing.JMenuItem) {
                javax.swing.JMenuItem menuItem = (javax.swing.JMenuItem) c;
                addActionListenerToMenuItem(actionListener, menuItem);
            }
        }
    }

    private void addActionListenerToMenuItem(ActionListener actionListener, JMenuItem menuItem) {
        // Recursion descends through nested JMenus, and only leaves get the listener.
        // JMenu.getItem returns null for children that are not JMenuItems, such as separators,
        // hence the null check.
        if (menuItem instanceof JMenu) {
            JMenu menu = (JMenu) menuItem;
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem child = menu.getItem(i);
                if (child != null) {
                    addActionListenerToMenuItem(actionListener, child);
                }
            }
        } else {
            menuItem.addActionListener(actionListener);
        }
    }

    /**
     * JMenuBar has no action-listener API of its own, so the listener is stored in the inherited
     * listenerList, keyed by ActionListener.class.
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
            // The exception is not thrown inside the current action handling. It is thrown from a
            // later event-queue task, after this method returns, and the command is not forwarded.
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
