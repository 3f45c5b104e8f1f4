/*
 * Editable combo box that keeps its own selection rather than using a Swing model, and filters
 * options from a LookupFieldModel as the user types. Each user edit reaches MyDocumentListener,
 * which clears the selection and then calls updateList and shows the popup, either at once or
 * after a Timer delay. Subclasses draw the list through the abstract list methods. Enter, mouse
 * clicks and losing focus pass the highlighted list item to handleItemSelected, which renders its
 * text and fires the action listeners. setText raises the listener's ignore flag, so text set by
 * code never starts a lookup, and each selection resets options to null.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.AWTKeyStroke;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import si.quasara.blagajna.common.gui.DefaultTextRenderer;
import si.quasara.blagajna.common.gui.Refreshable;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.common.gui.ClearFieldIconButton;
import si.quasara.common.gui.MgCustomComboBox;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.util.ObjectUtils;

/**
 * A base class for combo-boxes that filter the presented values while the user enters data into the field.
 * 
 * @param <OPTION>
 *            the data type of the options
 */
public abstract class AbstractLookupField<OPTION> extends MgCustomComboBox implements Refreshable {

	/**
	 * updateList calls findOptions on this without a null check, so it must be set before the user
	 * types or opens the popup.
	 */
	protected LookupFieldModel<OPTION> lookupFieldModel;
	protected TextRenderer textRenderer = new DefaultTextRenderer();
	/**
	 * Shared with setText, which switches its ignore flag around programmatic text changes.
	 */
	protected MyDocumentListener documentListener = new MyDocumentListener();
	
	/**
	 * Current selection; set to null as soon as the user edits the text, so typed text that was
	 * never chosen yields no selected item.
	 */
	protected Object selectedItem;
	/**
	 * lastSelectedItem and lastText hold the value that Escape restores when the typed text
	 * differs from it.
	 */
	protected Object lastSelectedItem;
	protected String lastText;
	protected String actionCommand;
	/**
	 * Result of the last findOptions call, or null after a selection; setPopupVisible reloads the
	 * full list when this is null.
	 */
	private Collection<OPTION> options;
	private JTextField textField;		
	/**
	 * Chooses whether a click selects on mouse press or on release, so a single click selects only
	 * once.
	 */
	private boolean selectOnMousePressed = false;
	
	public AbstractLookupField() {	    	    	  	
		this.setEditable(true);
		// The combo's editor component must be a JTextField, because all text handling goes
		// through this field.
		this.textField = (JTextField) this.getEditor().getEditorComponent();
		ClearFieldIconButton.decorateTextField(textField);		
				
		// Empty model that ignores selection: the selection lives in selectedItem and options
		// reach the screen through updateListComponent, so the Swing model never holds anything.
		this.setModel(new ComboBoxModel() {

			@Override
			public void addListDataListener(ListDataListener l) {
				//do nothing
			}

			@Override
			public Object getElementAt(int index) {
				return null;
			}

			@Override
			public Object getSelectedItem() {
				return null;
			}

			@Override
			public int getSize() {
				return 0;
			}

			@Override
			public void removeListDataListener(ListDataListener l) {
				//do nothing
			}

			@Override
			public void setSelectedItem(Object anItem) {
				//do nothing
			}
			
		});
		
		// Clicking a list item hides the popup and selects the item under the cursor.
		MouseAdapter mouseListener = new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (selectOnMousePressed) {
					handleMouseEvent();
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!selectOnMousePressed) {
					handleMouseEvent();
				}
			}

