/*
 * A button that shows the text of the selected list item and toggles a popup holding that list.
 * Picking an item updates the button text, notifies registered PopupListSelectorFieldListeners and
 * closes the popup. One TextRenderer draws both the button text and every list cell.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgList;

/**
 * Custom widget for displaying and selecting values from popped listmodel on demand. The <em>textRenderer</em> allows
 * implementing different behaviours for rendering model elements and button text.
 */

public class PopupListSelectorField extends MgButton {
	/**
	 * This list is held in the popup, and the selection state lives here, not in the button.
	 */
	private MgList list;
	private EventListenerList listenerList=new EventListenerList();
	/**
	 * The renderer is read on every render, so replacing it changes later cell and button text.
	 */
	private TextRenderer textRenderer=new DefaultTextRenderer();

	public PopupListSelectorField() {
		this(new DefaultListModel());
	}

	public PopupListSelectorField(DefaultListModel listModel) {
		final JPopupMenu popupMenu=new JPopupMenu();
		popupMenu.setLayout(new BorderLayout());
		// Copying JComboBox's marker stops a click on this button from being swallowed by the
		// popup's auto-close. That leaves the toggle in the action listener to hide the popup.
		putClientProperty("doNotCancelPopup",new JComboBox().getClientProperty("doNotCancelPopup"));

		list=new MgList();
		list.setModel(listModel);
		list.setVisibleRowCount(5);
		list.addListSelectionListener(new ListSelectionListener() {
			// This runs for every selection change, including changes made through
			// setSelectedItem. So a programmatic selection also fires listeners and hides the
			// popup.
			public void valueChanged(ListSelectionEvent e) {
				Object selectedValue=list.getSelectedValue();
				setText(textRenderer.render(selectedValue));
				fireValueChanged(selectedValue);
				popupMenu.setVisible(false);
			}
		});
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
				// The value is swapped for its rendered string before the default renderer sees
				// it. Cells therefore match the button text.
				value=textRenderer.render(value);
				JComponent component=(JComponent)super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
				// Adds 10 pixels of padding on the left and right of each cell.
				component.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));
				return component;
			}
		});
		popupMenu.add(new JScrollPane(list));

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (popupMenu.isVisible()) {
					popupMenu.setVisible(false);
				} else {
					// The popup is made at least as wide as the button.
					popupMenu.setPreferredSize(new Dimension(Math.max(popupMenu.getPreferredSize().width,getWidth()),popupMenu.getPreferredSize().height));
					// An x of getWidth() minus the popup width lines up the popup's right edge
					// with the button's. For example, an 80-pixel button with a 120-pixel popup
					// gives x=-40, just below the button.
					popupMenu.show(PopupListSelectorField.this,getWidth()-popupMenu.getPreferredSize().width,getHeight());
				}
			}
		});
		// Registering the popup also lets the platform's popup trigger open the same menu.
		setComponentPopupMenu(popupMenu);

		setFocusable(false);
		setIconVisible(true);
	}

	public void setIconVisible(boolean iconVisible) {
		if (iconVisible) {
			setIcon(AdvantikConstants.getIcon("Collapse Down",16));
			setIconTextGap(5);
			// Text sits to the left of the dropdown icon, with a 5-pixel gap.
			setHorizontalTextPosition(SwingConstants.LEFT);
		} else {
			setIcon(null);
			setIconTextGap(0);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}
	}

	public void setListModel(DefaultListModel listModel) {
		this.list.setModel(listModel);
	}

	public ListModel getListModel() {
		return list.getModel();
	}

	public void setTextRenderer(TextRenderer textRenderer) {
		this.textRenderer=textRenderer;
		// Re-renders the current selection at once, so the button text matches the new renderer.
		setText(textRenderer.render(getSelectedItem()));
	}

	private void fireValueChanged(Object selectedItem) {
		for (PopupListSelectorFieldListener listener : listenerList.getListeners(PopupListSelectorFieldListener.class)) listener.valueChanged(selectedItem);
	}

	public void addPopupListSelectorFieldListener(PopupListSelectorFieldListener listener) {
		listenerList.add(PopupListSelectorFieldListener.class,listener);
	}

	public void removePopupListSelectorFieldListener(PopupListSelectorFieldListener listener) {
		listenerList.remove(PopupListSelectorFieldListener.class,listener);
	}

	public Object getSelectedItem() {
		return list.getSelectedValue();
	}

	public void setSelectedItem(Object selectedItem) {
		// The true argument scrolls the list so the selected item is visible.
		this.list.setSelectedValue(selectedItem,true);
	}

}
