/*
 * Builds a context menu for one text component out of that component's own cut, copy, paste and
 * select-all actions, adding them on the first show. Each editor action is looked up by its
 * standard Swing action-map name and wrapped in an MgAction. The item then gets a localized label
 * in the edit group, while a click still runs the editor's action.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.common.gui.ui.MgPopupMenu;
import si.quasara.common.i18n.ActionI18n;

/**
 * Does not show "undo" and "redo" menu items.
 */
public class EditorActionsPopupMenu extends MgPopupMenu {

    private final JTextComponent textComponent;
    /**
     * Set on the first show so that the four items are added once, not on every show.
     */
    private boolean initialized;

    public EditorActionsPopupMenu(JTextComponent textComponent) {
        this.textComponent = textComponent;
    }

    @Override
    public void show(Component invoker, int x, int y) {
        if (!initialized) {
            // Menu items are added on the first show.
            initialized = true;
            add(new WrappingAction(ActionGroup.EDIT, I18n.actionI18n("EditorAction.Cut", "Cu&t"), textComponent.getActionMap().get("cut-to-clipboard")));
            add(new WrappingAction(ActionGroup.EDIT, I18n.actionI18n("EditorAction.Copy", "&Copy"), textComponent.getActionMap().get("copy-to-clipboard")));
            add(new WrappingAction(ActionGroup.EDIT, I18n.actionI18n("EditorAction.Paste", "&Paste"), textComponent.getActionMap().get("paste-from-clipboard")));
            add(new WrappingAction(ActionGroup.EDIT, I18n.actionI18n("EditorAction.SelectAll", "Select &all"), textComponent.getActionMap().get("select-all")));
        }
        super.show(invoker, x, y);
    }

    /**
     * Forwards performAction to the wrapped editor action with the same event.
     */
    private static class WrappingAction extends MgAction {

        private Action target;

        private WrappingAction(ActionGroup group, ActionI18n actionI18n, Action target) {
            super(group, actionI18n);
            this.target = target;
        }

        @Override
        public void performAction(ActionEvent e) {
            target.actionPerformed(e);
        }
    }
}
