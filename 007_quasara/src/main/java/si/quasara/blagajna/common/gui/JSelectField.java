package si.quasara.blagajna.common.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
 * Represents a GUI component where a user can select either a single option (holds only one) or multiple options (holds
 * multiple values) from the list of available options.
 * <ul>
 * <li>For single option selection it uses a set of radio buttons</li>
 * <li>For multiple option selection it uses a set of check boxes</li>
 * </ul>
 */
public class JSelectField extends JPanel implements Resettable, GuiField, SaveableComponent {

	private static final Logger LOG = Logger.getLogger(JSelectField.class);

	/** maps the option -> toggle button which represents the option */
	private Map<Object, JToggleButton> map = new HashMap();

	/** whether this panel contains horizontally or vertically arranged buttons */
	private boolean isVerticalLayout;

	private boolean isMultipleSelection;

	/** list of available options */
	private List options;

	/** maps the option object to it's corresponding text rendering */
	private TextRenderer renderer = new DefaultTextRenderer();

	/** the ButtonGroup (when {@link #isMultipleSelection} == <b>false</b> ) */
	private ButtonGroup group;

	/**
	 * Creates a new JSelectField for selecting a single or (if {@link #setMultipleSelection(boolean) isMultipleSelection}
	 * gets set to <b>true</b>) multiple values from the list of available options. An action listener must be registered
	 * via {@link #addActionListener(java.awt.event.ActionListener) addActionListener} method to react to user interaction
	 * with this JSelectField.
	 */
	public JSelectField() {

		// The layout is set before any buttons exist. By default the field is a single horizontal
		// row.
		setVerticalLayout(false);

		// if running in GUI edit mode, add some fake options just so there is something to see and we can easily adjust the size of this JSelectField...
		if (! Application.isRunning()) {
			// When not running inside the application (for example, in a GUI designer preview),
			// three placeholder options make the field visible and sizable.
			setOptions(Arrays.asList(Dummy.OPTION_1, Dummy.OPTION_2, Dummy.OPTION_3));
		}

		// fire GuiFieldListeners... 
		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Every ListSelectionEvent also notifies GuiFieldListeners, so both listener kinds
				// see each selection change.
				fireGuiFieldStateChange();
			}
		});
	}


	/**
	 * Sets the list of available options from which a user can select <b>one or none</b>
	 * 
	 * @param options - options to be represented with radio buttons
	 */
	public void setOptions(Object[] options) {
		setOptions(Arrays.asList(options));
	}



	/**
	 * Sets the list of available options from which a user can select one (for a single selection list) or multiple
	 * (for multiple selection lists) options.
	 * 
	 * @param options - list of options (values) to be represented as a list of checkboxes / radio buttons
	 */
	public void setOptions(List options) {

		// The list is kept by reference. selectAll, setEnabledAll, getSelectedIndex, saveState and
		// loadState all iterate it, so it must be set before those are called.
		this.options = options;

		// remove all previous components
		removeAll();
		map.clear();

		// for multiple selection set check boxes
		if (isMultipleSelection) {

			// The current isMultipleSelection value decides which kind of button is built.
			// Changing it later does not rebuild existing buttons.
			for (Object option : options) {
				MgCheckBox checkBox = new MgCheckBox();
				// New buttons take on the panel's current enabled state.
				checkBox.setEnabled(isEnabled());
				checkBox.setText(renderer.render(option));

				/** add an item listener (not an ActionListener because it is better suited for GuiField events) */
				checkBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						for (ListSelectionListener listener : listenerList.getListeners(ListSelectionListener.class)) {
							// This fires on both check and uncheck. The index is that of the first
							// selected option in HashMap order, not list order, or -1 if none is
							// selected.
							int index = getSelectedIndex();
							listener.valueChanged(new ListSelectionEvent(JSelectField.this, index, index, false));
						}
					}
				});

				add(checkBox);
				map.put(option, checkBox);
			}
		}

		// for a single selection set radio buttons
		else {
			
			// For a single selection ButtonGroup is used which ensures that no more than one radio button is pressed at the time.
			group = new ButtonGroup();

			for (Object option : options) {
				MgRadioButton button = new MgRadioButton();
				button.setEnabled(isEnabled());
				button.setText(renderer.render(option));

				// this ActionListener will forward the source ActionEvent to any ActionListeners added to JSelectField
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Only radio buttons forward ActionEvents. In multiple-selection mode,
						// ActionListeners hear nothing from the check boxes.
						fireActionPerformed(e.getActionCommand());
					}
				});

				// this ItemListener forwards a ListSelectionEvent to ListSelectionListeners when a radio button gets selected
				button.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						// Switching radios produces a DESELECTED event for the old button and a
						// SELECTED event for the new one. Filtering on SELECTED means listeners
						// hear about the switch once.
						if (e.getStateChange() == e.SELECTED) {

							for (ListSelectionListener listener : listenerList.getListeners(ListSelectionListener.class)) {
								int index = getSelectedIndex();
								listener.valueChanged(new ListSelectionEvent(JSelectField.this, index, index, false));
							}
						}
					}
				});

				add(button);
				map.put(option, button);
				// The group keeps at most one radio selected. It also stops a selected radio from
				// being unselected directly, which is why reset() rebuilds it.
				group.add(button);
			}
		}
	}


	/**
	 * Sets the value of this selectField. <b>This method should be called when a single value the selection list is
	 * isMultipleSelection == false</b>.
	 * <p/>
	 * To un-select (reset) the selection, one should pass a <code>null</code> value to it. If the given option can't be
	 * found among buttons contained in this JSelectField, a warning is logged.
	 * 
	 * @param option - selection option
	 */
	public void setSelectedOption(Object option) {

		// if the supplied option is null, set all toggle buttons unselected
		if (option == null) {
			// If null is itself an option, reset() selects its button instead of leaving
			// everything unselected.
			reset();
		}

		// if there is a toggle button which represents the supplied option, select it
		else {
			// The lookup relies on the option's equals and hashCode.
			JToggleButton toggleButton = map.get(option);
			if (toggleButton != null) {
				toggleButton.setSelected(true);
			}

			// otherwise, just let the Logger issue a warning...
			else {
				LOG.warn("Cannot find toggleButton for option " + option + " (the available buttons are: "
						+ StringUtils.build(map.keySet(), ", ") + ")");
			}
		}
	}


	/**
	 * Selects (checks) the components that represent the given options (values). <b>This method should be called when a
	 * list of options should be selected in the selection list isMultipleSelection == true</b>.
	 * 
	 * @param options - selected options (values) that should be selected 
	 */
	public void setSelectedOptions(Set options) {
		// Resetting first unselects options that are not in the given set. An empty set therefore
		// clears the selection.
		reset();
		for (Object option : options) {
			addSelectedOption(option);
		}
	}


	/**
	 * Adds the component that represents the given option to the set of selected options of this JSelectField. To
	 * select multiple options (values) use this method in a loop for each
	 * 
	 * @param option - option that should be checked (selected)
	 */
	public void addSelectedOption(Object option) {

		// options without a representing component are ignored
		if (map.containsKey(option)) {
			// Unknown options are skipped silently, unlike in setSelectedOption, which logs a
			// warning.
			map.get(option).setSelected(true);
		}
	}


	/**
	 * @return the option which is represented by the currently selected component or null if none is currently selected. 
	 */
	public Object getSelectedOption() {

		for (Map.Entry<Object, JToggleButton> entry : map.entrySet()) {
			// With several options selected, the one returned depends on HashMap iteration order.
			if (entry.getValue().isSelected()) return entry.getKey();
		}

		return null;
	}


	/**
	 * Selects or unselects all options
	 * 
	 * @param checked - flag indicating whether options should be selected or unselected
	 */
	public void selectAll(boolean checked) {
		selectAll(checked, null);
	}


	/**
	 * Selects or unselects all options.
	 * 
	 * @param checked - flag indicating whether options should be selected or unselected
	 * @param excludedOption - option that shouldn't be affected (shouldn't be (un)selected) 
	 */
	public void selectAll(boolean checked, Object excludedOption) {

		for (Object option : options) {

			// exclude one option from selecting
			if (excludedOption != null && excludedOption.equals(option)) continue;

			setSelected(option, checked);
		}
	}


	/**
	 * Selects or unselects the given option
	 * 
	 * @param option - option for which the component has to be selected or unselected
	 * @param checked - flag indicating whether the component representing the option should be selected or unselected
	 */
	public void setSelected(Object option, boolean checked) {
		// These asserts run only with assertions enabled. Otherwise, an unknown option fails with
		// a NullPointerException at setSelected.
		assert option != null : "option should not be null!";
		JToggleButton button = map.get(option);
		assert button != null : "this JSelectField doesn't contain option " + option;
		button.setSelected(checked);
	}


	/**
	 * Enables or disables all components contained in this JSelectField
	 * 
	 * @param enabled - flag indicating whether panel should be enabled / disabled
	 */
	public void setEnabledAll(boolean enabled) {
		setEnabledAll(enabled, null);
	}


	/**
	 * Enables or disables all components contained in this JSelectField save a single component that represents the given option
	 * 
	 * @param enabled - flag indicating whether panel should be enabled / disabled
	 * @param excludedOption - option that shouldn't be affected (shouldn't be enabled/disabled)
	 */
	public void setEnabledAll(boolean enabled, Object excludedOption) {

		for (Object option : options) {

			// exclude one option from enabling
			if (excludedOption != null && excludedOption.equals(option)) continue;

			setEnabled(option, enabled);
		}
	}


	/**
	 * Enables or disables the component that represents the given option
	 * 
	 * @param option - option for which the component's state has to be enabled or disabled
	 * @param enabled - flag indicating whether the component should be enabled or disabled
	 */
	public void setEnabled(Object option, boolean enabled) {
		// An option with no button also fails, with a NullPointerException on the next line.
		if (option == null) throw new NullPointerException("option should not be null!");
		JToggleButton button = map.get(option);
		button.setEnabled(enabled);
	}


	/**
	 * Checks if a component which represents the given option is enabled.
	 * 
	 * @param option - option for which the component's state has to be checked
	 * @return true if the component representing the selection option is enabled; false otherwise
	 */
	public boolean isEnabled(Object option) {
		// An option with no button causes a NullPointerException.
		JToggleButton button = map.get(option);
		return button.isEnabled();
	}



	/**
	 * @return the index of a currently selected radio button (option) in the list of options
	 */
	public int getSelectedIndex() {
		// Returns -1 when nothing is selected or when the selected option is not in the options
		// list.
		return options.indexOf(getSelectedOption());
	}


	/**
	 * Gets the set of all selected options.
	 * 
	 * @return a set of options (values) that are currently selected
	 */
	public Set getSelectedOptions() {

		Set set = new HashSet();

		for (Map.Entry<Object, JToggleButton> entry : map.entrySet()) {
			if (entry.getValue().isSelected()) set.add(entry.getKey());
		}

		return set;
	}


	/**
	 * Sets the layout to either vertical or horizontal style.
	 */
	public void setVerticalLayout(boolean verticalLayout) {

		isVerticalLayout = verticalLayout;
		// GridLayout(0, 1) gives one column with as many rows as there are buttons. BoxLayout
		// X_AXIS gives one row.
		setLayout(isVerticalLayout ? new GridLayout(0, 1) : new BoxLayout(this, BoxLayout.X_AXIS));
	}

	public boolean isVerticalLayout() {
		return isVerticalLayout;
	}


	/**
	 * @return whether multiple options can be selected or only a single option
	 */
	public boolean isMultipleSelection() {
		return isMultipleSelection;
	}


	/**
	 * If set to <b>true</b> this JSelectField can hold multiple selected values. This property must be set before using
	 * options setter method.
	 * 
	 * @param multipleSelection
	 */
	public void setMultipleSelection(boolean multipleSelection) {
		// This takes effect only on the next setOptions call.
		this.isMultipleSelection = multipleSelection;
	}


	/**
	 * Selects a component representing <code>null</code> option if one exists. If such a component is missing,
	 * all components are deselected. 
	 */
	@Override
	public void reset() {

		// when multiple options can be selected simply check / uncheck JCheckBoxes
		if (isMultipleSelection) {
			for (Map.Entry<Object, JToggleButton> entry :  map.entrySet()) {
				// Only the button keyed by a null option ends up checked. A HashMap holds at most
				// one null key.
				entry.getValue().setSelected(entry.getKey() == null);
			}
		}

		/**
		 * Also, when radio buttons are used (for single option selection) $group has to be re-created by adding all its
		 * radio buttons to the new ButtonGroup.
		 */
		else {
			// A button inside a ButtonGroup ignores setSelected(false) while it is the group's
			// selection. Each button is therefore taken out of the old group, set, and placed in a
			// fresh group, which allows the all-unselected state.
			ButtonGroup newGroup = new ButtonGroup();		

			for (Map.Entry<Object, JToggleButton> entry : map.entrySet()) {

				JToggleButton button = entry.getValue();
				group.remove(button);

				// select only the button representing the null option
				if (entry.getKey() == null) {
					button.setSelected(true);
				} else {
					button.setSelected(false);
				}

				// add button to the new ButtonGroup
				newGroup.add(button);
			}

			// re-assign $group with the new ButtonGroup
			group = newGroup;
		}
	}


	/**
	 * Determines if selection is valid. If one of the radio buttons / check boxes is
	 * pressed, this method will return <b>true</b>.
	 * 
	 * @return true if at least one option is selected
	 */
	public boolean isEntered() {

		// A selected null option also counts as entered.
		for (Map.Entry<Object, JToggleButton> entry : map.entrySet()) {
			if (entry.getValue().isSelected()) return true;
		}

		return false;
	}


	public void addActionListener(ActionListener actionListener) {
		// All listener types share JComponent's listenerList, keyed by listener class.
		listenerList.add(ActionListener.class, actionListener);
	}


	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}


	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// getListeners returns a copy, so a listener may remove itself during dispatch.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}



	public void addListSelectionListener(ListSelectionListener listSelectionListener) {
		listenerList.add(ListSelectionListener.class, listSelectionListener);
	}


	public void removeListSelectionListener(ListSelectionListener listSelectionListener) {
		listenerList.remove(ListSelectionListener.class, listSelectionListener);
	}

	
	
	/** represents a dummy option list when running in GUI edit mode */
	private enum Dummy implements Localized {
		OPTION_1,
		OPTION_2,
		OPTION_3,
		;

		/**
		 * @return - it's own toString() value (localization is not supported)
		 */
		public String toLocalizedString() {
			return this.toString();
		}
	}



	/**
	 * @return current {@link TextRenderer} used to render text used to represent options (values)
	 */
	public TextRenderer getRenderer() {
		return renderer;
	}


	/**
	 * Sets the {@link TextRenderer} used to render text used to represent options (values). Set to {@link DefaultTextRenderer} by default.
	 * 
	 * @param renderer - {@link TextRenderer} used to render text used to represent options (values)
	 */
	public void setRenderer(TextRenderer renderer) {

		// The null check runs before any button is relabelled. The renderer is stored so that
		// later setOptions calls use it too.
		if (renderer == null) throw new NullPointerException("renderer should not be null!");

		for (Map.Entry<Object, JToggleButton> entry : map.entrySet()) {
			entry.getValue().setText(renderer.render(entry.getKey()));
		}

		this.renderer = renderer;
	}




	public void setEnabled(boolean enabled) {

		// This overrides per-option states, re-enabling options disabled earlier through
		// setEnabled(option, false).
		super.setEnabled(enabled);
		for (Map.Entry<Object, JToggleButton> entry : map.entrySet()) {
			entry.getValue().setEnabled(enabled);
		}
	}


	public JComponent getFieldComponent() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		// UNDEFINED is compared by identity. Any value other than a Set, including null, is
		// treated as a single option.
		if (data == UNDEFINED) {	// UNDEFINED data clears the selection
			setSelectedOptions(Collections.EMPTY_SET);
		} else if (data instanceof Set) {	// case where more than one option is selected (data value is a set of selected options)
			setSelectedOptions((Set) data);
		} else {
			setSelectedOption(data);
		}
	}


	public Object getData() {
		// This always returns a Set, even in single-selection mode, so passing it back to setData
		// goes through setSelectedOptions.
		return getSelectedOptions();
	}


	public void addStateChangedListener(GuiFieldListener listener) {
		listenerList.add(GuiFieldListener.class, listener);
	}


	public void removeStateChangedListener(GuiFieldListener listener) {
		listenerList.remove(GuiFieldListener.class, listener);
	}


	public EventListenerList getGuiFieldListeners(){
		return listenerList;
	}

	public void fireGuiFieldStateChange() {

		Object[] listeners = listenerList.getListenerList();
		// The array holds class/listener pairs. Stepping back two at a time from the last pair
		// notifies the most recently added listener first.
		for (int i = listeners.length-2; i>=0; i-=2) {

			if (listeners[i]==GuiFieldListener.class) {
				GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i+1];
				guiFieldListener.stateChanged(this);
			}
		}
	}


	@Override
	public void setVisible(boolean visible) {
		boolean oldValue = isVisible();
		super.setVisible(visible);
		// The visibility change is published as a "visible" property change. firePropertyChange
		// sends nothing when the old and new values are equal.
		firePropertyChange("visible", oldValue, visible);
	}


	public void saveState(InternalUserProperties properties) {

		// The component name is the key prefix, so unnamed fields are neither saved nor restored.
		if (getName() == null) return;
		
		// save main value - save state flag
		properties.setProperty(getMainStorageKey(), Boolean.TRUE);
		
		// save sub-value = each option status
		Set selectedOptions = getSelectedOptions();
		// Each option is stored as a boolean under its own key. Options for which FormStateSaver
		// gives no key are not stored.
		for (Object option : options) {
			String storageKey = getStorageKey(option);
			if (storageKey != null) {
				properties.setProperty(storageKey, selectedOptions.contains(option));	
			}
		}
	}


	public void loadState(InternalUserProperties properties) {
		
		if (getName() == null) return;
		
		// The main flag tells "never saved" apart from "saved with nothing selected". Without it,
		// the current selection is left untouched.
		boolean stored = properties.getBooleanProperty(getMainStorageKey(), false);
		
		if (stored) {
			
			// restore state
			Set<Object> selected = new HashSet();
			for (Object option : options) {
				String storageKey = getStorageKey(option);
				if (storageKey != null) {
					
					// select only those options which were previously selected
					if (properties.getBooleanProperty(storageKey, false)) {
						selected.add(option);
					}
				}
			}			

			// This replaces the whole current selection with the restored set.
			setSelectedOptions(selected);
		}
	}

	/**
	 * @return name (key) under which is stored flag indication whether state of this JSelectField was ever saved 
	 */
	private String getMainStorageKey() {
		// The bare name serves as the main key, while per-option keys come from FormStateSaver.
		return getName();
	}


	
	private String getStorageKey(Object option) {
		return FormStateSaver.getStorageKey(getName(), option);
	}


	/**
	 * @return current {@link #options} of this {@link JSelectField}
	 */
	public List getOptions() {
		return options;
	}


	//	TEST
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
