/*
 * Assembles the application's menu bar from the top-level menus in a fixed order, with
 * manufacturing and CRM gated by modules. Cash register and exit entries, placed at the end,
 * behave as buttons rather than popups. After construction, one shared ForwardingActionListener is
 * attached to every leaf item found by walking the menus recursively. F12 anywhere in the
 * application and Enter during menu navigation fire the exit or cash register entries. The action
 * command "NotImplemented" is turned into a UserException raised later on the event queue.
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
     * One instance is shared by every leaf item, the cash register entry and the exit entry.
     */
    private ForwardingActionListener actionListener = new MyActionListener(); // delegate for actionPerformed() method

    private final MgMenu posMenuItem;
    private MgMenu exitMenuItem;


    /**
     * Menus must all be added before addActionListenerToAllMenus runs at the end; any menu added
     * afterwards would not be wired.
     */
    public MainMenu(JSuperDesktopPane desktopPane) {
        // Static items
        add(new ReportsMenu());
        add(new SalesMenu());
        add(new PurchasingMenu());
        // The manufacturing menu appears if either the MANUFACTURING or the SERVICE module is
        // enabled.
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING) || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SERVICE)) {
            add(new ManufacturingMenu());
        }
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CRM)) {
            add(new CRMMenu());
        }
        add(new ProductsMenu());
        add(new StockMenu());
        add(new FinanceMenu());
        add(new PartiesMenu());
        add(new ToolsMenu());
        add(new FileMenu());
        add(new HelpMenu());
        // The empty setPopupMenuVisible override keeps this menu from ever opening a popup, so it
        // acts as a button that fires "SwitchToPOS".
        posMenuItem = new MgMenu(I18n.widgetI18n(
                "MenuBar.CashRegister", "Cash register", "Switches to cash register mode"),
                Privilege.POS) {
            @Override
            public void setPopupMenuVisible(boolean b) {
            }
        };
        posMenuItem.setActionCommand("SwitchToPOS");
        // The enabled state is read from the workstation once, at construction.
        posMenuItem.setEnabled(Workstation.currentWorkstation().isUseCashRegister());
        // Added directly because the later recursive walk finds this JMenu empty and attaches
        // nothing to it.
        posMenuItem.addActionListener(actionListener);
        add(posMenuItem);
        // The glue pushes the exit entry to the right edge of the bar.
        add(Box.createHorizontalGlue());
        exitMenuItem = new MgMenu(I18n.widgetI18n(
                "MenuBar.ExitButton.Text", "E&xit", "Application exit"));
        exitMenuItem.setActionCommand("Exit");
        exitMenuItem.addActionListener(actionListener);
        add(exitMenuItem);
        // Registered on the global focus manager, so F12 triggers exit in every window of the
        // application. The dispatcher returns true to consume the key press; all other events pass
        // through.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
            new KeyEventDispatcher() {
                @Override
                public boolean dispatchKeyEvent(KeyEvent e) {
                    if(e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F12) {
                        exitMenuItem.fireActionPerformedIfEmptyAndEnabled();
                        return true;
                    }
                    return false;
                }
            });
        addActionListenerToAllMenus();
    }

    @Override
    public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager) {
        if(e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER) {
            MenuElement[] selectedPath = manager.getSelectedPath();
            if(selectedPath.length > 2) {
                MenuElement menuElement = selectedPath[1];
                if(menuElement.equals(posMenuItem)) {
                    posMenuItem.fireActionPerformedIfEmptyAndEnabled();
                } else if(menuElement.equals(exitMenuItem)) {
                    exitMenuItem.fireActionPerformedIfEmptyAndEnabled();
                }
            }
        }
        super.processKeyEvent(e, path, manager);
    }

    private void addActionListenerToAllMenus() {
        // getMenuCount counts all components, including the glue, so the instanceof check skips
        // non-item components.
        for(int i = 0; i < getMenuCount(); i++) {
            Component c = getComponent(i);
            if(c instanceof JMenuItem) {
                JMenuItem menuItem = (JMenuItem) c;
                addActionListenerToMenuItem(actionListener, menuItem);
            }
        }
    }

    /**
     * Recurses through submenus and attaches the listener only to leaf items. Separators make
     * getItem return null, so they are skipped.
     */
    private void addActionListenerToMenuItem(ActionListener actionListener, JMenuItem menuItem) {
        if(menuItem instanceof JMenu) {
            JMenu menu = (JMenu) menuItem;
            for(int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem child = menu.getItem(i);
                if(child != null) {
                    addActionListenerToMenuItem(actionListener, child);
                }
            }
        } else {
            menuItem.addActionListener(actionListener);
        }
    }

    /**
     * Stores the listener in the inherited listenerList of this bar.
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
            // The UserException is thrown from a later event-queue task, not inside the menu
            // item's own firing. Every other command is forwarded unchanged.
            if("NotImplemented".equals(e.getActionCommand())) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        throw new UserException(I18n.i18n("MainMenu.FeatureNotImplemented",
                            "The selected feature is not yet implemented"));
                    }
                });
            } else {
                super.actionPerformed(e);
            }
        }
    }

}
