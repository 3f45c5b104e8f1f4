/*
 * A non-floating toolbar for stepping through records, with first, previous, next, last, add and
 * clone buttons and a label showing the one-based position. The six buttons share one
 * ForwardingActionListener created with this panel, and listeners added through addActionListener
 * are kept in the component's listenerList and receive ACTION_PERFORMED events whose source is
 * this panel. setIndex enables the four navigation buttons by comparing against lastIndex, so
 * setLastIndex must be called before setIndex. The settings button opens the popup menu of a form
 * customizer found in the enclosing components.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.widget.ComponentUtils;
import si.quasara.common.gui.widget.ObjectReturningComponentVisitor;

public class NavigationPanel extends JToolBar {

    private MgButton settingsButton;

    private MgButton firstButton;

    private MgButton prevButton;

    private MgLabel indexField;

    private MgButton nextButton;

    private MgButton lastButton;

    private MgButton addButton;

    private MgButton cloneButton;

    /**
     * Position of the last record; it starts at 0 and is changed only by setLastIndex.
     */
    private int lastIndex;

    private int index;


    public NavigationPanel() {
        setFloatable(false);

        settingsButton = new MgButton(I18n.widgetI18n("NavigationPanel.SettingsButton", "Show/hide"));
        settingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If no customizer component is found or it has no popup menu, a UserException is
                // thrown instead.
                JComponent component = findFormCustomizer();

                if (component != null && component.getComponentPopupMenu() != null) {
                    // The menu opens at the button's right edge, level with its top.
                    component.getComponentPopupMenu().show(settingsButton, settingsButton.getWidth(), 0);
                } else {
                    throw new UserException(I18n.i18n("FormCustomizer.FormNotCustomizable", "This form is not customizable."));
                }
            }

            private JComponent findFormCustomizer() {
                // Climbs three containers up from this toolbar, so the panel must be nested at
                // least that deep. The searcher returns the component carrying a FormCustomizer
                // client property and null for all other components.
                return (JComponent) ComponentUtils.traverseDescendants(getParent().getParent().getParent(), new FormWithCustomizerSearcher());
            }
        });

        // Each button gets a distinct "Navigate.*" string as its second argument.
        firstButton = new MgButton(I18n.widgetI18n("NavigationPanel.FirstButton", "", "Go to first record", "/icons16/Navigation 3 First.png"), "Navigate.First");
        prevButton = new MgButton(I18n.widgetI18n("NavigationPanel.PreviousButton", "", "Go to previous record", "/icons16/Navigation 3 Previous.png"), "Navigate.Previous");
        indexField = new MgLabel();
        indexField.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        nextButton = new MgButton(I18n.widgetI18n("NavigationPanel.NextButton", "", "Go to next record", "/icons16/Navigation 3 Next.png"), "Navigate.Next");
        lastButton = new MgButton(I18n.widgetI18n("NavigationPanel.LastButton", "", "Go to last record", "/icons16/Navigation 3 Last.png"), "Navigate.Last");
        addButton = new MgButton(I18n.widgetI18n("NavigationPanel.AddButton", "", "Add new record", "/icons16/Symbol Add.png"), "Navigate.Add");
        cloneButton = new MgButton(I18n.widgetI18n("NavigationPanel.CloneButton", "", "Clone record", "/icons16/Clone.png"), "Navigate.Clone");

        ForwardingActionListener forwardingListener = new ForwardingActionListener(this);
        firstButton.addActionListener(forwardingListener);
        prevButton.addActionListener(forwardingListener);
        nextButton.addActionListener(forwardingListener);
        lastButton.addActionListener(forwardingListener);
        addButton.addActionListener(forwardingListener);
        cloneButton.addActionListener(forwardingListener);

        // Navigation and add use Alt-key shortcuts, while the clone button gets none.
        firstButton.setAccelerator(KeyStroke.getKeyStroke("alt HOME"));
        prevButton.setAccelerator(KeyStroke.getKeyStroke("alt LEFT"));
        nextButton.setAccelerator(KeyStroke.getKeyStroke("alt RIGHT"));
        lastButton.setAccelerator(KeyStroke.getKeyStroke("alt END"));
        addButton.setAccelerator(KeyStroke.getKeyStroke("alt INSERT"));

        add(settingsButton);
        // A blank label acts as a spacer between the settings button and the navigation buttons.
        add(new JLabel(" "));
        add(firstButton);
        add(prevButton);
        add(indexField);
        add(nextButton);
        add(lastButton);
        add(addButton);
        add(cloneButton);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // Listeners run synchronously on the calling thread, and an exception thrown by one stops
        // the remaining ones.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void setIndex(int index) {
        this.index = index;
        // The label is one-based; for example, index 0 shows "1".
        indexField.setText("" + (index + 1));
        prevButton.setEnabled(index > 0);
        firstButton.setEnabled(index > 0);
        // For example, with lastIndex 4 and index 4, next and last are disabled while first and
        // previous stay enabled.
        nextButton.setEnabled(index < lastIndex);
        lastButton.setEnabled(index < lastIndex);
    }

    public void setAddEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    public void setCloneEnabled(boolean enabled) {
        cloneButton.setEnabled(enabled);
    }

    public int getIndex() {
        return index;
    }


    public void disableNavigation() {
        // lastIndex is set first so that setIndex(-1) disables all four navigation buttons (-1 > 0
        // and -1 < -1 are both false); the label then shows "0".
        setLastIndex(-1);
        setIndex(-1);
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        // Button states are not refreshed here; call setIndex afterwards for them to reflect the
        // new bound.
        this.lastIndex = lastIndex;
    }

    public void setAddVisible(boolean visible) {
        addButton.setVisible(visible);
    }

    public void setCloneVisible(boolean visible) {
        cloneButton.setVisible(visible);
    }


    private static class FormWithCustomizerSearcher implements ObjectReturningComponentVisitor<Object> {

        @Override
        public Object visit(Component component) {
            // Only JComponents carry client properties, so any other component yields null.
            if (component instanceof JComponent) {
                JComponent jComponent = (JComponent) component;
                FormCustomizer formCustomizer = (FormCustomizer) jComponent.getClientProperty(FormCustomizer.class);

                if (formCustomizer != null) {
                    return jComponent;
                }
            }

            return null;
        }

    }

}