			private void handleMouseEvent() {
				hidePopup();
				handleItemSelected(getSelectedItemInList());
			}
			
		};
		this.getInnerPopupComponent().addMouseListener(mouseListener);		
		
		this.getPopup().setName(getName());
		// A non-focusable popup keeps keyboard focus in the text field while the list is open.
		this.getPopup().setFocusable(false);

		this.registerKeyboardActions();
				
		textField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// Selecting all text means the first keystroke replaces it; with an alternative
				// content target the list is shown as soon as focus arrives.
				selectAll();		
				if (getAlternativePopupContentTarget() != null) {
					showPopup();					
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				handleFocusLost();				
			}

		});
		this.textField.getDocument().addDocumentListener(documentListener);		
	}
	
	public JTextField getTextField() {
		return textField;	
	}
	
	/**
	 * Returns early when the field is not showing. If the popup was open just before, the
	 * highlighted non-special item is taken over. Then the field shows an error when text is
	 * present but nothing is selected; for example, typing "abc" without choosing an item leaves
	 * selectedItem null and sets the error.
	 */
	protected void handleFocusLost() {
		if (!isShowing()) {
			return;
		}			
		
		if (wasPopupVisibleAMomentAgo()) {
			//transfer selected list item if required (if enter is pressed the focus goes to the next component directly)
			Object selectedItemInList = getSelectedItemInList();
			
			//if an item is selected in list, transfer it
			if (selectedItemInList != null && !isSpecialOption(selectedItemInList)) {					
				handleItemSelected(selectedItemInList);
			}
		}
			
		setShowingError(this.getText() != null && this.getText().length() > 0
			&& this.getSelectedItem() == null);			
		
		//show the beginning of the text
		textField.setCaretPosition(0);		
	}
	
	/**
	 * Hook for subclasses; the default selects the item, which also fires the action listeners.
	 */
	protected void handleItemSelected(Object item) {
		setSelectedItem(item);
	}

	@Override
	public void setName(String name) {
		if (this.getPopup() != null) {
			this.getPopup().setName(name);
		}
		super.setName(name);
	}
	
	/**
	 * @return the popup component for the combo-box
	 */
	protected abstract JPopupMenu createPopup();
	
	/**
	 * Returns the item highlighted in the popup list, or null when none is highlighted.
	 */
	protected abstract Object getSelectedItemInList();
	
	/**
	 * Navigation keys go to the list while it is visible and otherwise open the popup.
	 */
	protected void registerKeyboardActions() {
		addKeyStrokeForwarding(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		addKeyStrokeForwarding(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		addKeyStrokeForwarding(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
		addKeyStrokeForwarding(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
		addKeyStrokeForwarding(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK));
		addKeyStrokeForwarding(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK));
		        
        // Enter selects the highlighted item, or, when none is highlighted and exactly one
        // non-special option exists, highlights and selects that option. For example, results made
        // of one match plus one special option select the match.
        textField.registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {				
				Object selectedItemInList = getSelectedItemInList();
				// Captured before hidePopup, so focus moves on only when the list was open at the
				// moment Enter was pressed.
				boolean popupVisible = isPopupVisible();
				
				if (isTableVisible()) {					
					hidePopup();
														
					if (selectedItemInList == null) {
						if (options != null) {
							Collection<OPTION> normalOptions = removeSpecialOptions(options);												
							if (normalOptions.size() == 1) {
								selectedItemInList = normalOptions.iterator().next();	
								setSelectedItemInList(selectedItemInList);
								handleItemSelected(selectedItemInList);										
							}
						}
					}
					else {
						handleItemSelected(selectedItemInList);							
					}
				}
				
				if (popupVisible) {
					textField.transferFocus();
				}
			}
			
		}, KeyStroke.getKeyStroke("pressed ENTER"), JComponent.WHEN_FOCUSED);
		
		textField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Escape first closes an open list; only when the list is already closed does it
				// revert edited text to the last selection.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {					
					if (isTableVisible()) {
						hidePopup();	
						e.consume();
					}
					else if (ObjectUtils.isDifferent(lastText, getText())) {
						//revert to the last selected item
						String text = lastText;									
						// lastText was copied into a local first, because setSelectedItem
						// overwrites it through setText.
						setSelectedItem(lastSelectedItem);
						setText(text);
						e.consume();
					}
				}				
				else {										
					// Tab and Shift+Tab are handled here, since traversal keys are disabled below;
					// the popup is hidden before focus moves.
					AWTKeyStroke keyStroke = KeyStroke.getAWTKeyStrokeForEvent(e);											
					if (isEnabled() && textField.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS).contains(keyStroke)) {
						hidePopup();					
						textField.transferFocus();
					}
					else if (isEnabled() && textField.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS).contains(keyStroke)) {
						hidePopup();
						textField.transferFocusBackward();
					}				
				}
			}
			
		});
        
        // Without this, Tab would move focus before the key listener above could hide the popup.
        textField.setFocusTraversalKeysEnabled(false);
	}
	
	/**
	 * Builds a new list in the original order and leaves the given collection unchanged.
	 */
	protected Collection<OPTION> removeSpecialOptions(Collection<OPTION> options) {
		List<OPTION> list = new ArrayList<>();
		for (OPTION option : options) {
			if (!isSpecialOption(option)) {
				list.add(option);
			}
		}
		return list;
	}

	/**
	 * While the list is visible, the subclass action bound to the same keystroke runs with the
	 * event's source switched to getActionTarget. Down can then move the list selection while
	 * focus stays in the text field. The incoming event object itself is modified, not copied.
	 */
	private void addKeyStrokeForwarding(final KeyStroke keyStroke) {		
		textField.registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (isTableVisible()) {
					//call the delegated action directly on the action target
					Action action = getAction(keyStroke);
					ActionEvent actionEvent = e;
					actionEvent.setSource(getActionTarget());
					action.actionPerformed(actionEvent);
				}
				else {
					showPopup();
				}
			}
			
		}, keyStroke, JComponent.WHEN_FOCUSED);
	}
	
	private boolean isTableVisible() {
		// An alternative content target counts as a visible list even when the popup is closed.
		return this.getAlternativePopupContentTarget() != null || this.getPopup().isVisible();
	}

	/**
	 * @return the target on which actions performed in {@link #getAction(KeyStroke)} will be performed
	 */
	protected abstract Object getActionTarget();
	
	protected abstract Action getAction(KeyStroke keyStroke);

	@Override
	public void setPopupVisible(boolean b) {
		// Opening the popup after a selection, or before any options were loaded, reloads with
		// empty text, so the full list appears with nothing highlighted.
		if (b && (this.selectedItem != null || options == null)) {
			updateList("");
		}
		super.setPopupVisible(b);		
	}	
	
	protected abstract void setSelectedItemInList(Object selectedItemInList);

	protected abstract void setSelectedItemInList(int index);

	public String getActionCommand() {
		return actionCommand;
	}
	
	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}
	
	/**
	 * @param selectedItem
	 *            a list option
	 * @return true if the specified option shouldn't be selectable or found by searching; false otherwise
	 */
	public boolean isSpecialOption(Object selectedItem) {
		return false;
	}
	
	@Override
	public void setSelectedItem(Object selectedItem) {
		this.selectedItem = selectedItem;
		this.lastSelectedItem = selectedItem;
		setText(textRenderer.render(selectedItem));
		setShowingError(false);
		options = null;
		selectAll();
		fireActionPerformed(getActionCommand());
	}

	@Override
	public Object getSelectedItem() {
		// With no explicit selection and an alternative target, falls back to the highlighted list
		// item; special options are always reported as null.
		Object returnValue = selectedItem == null && getAlternativePopupContentTarget() != null ? getSelectedItemInList() : selectedItem;
		return isSpecialOption(returnValue) ? null : returnValue;
	}
	
	public String getText() {
		try {
			// Returns "" before the constructor has assigned textField; the result is always
			// trimmed.
			String text = textField == null ? "" : textField.getDocument().getText(0, textField.getDocument().getLength());
			return text.trim();
		}
		catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void setText(String text) {
		setText(text, true);
	}

	/**
	 * Sets the text
	 * 
	 * @param text
	 * @param moveCaretToBeginning
	 *            if true, the caret will be moved to the beginning of the text
	 */
	public void setText(String text, boolean moveCaretToBeginning) {		
		// lastText stores the text exactly as given, before any trimming.
		lastText = text;
		// Programmatic changes must not clear the selection or start a lookup, so the document
		// listener ignores them until this method finishes.
		documentListener.setIgnoreChanges(true);
		textField.setText(text);
		
		if (moveCaretToBeginning) {
			//shift the caret to the beginning
			textField.setCaretPosition(0);
		}
		
		documentListener.setIgnoreChanges(false);
	}

	public TextRenderer getTextRenderer() {
		return textRenderer;
	}

	public void setTextRenderer(TextRenderer textRenderer) {
		this.textRenderer = textRenderer;
	}
		
	@Override
	public void refresh() {
		// Reloads the model and re-filters with the current text only while the popup is open.
		if (lookupFieldModel != null) {			
			lookupFieldModel.refresh();
			if (isPopupVisible()) {
				updateList(getText());
			}
		}				
	}
	
	public LookupFieldModel<OPTION> getLookupFieldModel() {
		return lookupFieldModel;
	}

	public void setLookupFieldModel(LookupFieldModel<OPTION> lookupFieldModel) {
		this.lookupFieldModel = lookupFieldModel;
	}

	/**
	 * With an alternative content target no row is highlighted. Otherwise non-empty text with
	 * results highlights the first row so Enter can pick it: text "a" with 3 results highlights
	 * index 0, while empty text gives -1.
	 */
	protected void updateList(String text) {
		options = lookupFieldModel.findOptions(text);
		updateListComponent(options);
		if (getAlternativePopupContentTarget() == null) {
			boolean shouldSelectFirstItem = !text.isEmpty() && options.size() > 0;
			setSelectedItemInList(shouldSelectFirstItem ? 0 : -1);
		}
	}
	
	protected abstract void setVisibleRowCount(int i);
	
	/**
	 * Updates the list component with the found options
	 * 
	 * @param options
	 */
	protected abstract void updateListComponent(Collection options);

	/**
	 * Calls each ActionListener in the inherited listener list directly, with an event whose id is
	 * ACTION_FIRST.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, actionCommand);
		ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
		for (ActionListener actionListener : actionListeners) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public int getColumns() {
		return textField.getColumns();
	}
	
	public void setColumns(int columns) {
		textField.setColumns(columns);
	}
		
	/**
	 * Placing the caret at the end and then moving it to 0 selects the whole text and leaves the
	 * caret at the start.
	 */
	public void selectAll() {
		Document doc = textField.getDocument();
		if (doc != null) {
			textField.setCaretPosition(doc.getLength());
			textField.moveCaretPosition(0);
		}
	}
	
	/**
	 * The list is always refreshed, but the popup opens only for non-empty text, so clearing the
	 * field does not pop up the full list.
	 */
	protected void updateListAndShowPopup() {			
		updateList(getText());					
		if (!getText().isEmpty()) {				
			showPopup();
		}
	}

	protected class MyDocumentListener extends MgSimpleDocumentListener {
		
		private boolean ignoreChanges;
		private Timer delayTimer;
		
		@Override
		public void documentChanged(DocumentEvent e) {
			// The tooltip follows every change, including ignored programmatic ones, so long text
			// can be read in full.
			textField.setToolTipText(textField.getText());
			if (!ignoreChanges) {											
																										
				if (selectedItem != null) {					
					selectedItem = null;	
				}
				
				// Delay applies only to an OptimizedLookupFieldModel, and only when it reports
				// that this text will not be looked up immediately.
				if (isLookupDelayEnabled() && !willUpdateListBeImmediate()) {
					//schedule a delayed popup display
					scheduleUpdateListAndShowPopup();					
				}
				else {
					updateListAndShowPopup();
				}				
			}									
		}
		
		/**
		 * Each change stops the pending timer and starts a new single-shot one, so the lookup runs
		 * once after typing pauses. The callback is skipped when the field is no longer showing.
		 */
		private void scheduleUpdateListAndShowPopup() {
			if (delayTimer != null) {
				delayTimer.stop();
			}
			delayTimer = new Timer(calculateDelay(getText()), new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!isShowing()) {
						return;
					}
					updateListAndShowPopup();
				}
				
			});
			delayTimer.setRepeats(false);
			delayTimer.start();
		}

		public void setIgnoreChanges(boolean ignoreChanges) {
			this.ignoreChanges = ignoreChanges;
		}
		
	};
	
	/**
	 * @param text
	 * @return the delay in milliseconds between updating the list when the user modifies the text
	 */
	protected int calculateDelay(String text) {
		// Short text waits longer: "ab" gives 1000 ms and "abc" gives 400 ms.
		return text.length() < 3 ? 1000 : 400;
	}

	/**
	 * @return true if lookup delay is enabled; false if not
	 */
	public boolean isLookupDelayEnabled() {
		return lookupFieldModel instanceof OptimizedLookupFieldModel;
	}

	/**
	 * @return true if updating the list will be an instantaneous operation for the current value of text; false if not
	 */
	protected boolean willUpdateListBeImmediate() {
		// Models other than OptimizedLookupFieldModel always count as immediate.
		if (lookupFieldModel instanceof OptimizedLookupFieldModel) {
			OptimizedLookupFieldModel optimizedLookupFieldModel = (OptimizedLookupFieldModel) lookupFieldModel;
			return optimizedLookupFieldModel.willBeImmediate(getText());
		}
		return true;
	}
	
	public void setSelectOnMousePressed(boolean select) {
		this.selectOnMousePressed = select;
	}
	
}
