/*
 * Shows a list of option objects as one radio button each, sharing a ButtonGroup, or as one
 * checkbox each in multiple-selection mode, and routes every query and setter through an
 * option-to-button map. Button selection changes go to ListSelectionListeners, and a listener
 * added by the constructor turns them into GuiField state changes; radio clicks are also re-fired
 * as this panel's ActionEvents. All three listener kinds live in the component's shared
 * listenerList. setMultipleSelection must be called before setOptions, because the button kind is
 * chosen when the options are built. The selection can also be saved to and restored from user
 * properties under the component's name.
 */
package si.quasara.blagajna.common.gui;

import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.FormStateSaver;
import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

/**
 * JSelectField displays the available options as radio buttons/checkboxes and
 * dislays them in a horizontal or vertical layout.
 *
 */
public class JSelectField extends JPanel implements Resettable, GuiField, SaveableComponent {

    private static final Logger LOG = Logger.getLogger(JSelectField.class);

    /**
     * Keyed by option through equals/hashCode; as a HashMap its iteration order is not the order
     * of options.
     */
    private Map<Object, JToggleButton> map = new HashMap<Object, JToggleButton>();
    private boolean isVerticalLayout;
    private boolean isMultipleSelection;
    /**
     * Kept as passed to setOptions, in display order; indexes, selectAll, setEnabledAll and state
     * saving all walk this list.
     */
    private List options;
    private TextRenderer renderer = new DefaultTextRenderer();
    /**
     * Used only in single-selection mode; reset swaps in a new group.
     */
    private ButtonGroup group;

