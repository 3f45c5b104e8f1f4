/*
 * Base for settings forms that stack label/editor pairs in a two-column grid. For settings edited
 * per item, it also keeps one common editor in sync with a hidden set of individual editors.
 * Subclasses fill the panel in updateForm() through the add methods, and every row they add is two
 * consecutive children, which the layout manager pairs by index. Expanding a row's checkbox swaps
 * the common editor for the individual rows. Four listener classes copy edits in both directions,
 * and the two shared flags stop the resulting updates from echoing back.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager2;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.gui.PlusMinusIcon;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;

public abstract class SettingsPanel extends ObjectAbstractEditForm<SettingsBundle> {

	// Guards against the common and individual editors updating each other in a loop
	private boolean handlingCommonEditorChange;
	/**
	 * Both flags belong to the panel, so every settings item on it shares them. Each is set only
	 * inside a try block whose finally resets it, even if an update throws.
	 */
	private boolean handlingIndividualEditorChange;
	
	
	/**
	 * The add methods must keep children in label/editor pairs for this layout to place them
	 * correctly.
	 */
	public SettingsPanel(String title) {
		super(title, false);
		setLayout(new MyLayoutManager(10, 10));
	}
	

	/**
	 * Both public overloads call the private variant and set the other label argument to null.
	 */
	public void add(String label, JComponent component, boolean hardcodedUserOnly) {
		add(null, label, component, hardcodedUserOnly);
	}
	
	
	public void add(WidgetI18n label, JComponent component, boolean hardcodedUserOnly) {
		add(label, null, component, hardcodedUserOnly);
	}
	
	
	private void add(WidgetI18n labelI18n, String labelText, JComponent component, boolean hardcodedUserOnly) {
		// A hardcoded-only row is added only for a hardcoded user; for anyone else nothing is
		// added, so the pairing of children stays intact.
		if (!hardcodedUserOnly || User.currentUser().isHardcoded()) {
			// SettingsItemComponent editors get the expandable checkbox row instead of a plain
			// label, and only the i18n label is forwarded to it.
			if (component instanceof SettingsItemComponent) {
				add(labelI18n, (SettingsItemComponent) component, hardcodedUserOnly);
			} else {
				// labelText wins when it is non-null; otherwise the i18n label is used.
				MgLabel label = labelText == null ? new MgLabel(labelI18n) : new MgLabel(labelText);
				// Italic marks rows that only hardcoded users see.
				if (hardcodedUserOnly) label.setFont(label.getFont().deriveFont(Font.ITALIC));
				// Label first, then component: the layout puts even-indexed children in the left
				// column and odd-indexed ones in the right.
				add(label);
				add(component);
			}
		}
	}


	/**
	 * Adds one row with the checkbox and the common editor, then one initially hidden row per
	 * individual field.
	 */
	private void add(WidgetI18n labelI18n, final SettingsItemComponent settingsItemComponent,
			boolean hardcodedUserOnly) {
		final JComponent commonEditor = settingsItemComponent.getCommonEditor().getFieldComponent();		
		final MgCheckBox checkBox = new MgCheckBox(labelI18n);
		if (hardcodedUserOnly) checkBox.setFont(checkBox.getFont().deriveFont(Font.ITALIC));
		checkBox.setVerticalAlignment(SwingConstants.CENTER);
		// Sets the icon to match the initial state, because the item listener only runs on later
		// changes.
		checkBox.setIcon(checkBox.isSelected() ? PlusMinusIcon.PLUS_ICON : PlusMinusIcon.MINUS_ICON);
		checkBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent event) {
				// When selected, every individual label and field is shown and the common editor
				// is hidden; deselecting reverses this. The checkbox itself stays visible, so its
				// row keeps its place in the layout.
				checkBox.setIcon(checkBox.isSelected() ? PlusMinusIcon.PLUS_ICON : PlusMinusIcon.MINUS_ICON);
				for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
					pair.getFirst().setVisible(event.getStateChange() == ItemEvent.SELECTED);
					pair.getSecond().getFieldComponent().setVisible(event.getStateChange() == ItemEvent.SELECTED);
				}
				commonEditor.setVisible(event.getStateChange() == ItemEvent.DESELECTED);
			}
			
		});
		
		GuiField commonEditorGuiField = settingsItemComponent.getCommonEditor();
		// A partial common editor gets the per-part listener, so only the changed part is copied
		// to the individual fields; otherwise the whole value is copied.
		if (commonEditorGuiField instanceof PartialGuiField) {
			PartialGuiField partialGuiField = (PartialGuiField) commonEditorGuiField;
			partialGuiField.addPartialStateChangedListener(new MyCommonPartialGuiFieldListener(settingsItemComponent));
		} else {
			commonEditorGuiField.addStateChangedListener(new MyCommonGuiFieldListener(settingsItemComponent));
		}
	
		add(checkBox);
		add(commonEditor);
		
		// All non-partial individual fields share one listener instance, since it only needs the
		// item; each partial field gets its own instance.
		GuiFieldListener individualEditorListener = new MyIndividualGuiFieldListener(settingsItemComponent);
		for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
			JLabel label = pair.getFirst();
			// Individual rows start hidden to match the collapsed checkbox. Since the label is the
			// left-hand child, hiding it also makes the layout collapse the row.
			label.setVisible(false);
			add(label);
			
			GuiField guiField = pair.getSecond();
			if (guiField instanceof PartialGuiField) {
				PartialGuiField partialGuiField = (PartialGuiField) guiField;
				partialGuiField.addPartialStateChangedListener(new MyIndividualPartialGuiFieldListener(settingsItemComponent));
			} else {
				guiField.addStateChangedListener(individualEditorListener);
			}
			guiField.getFieldComponent().setVisible(false);
			add(guiField.getFieldComponent());
		}
	}
	

	/**
	 * Clears all children before the subclass rebuilds its rows, because leftover children would
	 * shift the index pairing the layout relies on. The clone flag is not used here.
	 */
	@Override
	protected void updateForm(boolean clone) {
		removeAll();
		updateForm();
	}
	

	/**
	 * Subclasses re-add every row here, calling the add methods in display order.
	 */
	protected abstract void updateForm();


	// Lays out the components in rows of two: a label column and an editor column
	private static class MyLayoutManager implements LayoutManager2 {

		private int hgap;
		private int vgap;
		
		
		public MyLayoutManager(int hgap, int vgap) {
			this.hgap = hgap;
			this.vgap = vgap;
		}
	
		
		/**
		 * Names and constraints are ignored; placement comes only from the child's index in the
		 * container.
		 */
		@Override
		public void addLayoutComponent(String name, Component comp) {}

	
		@Override
		public void removeLayoutComponent(Component comp) {}

		
		@Override
		public void addLayoutComponent(Component comp, Object constraints) {}

		
		@Override
		public float getLayoutAlignmentX(Container target) {
			return 0;
		}

		
		@Override
		public float getLayoutAlignmentY(Container target) {
			return 0;
		}

		
		/**
		 * Nothing is cached, so there is nothing to invalidate; every size is recomputed on each
		 * call.
		 */
		@Override
		public void invalidateLayout(Container target) {}

		
		/**
		 * Each row adds vgap plus the taller visible minimum height, and a row with both children
		 * hidden adds nothing. Column widths count hidden rows too. Example: rows (15, 20) visible
		 * and (hidden, hidden) with vgap 10 give height 10 + 20 = 30.
		 */
		@Override
		public Dimension minimumLayoutSize(Container parent) {
			int height = 0, colWidth0 = 0, colWidth1 = 0;
			for (int rowIndex = 0; rowIndex < getRowCount(parent); rowIndex++) {
				Component component0 = parent.getComponent(rowIndex * 2);
				Component component1 = parent.getComponent(rowIndex * 2 + 1);
				Dimension minSize0 = component0.getMinimumSize();
				Dimension minSize1 = component1.getMinimumSize();
				
				if (component0.isVisible()) {
					if (component1.isVisible()) {
						height += vgap + Math.max(minSize0.height, minSize1.height);
					} else {
						height += vgap + minSize0.height;
					}
				} else if (component1.isVisible()) {
					height += vgap + minSize1.height;
				}
				colWidth0 = Math.max(colWidth0, minSize0.width);
				colWidth1 = Math.max(colWidth1, minSize1.width);				
			}
			return new Dimension(colWidth0 + hgap + colWidth1, height);
		}

		
		/**
		 * Integer division, so a trailing unpaired child is not counted and never gets bounds.
		 */
		private int getRowCount(Container parent) {
			return parent.getComponentCount() / 2;
		}
		
		
		/**
		 * Unlike the minimum size, a row counts only when its left child is visible, and it then
		 * takes the taller of both preferred heights even if the right child is hidden. Example:
		 * two visible rows with heights 20 and 25 and vgap 10 give 2 × (10 + 25) = 70.
		 */
		@Override
		public Dimension preferredLayoutSize(Container parent) {
			int height = 0, colWidth0 = 0, colWidth1 = 0;
			for (int rowIndex = 0; rowIndex < getRowCount(parent); rowIndex++) {
				Component component0 = parent.getComponent(rowIndex * 2);
				Component component1 = parent.getComponent(rowIndex * 2 + 1);
				Dimension preferredSize0 = component0.getPreferredSize();
				Dimension preferredSize1 = component1.getPreferredSize();
				if (component0.isVisible()) {
					height += vgap + Math.max(preferredSize0.height, preferredSize1.height);
				}
				colWidth0 = Math.max(colWidth0, preferredSize0.width);
				colWidth1 = Math.max(colWidth1, preferredSize1.width);
			}
			return new Dimension(colWidth0 + hgap + colWidth1, height);
		}

		
		@Override
		public Dimension maximumLayoutSize(Container target) {
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		
		/**
		 * The left column is as wide as the widest preferred left child over all rows, hidden or
		 * not. Each left child gets that width and its own preferred height. Each right child
		 * keeps its preferred width and stretches to the row height.
		 */
		@Override
		public void layoutContainer(Container parent) {
			int colWidth0 = getPreferredColWidth(parent, 0);
			int currentY = 0;
			for (int rowIndex = 0; rowIndex < getRowCount(parent); rowIndex++) {
				Component component0 = parent.getComponent(rowIndex * 2);
				Component component1 = parent.getComponent(rowIndex * 2 + 1);

				int rowH;
				if (component0.isVisible()) {
					rowH = Math.max(component0.getPreferredSize().height,
							component1.isVisible() ? component1.getPreferredSize().height : 0);
				} else {
					// A row whose left child is hidden gets zero height and no gap, so it takes no
					// vertical space.
					rowH = 0;
				}
				component0.setBounds(0, currentY, colWidth0,	component0.getPreferredSize().height);
				component1.setBounds(colWidth0 + hgap, currentY, component1.getPreferredSize().width, rowH);
				// Example: a first row with children 20 and 25 high and vgap 10 gives rowH 25, so
				// the next row starts at y = 35.
				currentY += rowH + (component0.isVisible() ? vgap : 0);
			}
		}
		
		
		/**
		 * column picks the child's offset within each pair; only column 0 is requested.
		 */
		private int getPreferredColWidth(Container parent, int column) {
			int colWidth = 0;
			for (int rowIndex = 0; rowIndex < getRowCount(parent); rowIndex++) {
				Component component = parent.getComponent(rowIndex * 2 + column);
				Dimension preferredSize = component.getPreferredSize();
				colWidth = Math.max(colWidth, preferredSize.width);
			}
			return colWidth;
		}
		
	}
	
	
	/**
	 * Copies one changed part of a partial common editor into the same part of every individual
	 * field.
	 */
	private class MyCommonPartialGuiFieldListener implements PartialGuiFieldListener {

		private final SettingsItemComponent settingsItemComponent;
	
		
		public MyCommonPartialGuiFieldListener(SettingsItemComponent settingsItemComponent) {
			this.settingsItemComponent = settingsItemComponent;
		}
	
		
		@Override
		public void partialStateChanged(PartialGuiField guiField, int partialIndex) {
			// Returns at once when an individual listener is writing to the common editor, so that
			// write is not pushed back to the fields.
			if (handlingIndividualEditorChange) return;
			handlingCommonEditorChange = true;
			try {
				// The common editor's data is an array indexed by part. Every individual field is
				// cast to PartialGuiField, so all of them must be partial when the common editor
				// is.
				Object []data = (Object[]) guiField.getData();
				Object dataValue = data[partialIndex];
				// UNDEFINED means the individual fields disagree, so they keep their own values.
				if (dataValue != GuiField.UNDEFINED) {
					for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
						PartialGuiField field = (PartialGuiField) pair.getSecond();
						field.setPartialData(dataValue, partialIndex);
					}
				}
			} finally {
				handlingCommonEditorChange = false;
			}
		}
		
	}
	
	
	/**
	 * Copies the common editor's whole value into every individual field of the item.
	 */
	private class MyCommonGuiFieldListener implements GuiFieldListener {

		private final SettingsItemComponent settingsItemComponent;
	
		
		public MyCommonGuiFieldListener(SettingsItemComponent settingsItemComponent) {
			this.settingsItemComponent = settingsItemComponent;
		}
	
		
		@Override
		public void stateChanged(GuiField guiField) {
			// Same echo guard as the partial variant; UNDEFINED is not copied, for the same
			// reason.
			if (handlingIndividualEditorChange) return;
			handlingCommonEditorChange = true;
			try {
				Object data = guiField.getData();
				if (data != GuiField.UNDEFINED) {
					for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
						GuiField field = pair.getSecond();
						field.setData(data);
					}
				}
			} finally {
				handlingCommonEditorChange = false;
			}
		}
	
		
	}
	
	
	/**
	 * After an individual field changes, sets the common editor to the shared value if all
	 * individual fields now hold equal data, and to UNDEFINED otherwise.
	 */
	private class MyIndividualGuiFieldListener implements GuiFieldListener {

		private final SettingsItemComponent settingsItemComponent;
	
		
		public MyIndividualGuiFieldListener(SettingsItemComponent settingsItemComponent) {
			this.settingsItemComponent = settingsItemComponent;
		}
	
		
		@Override
		public void stateChanged(GuiField guiField) {
			if (handlingCommonEditorChange) return;
			handlingIndividualEditorChange = true;
			try {
				boolean allDataEqual = true;
				Object lastData = null;
				boolean firstField = true;
				for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
					GuiField field = pair.getSecond();
					Object data = field.getData();
					// Each field is compared with the previous one. Example: values A, A, B make
					// the common editor UNDEFINED, while A, A, A set it to A.
					if (!firstField && ObjectUtils.isDifferent(lastData, data)) allDataEqual = false;
					lastData = data;
					firstField = false;
				}
				if (allDataEqual) {
					// When all values are equal, the changed field's value is the shared value.
					settingsItemComponent.getCommonEditor().setData(guiField.getData());
				} else {
					settingsItemComponent.getCommonEditor().setData(GuiField.UNDEFINED);
				}
			} finally {
				handlingIndividualEditorChange = false;
			}
		}
		
	}
	
	
	/**
	 * Does the same check part by part: only the part at partialIndex is compared across fields
	 * and written to the common editor.
	 */
	private class MyIndividualPartialGuiFieldListener implements PartialGuiFieldListener {

		private final SettingsItemComponent settingsItemComponent;
	
		
		public MyIndividualPartialGuiFieldListener(SettingsItemComponent settingsItemComponent) {
			this.settingsItemComponent = settingsItemComponent;
		}
	
		
		@Override
		public void partialStateChanged(PartialGuiField guiField, int partialIndex) {
			if (handlingCommonEditorChange) return;
			handlingIndividualEditorChange = true;
			try {
				boolean allDataEqual = true;
				Object lastData = null;
				boolean firstField = true;
				for (Pair<JLabel, GuiField> pair : settingsItemComponent.getGuiFieldComponents()) {
					PartialGuiField partialGuiField = (PartialGuiField) pair.getSecond();
					Object data = partialGuiField.getPartialData(partialIndex);
					if (!firstField && ObjectUtils.isDifferent(lastData, data)) allDataEqual = false;
					lastData = data;
					firstField = false;
				}
				// The common editor is cast to PartialGuiField, so it must be partial whenever its
				// individual fields are.
				PartialGuiField partialCommonEditor = (PartialGuiField) settingsItemComponent.getCommonEditor();
				if (allDataEqual) {
					partialCommonEditor.setPartialData(guiField.getPartialData(partialIndex), partialIndex);
				} else {
					partialCommonEditor.setPartialData(GuiField.UNDEFINED, partialIndex);
				}
			} finally {
				handlingIndividualEditorChange = false;
			}
		}
		
	}

}
