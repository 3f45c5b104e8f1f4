/*
 * Edits one touch-screen shortcut page: a name field and a grid of shortcut buttons, each holding
 * a catalog entry, custom properties or a course. The grid cells are keyed in buttonMap by
 * Point(col, row). updateForm builds the grid from the page, and updateData writes the name, grid
 * size and every cell back into it. Clicking a button opens a shared selection dialog; dragging
 * one button onto another in the same panel swaps their shortcuts. The resize dialog rebuilds the
 * grid and keeps only the shortcuts that still fit, and name edits are announced to listeners as
 * "NameUpdated" action events.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CustomPropertyTypeDAO;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.gui.CustomPropertiesForm;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts.CatalogShortcutButton;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiPageButtonPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.TouchScreenUtils;

public class ProductSelectorPageForm extends ObjectAbstractEditForm<CatalogShortcutPage> {

	private MgTextField nameTextField;
	private JPanel buttonsFrame;
	/**
	 * Holds one entry per cell of the current grid. Point.x is the column and Point.y the row. It
	 * is cleared and refilled whenever the grid is rebuilt.
	 */
	private Map<Point,CatalogShortcutButton> buttonMap = new HashMap<>();
	private Catalog catalog;
	private MultiPageButtonPanel buttonPanel;
	private ButtonActionListener buttonActionListener;

	public ProductSelectorPageForm(Session session, Catalog catalog) {

		super(I18n.i18n("ProductSelectorPageForm.Title", "Product selector"), false);

		// The session must be registered before the ButtonActionListener is created below, because
		// that constructor queries custom property types through findOrCreateSession.
		HibernateUtils.registerSession(this, session);

		this.catalog = catalog;

		buttonActionListener = new ButtonActionListener();

		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));

		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topPanel.add(new MgLabel(I18n.widgetI18n(
				"ProductSelectorPageForm.NameLabel", "Page name:")));
		nameTextField = new MgTextField("", 10);
		topPanel.add(nameTextField);

		topPanel.add(Box.createHorizontalStrut(40));
		final MgButton changeDimensionsButton = new MgButton(I18n.widgetI18n(
				"ProductSelectorPageForm.ChangeDimensionsButton", "Change dimensions"));
		changeDimensionsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final ProductSelectorPageDimensionsForm form = new ProductSelectorPageDimensionsForm();
				final MgDialog dialog = new MgDialog(ProductSelectorPageForm.this,
						I18n.i18n("ProductSelectorPageForm.ChangeDimensionsDialog.Title",
						"Change page dimensions"), true, form);
				form.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
						// Resizing copies each shortcut whose cell lies inside the new bounds. The
						// map is then cleared and the grid rebuilt. Going from 4x6 to 3x5,
						// shortcuts in row 3 or column 5 are dropped, while growing the grid keeps
						// all of them and leaves the new cells empty.
						if ("OK".equals(e.getActionCommand())) {
							Dimension gridDimensions = form.getDimensions();
							// A null dimension from the dimensions form means the default size,
							// matching what getButtonPanelDimensions returns.
							int rows = (gridDimensions == null) ? CatalogShortcutPage.getDefaultRows()
									: gridDimensions.height;
							int cols = (gridDimensions == null) ? CatalogShortcutPage.getDefaultCols()
									: gridDimensions.width;
							Map<Point,CatalogShortcut> map = new HashMap<>();
							for (int row = 0; row < rows; row++) {
								for (int col = 0; col < cols; col++) {
									Point point = new Point(col, row);
									CatalogShortcutButton button = buttonMap.get(point);
									if (button != null) {
										map.put(point, button.getShortcut());
									}
								}
							}
							buttonMap.clear();
							createButtonPanel(rows, cols, map);
						}
					}
				});
				// Passes null when the grid has the default size, so the form can show that case
				// as default rather than as explicit numbers.
				form.setDimensions(getButtonPanelDimensions());
				dialog.setVisible(true);
			}
		});
		topPanel.add(changeDimensionsButton);

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDERMAN)) {
			MgButton printOrdermanMenuCardButton = new MgButton(I18n.widgetI18n(
					"ProductSelectorPageForm.PrintOrdermanMenuCardButton", "Print OrderMan Menu Card"), "PrintOrdermanMenuCard");
			printOrdermanMenuCardButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// data is null until a page has been loaded or saved. Printing uses data, not
					// the current field and button contents, so it shows only what updateData last
					// stored.
					if (data == null) {
						MgOptionPane.showMessageDialog(ProductSelectorPageForm.this, I18n.i18n(
								"ProductSelectorPageForm.PageNotSavedMessage",
								"Printing is only possible once page has been saved!"), I18n.i18n(
								"ProductSelectorPageForm.PageNotSavedTitle", "Printing not possible"),
								MgOptionPane.MessageType.ERROR_MESSAGE);
					} else {
						OrderManMenuCard.printCard(data);
					}
				}
			});
			topPanel.add(printOrdermanMenuCardButton);
		}

		final MgLabel ordermanMaxSizeLabel = new MgLabel(I18n.i18n("ProductSelectorPagesForm.OrdermanSizeNote", "* Maximum dimensions of shortcuts for Orderman are is 5 x 9."));
		final JPanel topMainPanel = new JPanel(new GridLayout(2, 1));
		topMainPanel.add(topPanel);
		topMainPanel.add(ordermanMaxSizeLabel);
		mainPanel.add(topMainPanel, BorderLayout.NORTH);

		buttonsFrame = new ButtonFrame();
		JScrollPane scrollPane = new JScrollPane(buttonsFrame);
		mainPanel.add(scrollPane);

		add(mainPanel);

	}

	/**
	 * Returns null for the default rows and cols, and otherwise Dimension(cols, rows) with the
	 * width as columns. updateData stores this value as the page's grid size, so a default-sized
	 * page keeps a null size.
	 */
	private Dimension getButtonPanelDimensions() {
		if (buttonPanel.getCols() == CatalogShortcutPage.getDefaultCols() &&
				buttonPanel.getRows() == CatalogShortcutPage.getDefaultRows()) {
			return null;
		}
		return new Dimension(buttonPanel.getCols(), buttonPanel.getRows());
	}

	@Override
	protected void updateForm(boolean isClone) {
		// A page without data starts with an empty name, the default grid and no shortcuts.
		nameTextField.setText(data == null ? null : data.getName());
		nameTextField.getDocument().addDocumentListener(new MyDocumentListener());
		int rows = (data == null) ? CatalogShortcutPage.getDefaultRows() : data.getRows();
		int cols = (data == null) ? CatalogShortcutPage.getDefaultCols() : data.getCols();
		createButtonPanel(rows, cols, (data == null) ? new HashMap<Point,CatalogShortcut>() : data.getCatalogShortcuts());
	}

	/**
	 * Replaces the single child of buttonsFrame with a new panel, so ButtonFrame.getButtonPanel
	 * keeps finding it at index 0. It must run before any scrolling or sizing query, since
	 * buttonsFrame has no child until then. Cells missing from the map get a button built with a
	 * null shortcut.
	 */
	private void createButtonPanel(int rows, int cols, Map<Point,CatalogShortcut> map) {

		buttonPanel = new MultiPageButtonPanel(rows, cols);
		buttonPanel.setPreferredSize(new Dimension(
				AdvantikConstants.BUTTON_AREA_WIDTH,
				AdvantikConstants.BUTTON_AREA_HEIGHT));
		TouchScreenUtils.decorate(buttonPanel);

		buttonsFrame.removeAll();
		buttonsFrame.add(buttonPanel);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				CatalogShortcut shortcut = map.get(new Point(col, row));
				// Each button reports a fixed 100 x 60 preferred and maximum size, whatever the
				// panel dimensions are.
				final CatalogShortcutButton button = new CatalogShortcutButton(shortcut) {
					public Dimension getPreferredSize() {
						return new Dimension(100, 60);
					}
					public Dimension getMaximumSize() {
						return getPreferredSize();
					}
				};
				// One shared listener serves every button and finds the clicked button from the
				// event source.
				button.addActionListener(buttonActionListener);
				button.putClientProperty("ImmediateActionsEnablable", false);
				buttonPanel.addButton(button);
				buttonMap.put(new Point(col, row), button);
				button.setTransferHandler(new ButtonTransferHandler());
				button.addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseDragged(MouseEvent e) {
						// dragging moves the shortcut, with Ctrl held it is copied
						if ((e.getModifiers() & InputEvent.CTRL_MASK) == 0) {
							button.getTransferHandler().exportAsDrag(button, e, TransferHandler.MOVE);
						} else {
							button.getTransferHandler().exportAsDrag(button, e, TransferHandler.COPY);
						}
					}
				});
			}
		}

		// Called after all buttons have been added, so the panel can finish its last page.
		buttonPanel.completeLastPage();

		// revalidate and repaint are needed because components were removed and added after the
		// frame was already shown.
		buttonsFrame.revalidate();
		buttonsFrame.repaint();

	}

	/**
	 * Tells this form's own listeners, held in listenerList, that the name text has changed.
	 */
	private void fireNameUpdatedEvent() {
		fireActionPerformed(new ActionEvent(this, 0, "NameUpdated"));
	}

	@Override
	protected void updateData() {
		if (data == null) {
			data = new CatalogShortcutPage(nameTextField.getText(), getButtonPanelDimensions());
		} else {
			data.setName(nameTextField.getText());
			data.setGridSize(getButtonPanelDimensions());
			data.clearShortcuts();
		}
		for (Map.Entry<Point,CatalogShortcutButton> entry : buttonMap.entrySet()) {
			int row = entry.getKey().y;
			int col = entry.getKey().x;
			data.setShortcut(row, col, entry.getValue().getShortcut());
		}
	}

	@Override
	public boolean isModified() {
		if (data == null) {
			if (nameTextField.isEntered()) {
				return true;
			}
			for (Map.Entry<Point,CatalogShortcutButton> entry : buttonMap.entrySet()) {
				CatalogShortcutButton button = entry.getValue();
				if (button.getShortcut() != null) {
					return true;
				}
			}
			return false;
		}
		if (ObjectUtils.isDifferent(data.getName(), nameTextField.getText())) {
			return true;
		}
		for (Map.Entry<Point,CatalogShortcutButton> entry : buttonMap.entrySet()) {
			int row = entry.getKey().y;
			int col = entry.getKey().x;
			CatalogShortcut oldShortcut = data.getShortcut(row, col);
			CatalogShortcut newShortcut = entry.getValue().getShortcut();
			if (ObjectUtils.isDifferent(oldShortcut, newShortcut)) {
				return true;
			}
		}
		return false;
	}

	public String getEnteredName() {
		return nameTextField.getText();
	}

	public void setDimensions(Dimension dimensions) {
	}

	/**
	 * Empties every button whose shortcut points at the given catalog product. The change shows
	 * only on the buttons until updateData writes it into the page.
	 */
	public void removeShortcuts(CatalogProduct catalogProduct) {
		for (Map.Entry<Point,CatalogShortcutButton> entry : buttonMap.entrySet()) {
			int row = entry.getKey().y;
			int col = entry.getKey().x;
			CatalogShortcut shortcut = entry.getValue().getShortcut();
			if (shortcut != null && catalogProduct.equals(shortcut.getCatalogEntry())) {
				entry.getValue().setShortcut(null);
			}
		}
	}

	/**
	 * Builds one dialog panel when constructed and reuses it for every button click.
	 * actionPerformed fills the panel from the clicked button's shortcut and wires a listener that
	 * works only for that one dialog.
	 */
	private class ButtonActionListener implements ActionListener {

		private JPanel mainPanel;
		private CatalogProductTreeSelector productTreeSelectorForm;
		private CustomPropertiesForm customPropertiesForm;
		private final CourseForm courseForm;
		private final JPanel courseAndCustomPropertiesPanel;
		private JOkCancel okCancel;
		/**
		 * Remembered across dialogs, so an empty button opens with the last chosen catalog entry
		 * already selected.
		 */
		private CatalogEntry previouslySelectedEntry;
		private JSuperTabbedPane tabbedPane;

		public ButtonActionListener() {

			mainPanel = new JPanel(new BorderLayout(5, 5));
			mainPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

			productTreeSelectorForm = new CatalogProductTreeSelector(catalog);

			courseForm = new CourseForm();
			customPropertiesForm = new CustomPropertiesForm(CustomPropertyTargetType.PRODUCT_TYPE);
			customPropertiesForm.setAdditionalCustomPropertyTypes(new HashSet<>(
					CustomPropertyTypeDAO.getInstance(findOrCreateSession()).find(
					CustomPropertyTargetType.PRODUCT_TYPE_IN_GROUP)));
			courseAndCustomPropertiesPanel = new JPanel(new BorderLayout());
			// The course form is shown only when courses are in use. The custom properties form is
			// always shown on the second tab.
			if (RestaurantUtils.isUsingCourses()) {
				courseAndCustomPropertiesPanel.add(courseForm, BorderLayout.NORTH);
			}
			courseAndCustomPropertiesPanel.add(customPropertiesForm);

			tabbedPane = new JSuperTabbedPane();
			tabbedPane.addTab(I18n.i18n("ProductSelectorPageForm.SelectShortcutDialog.CatalogEntriesTab",
					"Catalog entries"), productTreeSelectorForm);
			tabbedPane.addTab(I18n.i18n("ProductSelectorPageForm.SelectShortcutDialog.CustomPropertiesTab",
					"Custom properties"), courseAndCustomPropertiesPanel);
			mainPanel.add(tabbedPane, BorderLayout.CENTER);

			JPanel southPanel = new JPanel(new BorderLayout(5, 5));
			okCancel = new JOkCancel();
			southPanel.add(okCancel, BorderLayout.EAST);

			MgButton deselectButton = new MgButton(I18n.widgetI18n(
					"CatalogProductTreeSelector.DeselectButton", "Deselect"));
			deselectButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					productTreeSelectorForm.clearSelection();
				}
			});
			southPanel.add(deselectButton, BorderLayout.WEST);

			mainPanel.add(southPanel, BorderLayout.SOUTH);

		}
		@Override
		public void actionPerformed(ActionEvent e) {

			final CatalogShortcutButton button = (CatalogShortcutButton) e.getSource();
			final MgDialog dialog = new MgDialog(ProductSelectorPageForm.this, I18n.i18n(
					"ProductSelectorPageForm.SelectShortcutDialog.Title", "Select shortcut"), true, mainPanel);

			productTreeSelectorForm.setCatalog(catalog);
			CatalogShortcut shortcut = button.getShortcut();
			if (shortcut == null) {
				// An empty button starts on the last selected entry with cleared property and
				// course forms. The selected tab is left as it was.
				productTreeSelectorForm.setSelectedCatalogEntry(previouslySelectedEntry);
				customPropertiesForm.setDataAndUpdateForm(null);
				courseForm.updateForm(null);
			} else {
				if (shortcut.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
					productTreeSelectorForm.setSelectedCatalogEntry(shortcut.getCatalogEntry());
					customPropertiesForm.setDataAndUpdateForm(null);
					courseForm.updateForm(null);
					// The tab matching the shortcut type is selected because the OK handler
					// decides the shortcut type from the selected tab.
					tabbedPane.setSelectedComponent(productTreeSelectorForm);
				} else if (shortcut.getType() == CatalogShortcut.Type.CUSTOM_PROPERTY ||
						shortcut.getType() == CatalogShortcut.Type.COURSE) {
					customPropertiesForm.setDataAndUpdateForm(shortcut.getCustomProperties());
					courseForm.updateForm(shortcut.getCourse());
					tabbedPane.setSelectedComponent(courseAndCustomPropertiesPanel);
				}
			}

			final ActionListener actionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog closes on any event. Only a catalog product selection or OK
					// changes the button, so other commands such as cancel leave it as it was.
					if ("CatalogProductSelected".equals(e.getActionCommand()) ||
							"OK".equals(e.getActionCommand())) {
						CatalogShortcut shortcut = button.getShortcut();
						// On the catalog tab, no selection clears the button. Otherwise the
						// existing shortcut is updated in place or a new one is created.
						if (tabbedPane.getSelectedComponent() == productTreeSelectorForm) {
							CatalogEntry selectedEntry = productTreeSelectorForm.getSelectedCatalogEntry();
							if (selectedEntry == null) {
								shortcut = null;
							} else if (shortcut == null) {
								shortcut = new CatalogShortcut(selectedEntry);
							} else {
								shortcut.setCatalogEntry(selectedEntry);
							}
							previouslySelectedEntry = selectedEntry;
						} else {
							// On the properties tab a shortcut is built or updated even when the
							// set is empty. The course is then set from the course form.
							Set<CustomProperty> set = new HashSet<>();
							set.addAll(customPropertiesForm.getUpdatedData());
							if (shortcut == null) {
								shortcut = new CatalogShortcut(set);
							} else {
								shortcut.setCustomProperties(set);
							}
							shortcut.setCourse(courseForm.getCourse());
						}
						button.setShortcut(shortcut);
					}
					dialog.dispose();
					// The listener removes itself from the shared selector and OK/Cancel
					// components. Without this, listeners from earlier dialogs would pile up and
					// act on buttons clicked before.
					productTreeSelectorForm.removeActionListener(this);
					okCancel.removeActionListener(this);
				}
			};
			productTreeSelectorForm.addActionListener(actionListener);
			okCancel.addActionListener(actionListener);
			dialog.setVisible(true);

		}
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	@Override
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	/**
	 * Every kind of change to the name document, whether an insert, a removal or an attribute
	 * change, fires the same "NameUpdated" event.
	 */
	private class MyDocumentListener implements DocumentListener {
		@Override
		public void insertUpdate(DocumentEvent e) {
			fireNameUpdatedEvent();
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			fireNameUpdatedEvent();
		}
		@Override
		public void changedUpdate(DocumentEvent e) {
			fireNameUpdatedEvent();
		}
	}

	/**
	 * A scrollable holder for the single button panel. It never stretches to the viewport, so the
	 * panel keeps its preferred size and scrolls.
	 */
	private static class ButtonFrame extends JPanel implements Scrollable {

		private static final int VISIBLE_ROW_COUNT = 3;

		public ButtonFrame() {
			super(new FlowLayout(FlowLayout.LEADING));
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			MultiPageButtonPanel buttonPanel = getButtonPanel();
			return new Dimension(buttonPanel.getPreferredSize().width,
					VISIBLE_ROW_COUNT * (buttonPanel.getPreferredRowHeight() + buttonPanel.getVgap()) -
					buttonPanel.getVgap());
		}

		private MultiPageButtonPanel getButtonPanel() {
			// Assumes the first child is the MultiPageButtonPanel added by createButtonPanel.
			return (MultiPageButtonPanel) getComponent(0);
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A block scroll moves by one full visible page in either direction.
			if (orientation == SwingConstants.VERTICAL) {
				return visibleRect.height;
			} else {
				return visibleRect.width;
			}
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// A unit scroll moves by one row: the panel height divided by its row count.
			return getButtonPanel().getHeight() / getButtonPanel().getRows();
		}

	}

	/**
	 * Carries the dragged button itself as the transfer object. A drop swaps shortcuts between the
	 * source and target buttons.
	 */
	private class ButtonTransferHandler extends TransferHandler {

		@Override
		public int getSourceActions(JComponent c) {
			// Only MOVE is offered as a source action.
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {
			return new ObjectTransferable(c);
		}

		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
			CatalogShortcutButton button = (CatalogShortcutButton) source;
			// Clears the armed and pressed state left over from the mouse press that began the
			// drag, so the button is not left drawn as pressed.
			button.getModel().setArmed(false);
			button.getModel().setPressed(false);
			button.repaint();
		}

		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {
			Object object = ObjectTransferable.extractFrom(support);
			if (object instanceof CatalogShortcutButton) {
				CatalogShortcutButton sourceButton = (CatalogShortcutButton) object;
				CatalogShortcutButton targetButton = (CatalogShortcutButton) support.getComponent();
				// Drops are accepted only between buttons that share a parent, meaning buttons
				// inside the same button panel.
				return targetButton.getParent().equals(sourceButton.getParent());
			} else {
				return false;
			}
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			Object object = ObjectTransferable.extractFrom(support);
			if (object instanceof CatalogShortcutButton) {
				CatalogShortcutButton sourceButton = (CatalogShortcutButton) object;
				CatalogShortcutButton targetButton = (CatalogShortcutButton) support.getComponent();
				// The two shortcuts are exchanged, so dropping onto an empty button moves the
				// shortcut and leaves the source empty. Dropping a button onto itself leaves it
				// unchanged.
				CatalogShortcut sourceShortcut = sourceButton.getShortcut();
				sourceButton.setShortcut(targetButton.getShortcut());
				targetButton.setShortcut(sourceShortcut);
				return true;
			} else {
				return false;
			}
		}

	}

}