    public JSelectField() {

        // Installs the initial horizontal BoxLayout before any buttons are added.
        setVerticalLayout(false);

        // Only when Application reports it is not running are the three Dummy constants shown.
        if (!Application.isRunning()) {
            setOptions(Arrays.asList(Dummy.OPTION_1, Dummy.OPTION_2, Dummy.OPTION_3));
        }

        // Every selection event coming from the buttons is turned into a GuiField state change
        // here.
        addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // forward the event to GuiField listeners
                fireGuiFieldStateChange();
            }
        });
    }

    /**
     * Set the options to be displayed by this JSelectField and (re)draw
     * them on the screen. One option per java bean. Needs to be called before
     * using this widget.
     * @param options an array of Objects dictating what buttons to show on screen
     */
    public void setOptions(Object[] options) {
        setOptions(Arrays.asList(options));
    }

    /**
     * Set the options to be displayed by this JSelectField and (re)draw
     * them on the screen. One option per java bean. Needs to be called before
     * using this widget.
     * @param options a collection of Objects dictating what buttons to show on screen
     */
    public void setOptions(List options) {
        // Rebuilds from scratch: removeAll and map.clear drop the previous buttons, so any earlier
        // selection is lost. Each new button takes the panel's current enabled state and its text
        // from the current renderer.
        this.options = options;
        removeAll();
        map.clear();
        if (isMultipleSelection) {
            for (final Object option : options) {
                MgCheckBox checkBox = new MgCheckBox();
                checkBox.setEnabled(isEnabled());
                checkBox.setText(renderer.render(option));
                // Fires on both check and uncheck, so every toggle reports the current selected
                // index.
                checkBox.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // send an update of the selectedIndex value
                        for (ListSelectionListener listener : listenerList.getListeners(ListSelectionListener.class)) {
                            // The same index is sent as both ends of the event; with nothing
                            // selected it is -1.
                            int index = getSelectedIndex();
                            listener.valueChanged(new ListSelectionEvent(JSelectField.this, index, index, false));
                        }
                    }
                });
                add(checkBox);
                map.put(option, checkBox);
            }
        } else {
            // A fresh group per rebuild, so buttons from the earlier options no longer constrain
            // the new ones.
            group = new ButtonGroup();
            for (Object option : options) {
                MgRadioButton button = new MgRadioButton();
                button.setEnabled(isEnabled());
                button.setText(renderer.render(option));
                // The radio's action command is passed on as this panel's ActionEvent; checkboxes
                // forward no action events.
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        fireActionPerformed(e.getActionCommand());
                    }
                });
                button.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // Only SELECTED is passed on, because choosing a radio also deselects the
                        // previously chosen one, and reporting that too would fire twice per
                        // click.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            // send an update of the selectedIndex value
                            for (ListSelectionListener listener : listenerList.getListeners(ListSelectionListener.class)) {
                                int index = getSelectedIndex();
                                listener.valueChanged(new ListSelectionEvent(JSelectField.this, index, index, false));
                            }
                        }
                    }
                });
                add(button);
                map.put(option, button);
                group.add(button);
            }
        }
    }

    /**
     * Sets the element as selected. (Pass null to select no option;
     * that is to say will reset this JSelectField.)
     * @param option
     */
    public void setSelectedOption(Object option) {
        // Null clears the selection through reset. An option missing from the map only logs a
        // warning listing the known options and leaves the selection as it is.
        if (option == null) {
            reset();
        } else {
            JToggleButton toggleButton = (JToggleButton) map.get(option);
            if (toggleButton != null) {
                toggleButton.setSelected(true);
            } else {
                LOG.warn("Cannot find toggleButton for option " + option + " (the available buttons are: " + StringUtils.build(map.keySet(), ", ") + ")");
            }
        }
    }

    /**
     * Sets selected elements of this JSelectField.
     * @param options
     */
    public void setSelectedOptions(Set options) {
        // reset runs first so that options absent from the set end unselected. In single-selection
        // mode each addSelectedOption replaces the previous one, so only the last option iterated
        // from the set stays selected.
        reset();
        for (Object option : options) {
            addSelectedOption(option);
        }
    }

    /**
     * Adds an element to the selection - in single selection mode it basically
     * is the same as {@link #setSelectedOption(java.lang.Object)}.
     */
    public void addSelectedOption(Object option) {
        // The option is expected to be one of the current options.
        JToggleButton toggleButton = map.get(option);
        toggleButton.setSelected(true);
    }

    /**
     * In single selection mode returns the enetered element; otherwise returns
     * one of the selected elements.
     * @return
     */
    public Object getSelectedOption() {
        // Walks the HashMap, so when several checkboxes are checked, which one is returned does
        // not follow the options order.
        for (Map.Entry<Object,JToggleButton> entry : map.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Selects/deselects all buttons.
     * @param checked
     */
    public void selectAll(boolean checked) {
        selectAll(checked, null);
    }

    public void selectAll(boolean checked, Object exceptWhenOption) {
        // The skip uses equals. For example, selectAll(true, B) over A, B and C checks A and C and
        // leaves B as it was. In single-selection mode the group keeps only the last checked
        // option selected.
        for (Object o : options) {
            if (exceptWhenOption != null && exceptWhenOption.equals(o)) {
                continue;
            }
            setSelected(o, checked);
        }
    }

    public void setSelected(Object option, boolean checked) {
        // Both asserts run only when assertions are enabled.
        assert option != null : "option should not be null!";
        JToggleButton button = map.get(option);
        assert button != null : "this JSelectField doesn't contain option " + option;
        button.setSelected(checked);
    }

    public void setEnabledAll(boolean enabled) {
        setEnabledAll(enabled, null);
    }

    public void setEnabledAll(boolean enabled, Object exceptWhenOption) {
        for (Object o : options) {
            if (exceptWhenOption != null && exceptWhenOption.equals(o)) {
                continue;
            }
            setEnabled(o, enabled);
        }
    }

    public void setEnabled(Object option, boolean enabled) {
        // Null is rejected explicitly before the map lookup.
        if (option == null) {
            throw new NullPointerException("option should not be null!");
        }
        JToggleButton button = map.get(option);
        button.setEnabled(enabled);
    }

    public boolean isEnabled(Object option) {
        JToggleButton button = map.get(option);
        return button.isEnabled();
    }

    /**
     * Returns the index of the selected element or -1 if none is selected.
     * @return index of the selected element
     */
    public int getSelectedIndex() {
        // Position in options of getSelectedOption's result; -1 when nothing is selected and
        // options holds no null.
        return options.indexOf(getSelectedOption());
    }

    /**
     * Returns a set of enetered elements, if single selection mode is enabled this set will
     * contain at most one element.
     * @return Set of entered elements
     */
    public Set getSelectedOptions() {
        // In single-selection mode the ButtonGroup allows at most one selected button, so the set
        // has zero or one element.
        Set<Object> set = new HashSet<Object>();
        for (Map.Entry<Object,JToggleButton> entry : map.entrySet()) {
            if (entry.getValue().isSelected()) {
                set.add(entry.getKey());
            }
        }
        return set;
    }

    public void setVerticalLayout(boolean vertical) {
        this.isVerticalLayout = vertical;
        // Vertical uses a GridLayout with one column and as many rows as there are buttons;
        // horizontal uses a BoxLayout along the X axis.
        setLayout((LayoutManager) (isVerticalLayout ? new GridLayout(0, 1) : new BoxLayout(this, BoxLayout.X_AXIS)));
    }

    public boolean isVerticalLayout() {
        return isVerticalLayout;
    }

    public boolean isMultipleSelection() {
        return isMultipleSelection;
    }

    public void setMultipleSelection(boolean multipleSelection) {
        // Affects only buttons built by the next setOptions call.
        isMultipleSelection = multipleSelection;
    }

    public void reset() {
        // Unchecks every box except the one whose option is null, if there is one, which gets
        // checked.
        if (isMultipleSelection) {
            for (Map.Entry<Object,JToggleButton> entry : map.entrySet()) {
                JToggleButton set = entry.getValue();
                set.setSelected(entry.getKey() == null);
            }
        } else {
            // A ButtonGroup ignores setSelected(false) on its selected button, so each button
            // leaves the old group before it is cleared and joins a new group afterwards. Without
            // this the chosen radio would stay selected. An option of null, if present, ends up
            // selected.
            ButtonGroup newGroup = new ButtonGroup();
            for (Map.Entry<Object,JToggleButton> entry : map.entrySet()) {
                JToggleButton set = entry.getValue();
                group.remove(set);
                if (entry.getKey() == null) {
                    set.setSelected(true);
                } else {
                    set.setSelected(false);
                }
                newGroup.add(set);
            }
            group = newGroup;
        }
    }

    /**
     * True as soon as any single button is selected.
     */
    public boolean isEntered() {
        for (Map.Entry<Object,JToggleButton> entry : map.entrySet()) {
            if (entry.getValue().isSelected()) {
                return true;
            }
        }
        return false;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * The event comes from this panel with the radio's command, and only ActionListeners in the
     * shared listenerList receive it.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void addListSelectionListener(ListSelectionListener l) {
        listenerList.add(ListSelectionListener.class, l);
    }

    public void removeListSelectionListener(ListSelectionListener l) {
        listenerList.remove(ListSelectionListener.class, l);
    }

    /**
     * Localized constants whose localized text is simply their name.
     */
    private static enum Dummy implements Localized {
        OPTION_1, OPTION_2, OPTION_3;

        @Override
        public String toLocalizedString() {
            return toString();
        }
    }

    public TextRenderer getRenderer() {
        return renderer;
    }

    /**
     * Null is rejected before anything changes. Existing buttons are relabelled at once, and later
     * setOptions calls use the new renderer.
     */
    public void setRenderer(TextRenderer renderer) {
        if (renderer == null) {
            throw new NullPointerException("renderer should not be null!");
        }
        for (Iterator<Map.Entry<Object,JToggleButton>> iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<Object,JToggleButton> entry = iter.next();
            entry.getValue().setText(renderer.render(entry.getKey()));
        }
        this.renderer = renderer;
    }

    /**
     * Applies the state to every option button as well; setOptions copies the panel's state onto
     * the buttons it creates.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Map.Entry<Object,JToggleButton> entry : map.entrySet()) {
            entry.getValue().setEnabled(enabled);
        }
    }

    /* *******************************************************
     *                        GuiField
     **********************************************************/

    @Override
    public JComponent getFieldComponent() {
        return this;
    }

    @Override
    public void setData(Object data) {
        // UNDEFINED clears the selection and a Set selects its members. Any other value is treated
        // as a single option, and null resets the field.
        if (data == GuiField.UNDEFINED) {
            setSelectedOptions(Collections.EMPTY_SET);
        } else if (data instanceof Set) {
            setSelectedOptions((Set) data);
        } else {
            setSelectedOption(data);
        }
    }

    @Override
    public Object getData() {
        // Always returns a Set, even in single-selection mode.
        return getSelectedOptions();
    }

    @Override
    public void addStateChangedListener(GuiFieldListener guiFieldListener) {
        listenerList.add(GuiFieldListener.class, guiFieldListener);
    }

    @Override
    public void removeStateChangedListener(GuiFieldListener guiFieldListener) {
        listenerList.remove(GuiFieldListener.class, guiFieldListener);
    }

    @Override
    public EventListenerList getGuiFieldListeners() {
        return listenerList;
    }

    public void fireGuiFieldStateChange() {
        Object[] listeners = listenerList.getListenerList();
        // listenerList holds class and listener pairs in one flat array, so stepping back by two
        // visits the listeners from last added to first; only GuiFieldListener entries are called.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == GuiFieldListener.class) {
                GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
                guiFieldListener.stateChanged(this);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Also reports the change as a "visible" property change; listeners hear of it only when
        // the old and new values differ.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    /* *******************************************************
     *                 State saving/loading
     **********************************************************/

    /**
     * Stores a valid flag under the field's name and a boolean for every option
     * telling whether it is selected.
     * @param properties
     */
    @Override
    public void saveState(InternalUserProperties properties) {
        // With no component name there is no key, so nothing is stored.
        if (getName() == null) {
            return;
        }
        // valid flag
        properties.setProperty(getMainStorageKey(), Boolean.TRUE);
        // data
        Set selectedOptions = getSelectedOptions();
        // For example, with name "f" and options A and B where only B is checked, this stores
        // f=true, key(A)=false and key(B)=true. Options whose key comes back null are skipped.
        for (Object option : options) {
            String storageKey = getStorageKey(option);
            if (storageKey != null) {
                properties.setProperty(storageKey, selectedOptions.contains(option));
            }
        }
    }

    @Override
    public void loadState(InternalUserProperties properties) {
        if (getName() == null) {
            return;
        }
        // The valid flag gates restoring: without it the current selection is kept. With it,
        // options that have no key or were stored as false end up unselected.
        boolean stored = properties.getBooleanProperty(getMainStorageKey(), false);
        if (stored) {
            Set<Object> selected = new HashSet<Object>();
            for (Object option : options) {
                String storageKey = getStorageKey(option);
                if (storageKey != null && properties.getBooleanProperty(storageKey, false)) {
                    selected.add(option);
                }
            }
            setSelectedOptions(selected);
        }
    }

    private String getMainStorageKey() {
        return getName();
    }

    private String getStorageKey(Object option) {
        // The per-option key is built by FormStateSaver from the component name and the option.
        return FormStateSaver.getStorageKey(getName(), option);
    }

    public List getOptions() {
        return options;
    }

    /**
     * Shows thirteen strings as vertical checkboxes in a scroll pane. setMultipleSelection comes
     * before setOptions so that checkboxes are built.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("tralala");
        JSelectField field = new JSelectField();
        field.setMultipleSelection(true);
        field.setVerticalLayout(true);
        field.setOptions(Arrays.asList("ena", "dva", "tri", "\u0161tiri", "pet", "\u0161est", "sedem", "osem", "devet", "deset", "enajst", "dvanajst", "trinajst"));
        frame.setContentPane(new JScrollPane(field));
        frame.setSize(200, 300);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
