/*
 * Edits one page of touch-screen product shortcuts: a page name plus a grid of buttons, each
 * holding an optional CatalogShortcut that points to a catalog entry or a course. updateForm
 * builds the grid from the page data, or from the default size when there is none, and buttonMap
 * records the grid cell of every button so that updateData, isModified and removeShortcuts can
 * read the shortcuts back. Clicking a button opens a modal dialog to pick an entry or course.
 * Dragging one button onto another in the same panel swaps their shortcuts, or copies with Ctrl
 * held. The dimensions dialog rebuilds the grid and keeps the shortcuts whose cells still fit,
 * while edits to the name are passed to listeners as "NameUpdated" action events.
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.Map;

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
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.gui.touchscreen.productselector.shortcuts.CatalogShortcutButton;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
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

public class ProductSelectorPageForm extends ObjectAbstractEditForm<CatalogShortcutPage>  {

	private MgTextField nameTextField;
	private JPanel buttonsFrame;
	/**
	 * Keys use x for the column and y for the row, and each button that createButtonPanel builds
	 * is registered here under its cell.
	 */
	private Map<Point, CatalogShortcutButton> buttonMap = new HashMap<Point, CatalogShortcutButton>();
	private Catalog catalog;
	private MultiPageButtonPanel buttonPanel;
	/**
	 * One instance serves every grid button and owns the selection dialog's panel, so its state,
	 * such as the last picked entry, carries over from one click to the next.
	 */
	private ButtonActionListener buttonActionListener;
	
	public ProductSelectorPageForm(Session session, Catalog catalog) {
		super(I18n.i18n("ProductSelectorPageForm.Title", "Product selector"), false);
		HibernateUtils.registerSession(this, session);
		this.catalog = catalog;

		// Built after catalog is assigned because its constructor hands catalog to the product
		// tree, and before any grid exists because createButtonPanel attaches it to each new
		// button.
		buttonActionListener = new ButtonActionListener();
		
		// create GUI components
		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		topPanel.add(new MgLabel(I18n.widgetI18n("ProductSelectorPageForm.NameLabel",
				"Page name:")));
		nameTextField = new MgTextField("", 10);
		topPanel.add(nameTextField);
		topPanel.add(Box.createHorizontalStrut(40));
		MgButton changeDimensionsButton = new MgButton(I18n.widgetI18n(
				"ProductSelectorPageForm.ChangeDimensionsButton",
				"Change dimensions"));
		changeDimensionsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final ProductSelectorPageDimensionsForm form = 
					new ProductSelectorPageDimensionsForm();
				
				// dialog
				final MgDialog dialog = new MgDialog(ProductSelectorPageForm.this,
						I18n.i18n("ProductSelectorPageForm.ChangeDimensionsDialog.Title",
						"Change page dimensions"), 
						true, form);
				form.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.dispose();
						if ("OK".equals(e.getActionCommand())) {
							// A null size means the default grid, the same convention
							// getButtonPanelDimensions uses when seeding the form.
							Dimension gridDimensions = form.getDimensions();
							int rows = gridDimensions == null ? 
									CatalogShortcutPage.getDefaultRows() :
									gridDimensions.height;
							int cols = gridDimensions == null ? 
									CatalogShortcutPage.getDefaultCols() :
									gridDimensions.width;
							Map<Point, CatalogShortcut> map = new HashMap<Point, CatalogShortcut>();
							// Only cells inside the new size are carried over; shrinking a 5-row,
							// 9-column grid to 4 rows and 6 columns keeps the shortcuts at rows
							// 0..3 and columns 0..5 and drops the rest.
							for (int row=0; row<rows; row++) {
								for (int col=0; col<cols; col++) {
									Point point = new Point(col, row);
									CatalogShortcutButton button = buttonMap.get(point);
									if (button != null) {
										map.put(point, button.getShortcut());
									}
								}
							}
							// createButtonPanel re-registers every cell; without clearing, buttons
							// for cells outside a smaller grid would stay in the map and
							// updateData would write them back into the page.
							buttonMap.clear();
							createButtonPanel(rows, cols, map);
						}
					}
				});
				// Seeds the dialog with the current size, or null when the grid is still at its
				// default.
				form.setDimensions(getButtonPanelDimensions());
				dialog.setVisible(true);
			}
			
		});
		topPanel.add(changeDimensionsButton);
		
		if (GlobalSettings.getInstance().isUsingOrdermans()) {
			MgButton printOrdermanMenuCardButton = new MgButton(I18n.widgetI18n(
				"ProductSelectorPageForm.PrintOrdermanMenuCardButton",
				"Print OrderMan Menu Card"), 
				"PrintOrdermanMenuCard"); 
			printOrdermanMenuCardButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// A page that has never been saved has no data object yet, so the card is
					// refused until it has been.
					if (data == null) {
						MgOptionPane.showMessageDialog(ProductSelectorPageForm.this, 
								I18n.i18n("ProductSelectorPageForm.PageNotSavedMessage", 
								"Printing is only possible once page has been saved!"),
								I18n.i18n("ProductSelectorPageForm.PageNotSavedTitle", 
								"Printing not possible"),
								MgOptionPane.MessageType.ERROR_MESSAGE);
					} else {
						OrderManMenuCard.printCard(data);
					}
				}
			});
			topPanel.add(printOrdermanMenuCardButton);
		}
		
		MgLabel ordermanMaxSizeLabel = new MgLabel(I18n.i18n("ProductSelectorPagesForm.OrdermanSizeNote",
				"* Maximum dimensions of shortcuts for Orderman are is 5 x 9."));
		JPanel topMainPanel = new JPanel(new GridLayout(2, 1));
		topMainPanel.add(topPanel);
		// The size note is added only when Orderman devices are in use, matching the print button
		// above.
		if (GlobalSettings.getInstance().isUsingOrdermans()) {
			topMainPanel.add(ordermanMaxSizeLabel);
		}
		mainPanel.add(topMainPanel, BorderLayout.NORTH);
		
		// The frame limits the scroll pane's viewport to a few rows of buttons; see ButtonFrame.
		buttonsFrame = new ButtonFrame();
		JScrollPane scrollPane = new JScrollPane(buttonsFrame);
		
		mainPanel.add(scrollPane);
		add(mainPanel);
	}
	
	/**
	 * Returns null for the default grid so a page stores no explicit size in that case; otherwise
	 * width is the column count and height the row count, e.g. 4 rows by 6 columns gives
	 * Dimension(6, 4).
	 */
	private Dimension getButtonPanelDimensions() {
		if (buttonPanel.getCols() == CatalogShortcutPage.getDefaultCols() && 
			buttonPanel.getRows() == CatalogShortcutPage.getDefaultRows()) return null;		
		return new Dimension(buttonPanel.getCols(), buttonPanel.getRows());
	}
	
	@Override
	protected void updateForm(boolean isClone) {
		nameTextField.setText(data == null ? null : data.getName());
		// The listener is attached after setText, so filling in the stored name does not itself
		// fire a NameUpdated event.
		nameTextField.getDocument().addDocumentListener(new MyDocumentListener());
		int rows = data == null ? 
				CatalogShortcutPage.getDefaultRows() : 
				data.getRows();
		int cols = data == null ? 
				CatalogShortcutPage.getDefaultCols() : 
				data.getCols();
		// With no page, an empty map leaves every cell with a null shortcut, i.e. an empty button.
		createButtonPanel(rows, cols, 
				(data == null ? new HashMap<Point, CatalogShortcut>() : data.getCatalogShortcuts()));
	}
	
	private void createButtonPanel(int rows, int cols, Map<Point, CatalogShortcut> map) {
		// A new panel replaces the old one on each call; removeAll below takes the previous panel
		// out of the frame.
		buttonPanel = new MultiPageButtonPanel(rows, cols);
		buttonPanel.setPreferredSize(new Dimension(
				AdvantikConstants.BUTTON_AREA_WIDTH, 
				AdvantikConstants.BUTTON_AREA_HEIGHT));
		TouchScreenUtils.decorate(buttonPanel);

		buttonsFrame.removeAll();
		buttonsFrame.add(buttonPanel);
		
		for (int row=0; row<rows; row++) {
			for (int col=0; col<cols; col++) {	
				// Cells absent from the map get a null shortcut and show as empty buttons.
				CatalogShortcut catalogEntry = map.get(new Point(col, row));
				// The fixed 100 by 60 size, also returned as the maximum, keeps the layout from
				// stretching the buttons.
				final CatalogShortcutButton button = new CatalogShortcutButton(catalogEntry) {

					@Override
					public Dimension getPreferredSize() {
						return new Dimension(100, 60);
					}
					
					@Override
					public Dimension getMaximumSize() {
						return getPreferredSize();
					}					
				};
				button.addActionListener(buttonActionListener);
				button.putClientProperty(
						"ImmediateActionsEnablable", 
						false);
				buttonPanel.addButton(button);
				buttonMap.put(new Point(col, row), button);
				// Each button gets its own handler; the drag is started by hand from the motion
				// listener below, not by a built-in drag gesture.
				button.setTransferHandler(new ButtonTransferHandler());
				button.addMouseMotionListener(new MouseMotionAdapter() {
					
					public void mouseDragged(MouseEvent e) {
						// holding Ctrl copies instead of moving
						if ((e.getModifiers() & MouseEvent.CTRL_MASK) == 0) {
						    // A MOVE drop makes importData swap the two shortcuts; a COPY drop
						    // duplicates the source onto the target.
						    button.getTransferHandler().exportAsDrag(button, e, TransferHandler.MOVE);
						} else {
						    button.getTransferHandler().exportAsDrag(button, e, TransferHandler.COPY);
						}
					}
				});
			}
		}
		
		buttonPanel.completeLastPage();
		// Children were replaced, so layout and painting must be redone for the new grid to show.
		buttonsFrame.revalidate();
		buttonsFrame.repaint();
	}
	
	private void fireNameUpdatedEvent() {
		// Goes through this form's own fireActionPerformed, which notifies every listener added
		// with addActionListener.
		fireActionPerformed(new ActionEvent(this, 0, "NameUpdated"));
	}
	
	@Override
	protected void updateData() {
		// A new page is built from the name and the grid size, null for the default; an existing
		// page is updated in place and its shortcuts cleared first, so the loop below defines all
		// of them.
		if (data == null) {
			data = new CatalogShortcutPage(nameTextField.getText(),
					getButtonPanelDimensions());
		} else {
			data.setName(nameTextField.getText());
			data.setGridSize(getButtonPanelDimensions());
			data.clearShortcuts();
		}
		
		// Every registered cell is written, including empty ones with a null shortcut; setShortcut
		// takes the row, from y, before the column, from x.
		for (Map.Entry<Point, CatalogShortcutButton> entry : buttonMap.entrySet()) {
			int row = entry.getKey().y;
			int col = entry.getKey().x;
			data.setShortcut(row, col, entry.getValue().getShortcut());
		}
	}

	/**
	 * For a page not yet created, anything entered counts: a typed name or any button holding a
	 * shortcut. For an existing page, a change counts if the name, the row or column count, or the
	 * shortcut in any cell differs from the stored one.
	 */
	public boolean isModified()	{
		if (data == null) {
			if (nameTextField.isEntered()) {
				return true;
			}
			for (Map.Entry<Point, CatalogShortcutButton> entry : buttonMap.entrySet()) {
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
		// Comparing the panel's size with the stored size catches a grid resize even when no
		// shortcut moved.
		if (data.getRows() != buttonPanel.getRows() || data.getCols() != buttonPanel.getCols()) {
			return true;
		}
		// Returns at the first cell whose stored and current shortcuts differ by
		// ObjectUtils.isDifferent.
		for (Map.Entry<Point, CatalogShortcutButton> entry : buttonMap.entrySet()) {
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
     * Empties every button whose shortcut points at the given entry; catalogEntry must be
     * non-null, since equals is called on it. Only the buttons change here, and the page itself
     * follows on the next updateData.
     */
    public void removeShortcuts(CatalogEntry catalogEntry) {
		for (Map.Entry<Point, CatalogShortcutButton> entry : buttonMap.entrySet()) {
			int row = entry.getKey().y;
			int col = entry.getKey().x;
			CatalogShortcut shortcut = entry.getValue().getShortcut();
			if (shortcut != null 
					&& catalogEntry.equals(shortcut.getCatalogEntry())) {
				entry.getValue().setShortcut(null);
			}
		}
	}
    
    /**
     * Builds the selection dialog's content once in its constructor and shows it in a new modal
     * dialog on each button click.
     */
    private class ButtonActionListener implements ActionListener {

    	private JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
    	private JSuperTabbedPane tabbedPane;
    	private JOkCancel okCancel;
    	/**
    	 * Remembered across clicks so that an empty button opens the tree at the entry picked last
    	 * time.
    	 */
    	private CatalogEntry previouslySelectedEntry;
    	private CatalogProductTreeSelector productTreeSelectorForm;
    	private final CourseForm courseForm;
    	private final JPanel coursePanel;
    	
    	public ButtonActionListener() {
    		mainPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

    		productTreeSelectorForm = new CatalogProductTreeSelector(catalog);
    		courseForm = new CourseForm();
    		
    		coursePanel = new JPanel(new BorderLayout());
    		// The course form and its tab exist only when courses are in use, so the course
    		// branches below apply only then.
    		if (RestaurantUtils.isUsingCourses()) {
    			coursePanel.add(courseForm, BorderLayout.NORTH); 
    		}
    		
    		tabbedPane = new JSuperTabbedPane();
    		tabbedPane.addTab(I18n.i18n(
    				"ProductSelectorPageForm.SelectShortcutDialog.CatalogEntriesTab", 
    				"Catalog entries"), productTreeSelectorForm);
    		if (RestaurantUtils.isUsingCourses()) {
    			tabbedPane.addTab(I18n.i18n(
    					"ProductSelectorPageForm.SelectShortcutDialog.CourseTab", 
    					"Course"), coursePanel);
    		}
    		mainPanel.add(tabbedPane, BorderLayout.CENTER);
    		
    		JPanel southPanel = new JPanel(new BorderLayout(5, 5));
    		okCancel = new JOkCancel();
    		southPanel.add(okCancel, BorderLayout.EAST);
    		MgButton deselectButton = new MgButton(
    				I18n.widgetI18n("CatalogProductTreeSelector.DeselectButton", "Deselect"));
    		deselectButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Clearing the tree selection makes an OK store a null entry, which empties
					// the button.
					productTreeSelectorForm.clearSelection();
				}
			});
    		southPanel.add(deselectButton, BorderLayout.WEST);
    		mainPanel.add(southPanel, BorderLayout.SOUTH);
    	}
    	    	
		@Override
		public void actionPerformed(ActionEvent e) {
			// The source is a grid button, since this listener is only attached in
			// createButtonPanel.
			final CatalogShortcutButton button = (CatalogShortcutButton)e.getSource();
			
			final MgDialog dialog = new MgDialog(ProductSelectorPageForm.this, 
					I18n.i18n("ProductSelectorPageForm.SelectShortcutDialog.Title", 
					"Select shortcut"), true, mainPanel);			
			productTreeSelectorForm.setCatalog(catalog);
			
			CatalogShortcut shortcut = button.getShortcut();
			if (shortcut == null) {
				productTreeSelectorForm.setSelectedCatalogEntry(previouslySelectedEntry);
				courseForm.updateForm(null);
			} else {
				// A course shortcut while courses are off matches neither branch, so the tabs are
				// left as they were.
				if (shortcut.getType() == CatalogShortcut.Type.CATALOG_ENTRY) {
					productTreeSelectorForm.setSelectedCatalogEntry(shortcut.getCatalogEntry());
					courseForm.updateForm(null);
					tabbedPane.setSelectedComponent(productTreeSelectorForm);
				} else if (shortcut.getType() == CatalogShortcut.Type.COURSE &&
						RestaurantUtils.isUsingCourses()) {
					courseForm.updateForm(shortcut.getCourse());
					tabbedPane.setSelectedComponent(coursePanel); 
				}
			}
			
			// A fresh listener per dialog; "CatalogProductSelected" from the tree and "OK" both
			// apply the choice, while any other command only closes the dialog.
			ActionListener actionListener = new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if ("CatalogProductSelected".equals(e.getActionCommand()) || 
							"OK".equals(e.getActionCommand())) {
						CatalogShortcut shortcut = button.getShortcut();
						
						// The visible tab decides the kind of shortcut stored: the tree tab sets a
						// catalog entry, the course tab a course, changing the existing shortcut
						// object in place when the button already has one.
						if (tabbedPane.getSelectedComponent() == productTreeSelectorForm) {
							CatalogEntry selectedEntry = 
								productTreeSelectorForm.getSelectedCatalogEntry();
							// A cleared tree selection removes the button's shortcut entirely.
							if (selectedEntry == null) {
								shortcut = null;
							} else {
								if (shortcut == null) {
									shortcut = new CatalogShortcut(selectedEntry);	
								} else {
									shortcut.setCatalogEntry(selectedEntry);
								}						
							}
							// Updated only when the tree tab was used; it may become null after a
							// deselect.
							previouslySelectedEntry = selectedEntry;
						} else {
							if (shortcut == null) {
								shortcut = new CatalogShortcut(courseForm.getCourse());	
							} else {
								shortcut.setCourse(courseForm.getCourse());
							}							
						}
						button.setShortcut(shortcut);
					}
					dialog.dispose();
					// Unhooks itself so a later click does not also run this listener for an old
					// button.
					productTreeSelectorForm.removeActionListener(this);
					okCancel.removeActionListener(this);
				}
			};
			productTreeSelectorForm.addActionListener(actionListener);
			okCancel.addActionListener(actionListener);
			
			dialog.setVisible(true);
			// setVisible blocks on this modal dialog, so these run after it closes by any route,
			// including the window's close control, where the listener above never ran.
			productTreeSelectorForm.removeActionListener(actionListener);
			okCancel.removeActionListener(actionListener);
		}
    }
    
    @Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners are kept in the inherited listenerList; fireActionPerformed reads them from
		// there.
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
	 * Every kind of change to the name field's document fires one NameUpdated event, so listeners
	 * hear about each keystroke.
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
	
	//
	//
	// inner classes
	//
	//
	
	private static class ButtonFrame extends JPanel implements Scrollable {

		/**
		 * Number of button rows the scroll pane shows before scrolling.
		 */
		private static final int VISIBLE_ROW_COUNT = 3;
		
		public ButtonFrame() {
			super(new FlowLayout(FlowLayout.LEADING));
		}
		
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			MultiPageButtonPanel buttonPanel = getButtonPanel();
			// Height covers three rows and the two gaps between them, e.g. rows of 60 with a gap
			// of 5 give 3 * (60 + 5) - 5 = 190.
			return new Dimension(buttonPanel.getPreferredSize().width, 
					VISIBLE_ROW_COUNT * (buttonPanel.getPreferredRowHeight() + 
					buttonPanel.getVgap()) - buttonPanel.getVgap());	
		}
		
		private MultiPageButtonPanel getButtonPanel() {
			// Relies on the button panel being the frame's only child, as createButtonPanel adds
			// nothing else.
			return (MultiPageButtonPanel)getComponent(0);
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			// A block scroll moves by one full visible page in the chosen direction.
			if (orientation == SwingConstants.VERTICAL) return visibleRect.height;
			else return visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Returning false keeps the frame at its preferred size, so the scroll pane shows
			// scroll bars instead of squeezing the grid.
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect,
				int orientation, int direction) {
			// One unit is one grid row, e.g. a panel 300 high with 5 rows scrolls by 60.
			return getButtonPanel().getHeight() / getButtonPanel().getRows();
		}		
	}
	
	private class ButtonTransferHandler extends TransferHandler {
		
		public ButtonTransferHandler() {
		}
		
		/**
		 * Both actions are allowed; the mouse listener chooses MOVE or COPY based on the Ctrl key.
		 */
		public int getSourceActions(JComponent c) {
	        return COPY_OR_MOVE;
	    }

		protected Transferable createTransferable(JComponent c) {
			// The dragged button itself is carried, and canImport and importData take it back out
			// with ObjectTransferable.extractFrom.
			return new ObjectTransferable(c);
		}

		/**
		 * Clears the armed and pressed state left by the press that began the drag, so the button
		 * does not stay drawn as pressed.
		 */
		protected void exportDone(JComponent source, Transferable data, int action) {
			CatalogShortcutButton button = (CatalogShortcutButton)source;
			button.getModel().setArmed(false);
		    button.getModel().setPressed(false);
		    button.repaint();
		}
	    
		public boolean canImport(TransferHandler.TransferSupport support) {
			Object object = ObjectTransferable.extractFrom(support);
			if (object instanceof CatalogShortcutButton) {
				CatalogShortcutButton sourceButton = (CatalogShortcutButton)object;
				CatalogShortcutButton targetButton = (CatalogShortcutButton)support.getComponent();
				// Drops are accepted only between buttons with the same parent container; other
				// payloads are refused.
				return targetButton.getParent().equals(sourceButton.getParent());
			}
			return false;
		}
		
		public boolean importData(TransferHandler.TransferSupport support) {
			Object object = ObjectTransferable.extractFrom(support);
			if (object instanceof CatalogShortcutButton) {
				CatalogShortcutButton sourceButton = (CatalogShortcutButton)object;
				CatalogShortcutButton targetButton = (CatalogShortcutButton)support.getComponent();
				CatalogShortcut sourceShortcut = sourceButton.getShortcut();
				// A copy drop puts a new shortcut with the same content on the target. Otherwise
				// contents are swapped. Dropping onto an empty cell moves the shortcut and leaves
				// the source empty.
				if (support.isDrop() && support.getDropAction() == COPY) {
					// Copying an empty button empties the target.
					if (sourceShortcut == null) {
						targetButton.setShortcut(null);
					} else if (sourceShortcut.getType() == CatalogShortcut.Type.COURSE) {
						// A new shortcut object is made, so the two buttons never share one that a
						// later edit would change on both.
						targetButton.setShortcut(new CatalogShortcut(sourceShortcut.getCourse()));
					} else {
						targetButton.setShortcut(new CatalogShortcut(sourceShortcut.getCatalogEntry()));
					}
					return true;
				}
				// Swaps the two shortcuts; with an empty target the source ends up empty, and
				// dropping a button on itself leaves it unchanged.
				sourceButton.setShortcut(targetButton.getShortcut());
				targetButton.setShortcut(sourceShortcut);
				return true;
			}
			return false;
		}
	}	
}
