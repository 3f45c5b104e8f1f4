/*
 * Toolbar with record navigation buttons, a settings button and a label showing the current
 * position as a 1-based number. The navigation buttons share one ForwardingActionListener built on
 * this panel, and each carries a Navigate.* command. fireActionPerformed sends an ActionEvent with
 * a given command to the listeners registered here. The owner sets the position with setLastIndex
 * followed by setIndex, because setIndex works out the enabled state of the buttons from both
 * values. The settings button looks among the surrounding components for one marked as a form
 * customizer and opens its popup menu.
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

/**
 * Provides buttons that navigate between objects. Defines the following actions:
 * <ul>
 *    <li>Navigate.First - navigate to the first object</li>
 *    <li>Navigate.Previous - navigate to the previous object</li>
 *    <li>Navigate.Next - navigate to the next object</li>
 *    <li>Navigate.Last - Navigate to the last object</li>
 *    <li>Navigate.Add - Add a new object and navigate to it</li>
 *    <li>Navigate.Clone - Clone the object</li>
 * </ul>
 * Remember to setIndex() to indicate the initial position!
 */
public class NavigationPanel extends JToolBar
{
	private MgButton settingsButton;
	private MgButton firstButton;
	private MgButton prevButton;
	private MgLabel indexField;
	private MgButton nextButton;
	private MgButton lastButton;
	private MgButton addButton;
	private MgButton cloneButton;

	/**
	 * Zero-based index of the last record. It is -1 when navigation is disabled.
	 */
	private int lastIndex;
	private int index;

	public NavigationPanel() {
		setFloatable(false);

		settingsButton = new MgButton(I18n.widgetI18n("NavigationPanel.SettingsButton", "Show"));
		settingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComponent component = findFormCustomizer();

				// If no customizer is found, or it has no popup menu, the user is told through a
				// UserException thrown from the action handler.
				if (component != null && component.getComponentPopupMenu() != null) {
					// The popup opens at the button's right edge, level with its top.
					component.getComponentPopupMenu().show(
						settingsButton, settingsButton.getWidth(), 0
					);
				} else {
					throw new UserException(
						I18n.i18n(
							"FormCustomizer.FormNotCustomizable",
							"This form is not customizable."
						)
					);
				}
			}

			private JComponent findFormCustomizer() {
				// The search starts three parents up, so the panel must be nested at least that
				// deep, or getParent returns null. The visitor picks out a JComponent whose
				// FormCustomizer client property is set.
				return (JComponent) ComponentUtils.traverseDescendants(
					getParent().getParent().getParent(),
					new FormWithCustomizerSearcher()
				);
			}
		});
		firstButton = new MgButton(I18n.widgetI18n(
			"NavigationPanel.FirstButton", "", "Go to first record",
			"/icons16/Navigation 3 First.png"), "Navigate.First"
		);
		prevButton = new MgButton(I18n.widgetI18n(
			"NavigationPanel.PreviousButton", "", "Go to previous record",
			"/icons16/Navigation 3 Previous.png"), "Navigate.Previous"
		);
		indexField = new MgLabel();
		indexField.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		nextButton = new MgButton(I18n.widgetI18n(
			"NavigationPanel.NextButton", "", "Go to next record",
			"/icons16/Navigation 3 Next.png"), "Navigate.Next"
		);
		lastButton = new MgButton(I18n.widgetI18n(
			"NavigationPanel.LastButton", "", "Go to last record",
			"/icons16/Navigation 3 Last.png"), "Navigate.Last"
		);
		addButton = new MgButton(I18n.widgetI18n(
			"NavigationPanel.AddButton", "", "Add new record",
			"/icons16/Symbol Add.png"), "Navigate.Add"
		);
		cloneButton = new MgButton(I18n.widgetI18n(
			"NavigationPanel.CloneButton", "", "Clone record",
			"/icons16/Clone.png"), "Navigate.Clone"
		);

		final ForwardingActionListener forwardingListener = new ForwardingActionListener(this);

		firstButton.addActionListener(forwardingListener);
		prevButton.addActionListener(forwardingListener);
		nextButton.addActionListener(forwardingListener);
		lastButton.addActionListener(forwardingListener);
		addButton.addActionListener(forwardingListener);
		cloneButton.addActionListener(forwardingListener);

		firstButton.setAccelerator(KeyStroke.getKeyStroke("alt HOME"));
		prevButton.setAccelerator(KeyStroke.getKeyStroke("alt LEFT"));
		nextButton.setAccelerator(KeyStroke.getKeyStroke("alt RIGHT"));
		lastButton.setAccelerator(KeyStroke.getKeyStroke("alt END"));
		addButton.setAccelerator(KeyStroke.getKeyStroke("alt INSERT"));

		add(settingsButton);
		// A blank label puts a gap between the settings button and the navigation buttons.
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
		// Listeners are kept in JComponent's listenerList under the ActionListener key, which is
		// the same list fireActionPerformed reads.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		final ActionEvent actionEvent = new ActionEvent(
			this, ActionEvent.ACTION_PERFORMED, actionCommand
		);
		// getListeners returns a new array, so a listener can remove itself while the event is
		// being sent.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public void setIndex(int index) {
		this.index = index;
		// Example: index 0 with lastIndex 4 shows "1", disables first and previous, and enables
		// next and last.
		indexField.setText("" + (index + 1));
		prevButton.setEnabled(index > 0);
		firstButton.setEnabled(index > 0);
		// Reads lastIndex, so setLastIndex must come first for next and last to be right.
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
		// lastIndex is set to -1 first, so setIndex(-1) disables all four navigation buttons and
		// the label shows 0.
		setLastIndex(-1);
		setIndex(-1);
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(int lastIndex) {
		// Does not update the buttons; setIndex has to be called afterwards.
		this.lastIndex = lastIndex;
	}

	public void setAddVisible(boolean visible) {
		addButton.setVisible(visible);
	}

	public void setCloneVisible(boolean visible) {
		cloneButton.setVisible(visible);
	}

	private static class FormWithCustomizerSearcher
	implements ObjectReturningComponentVisitor<Object>
	{
		public Object visit(Component component) {
			// Only a JComponent can hold client properties, so other components give null.
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;
				FormCustomizer formCustomizer =
					(FormCustomizer) jComponent.getClientProperty(FormCustomizer.class);
				if (formCustomizer != null) {
					return jComponent;
				}
			}
			return null;
		}
	}
}
