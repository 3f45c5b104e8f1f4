/*
 * Applies touch-screen styling to Swing component trees: it enlarges fonts, enforces a minimum
 * touchable size on buttons, text fields, tables, lists, combo boxes, scroll bars and menu items,
 * swaps check box and radio button icons, and lets tagged text fields open an on-screen keyboard.
 * decorate starts a recursive walk in decorateDescendants, which marks each JComponent, registers
 * a shared ContainerListener so children added later are decorated too, adjusts the font and size,
 * then dispatches by component type. Client properties on each component steer or block this work.
 * Shared static state is a cache of derived fonts, the touch-screen-mode flag and the saved
 * default drag threshold.
 */
package si.quasara.common.util;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.dnd.DragSource;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButton;
import si.quasara.common.gui.MgCustomComboBox;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.date.JCalendar;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.keyboard.TextInputKeyboard;
import si.quasara.common.gui.mgwidget.FullScreenFrame;
import si.quasara.common.gui.mgwidget.ImmediateActionButtonModel;
import si.quasara.common.gui.mgwidget.ImmediateActionToggleButtonModel;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class TouchScreenUtils {
	
	/**
	 * Computed once at class load as screen height divided by MgWidgetUtils.ROWS_ON_SCREEN, capped
	 * at 20; for example a quotient of 27.0 becomes 20.0, while one of 15.0 is kept.
	 */
	public static final float FONT_SIZE;
	static {
		Dimension screenSize = FullScreenFrame.getFullScreenSize();
		FONT_SIZE = Math.min((float)screenSize.getHeight() / MgWidgetUtils.ROWS_ON_SCREEN, 
				20.0f);
	}
	
	/**
	 * Maps an original font to its FONT_SIZE copy so components and titled borders sharing a font
	 * reuse one derived instance; entries are never removed, which is consistent because FONT_SIZE
	 * never changes after class load.
	 */
	private static Map<Font, Font> derivedFonts = new HashMap<Font, Font>();
	
	/**
	 * Written to the drag-threshold system property by setTouchScreenModeActive when the mode is
	 * switched on; since the field is public and mutable, a new value only takes effect on the
	 * next call.
	 */
	public static int DRAG_THRESHOLD = 20 ;
	public static final String ADJUST_FONT_SIZE = "AdjustFontSize";
	public static final JLabel dummyLabel = new JLabel();
	
	public static final String NO_INPUT_DIALOG_ON_CLICK = "NoInputDialogOnClick";
	
	
	/**
	 * Ob kliku na JTextComponent, ki ima (ali kateri od parentov) nastavljen client property
	 * ONSCREEN_KEYBOARD_ON_CLICK z vrednostjo  Boolean.TRUE
	 * se prikaze on screen keyboard.
	 */
	public static final String ONSCREEN_KEYBOARD_ON_CLICK = "ONSCREEN_KEYBOARD_ON_CLICK";
	
	/**
	 * One shared instance, so the remove-then-add in decorateJTextComponent finds the same
	 * listener and repeated decoration never stacks it.
	 */
	private static OsdKeyboardMouseAdapter osdKeyboardMouseAdapter = new OsdKeyboardMouseAdapter();
	
	/**
	 * Shared for the same reason: decorateJTable removes it before adding it, leaving at most one
	 * per table.
	 */
	private static TableRowHeightPropertyChangeListener tableRowHeightPropertyChangeListener = new TableRowHeightPropertyChangeListener();
	
	/**
	 * Wraps a newly set combo box renderer in TouchableHeightListCellRenderer; setting the wrapper
	 * fires a further change whose new value is the wrapper itself, and the instanceof check ends
	 * there instead of wrapping again.
	 */
	private static PropertyChangeListener comboBoxRendererChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			JComboBox comboBox = (JComboBox) evt.getSource();
			ListCellRenderer newRenderer = (ListCellRenderer) evt.getNewValue();
			if ( newRenderer instanceof TouchableHeightListCellRenderer ) {
				return;
			}
			comboBox.setRenderer(new TouchableHeightListCellRenderer(newRenderer));
		}
	};
	
	/**
	 * Stays null until the first setTouchScreenModeActive call, which captures DragSource's
	 * threshold before any property override so that turning the mode off can restore it.
	 */
	private static Integer defaultDragThreshold = null;
	
	private static boolean touchSCreenModeActive = false;

	/**
	 * Steps run in a fixed order: opt-out check, marking, listener registration, font, touchable
	 * size, type-specific decoration, popup menu, children, then orientation. A null component is
	 * ignored, which covers components with no popup menu.
	 */
	private static void decorateDescendants(Component component) {
		if ( component == null ) {
			return;
		}
		if ( component instanceof JComponent ) {
			JComponent jComponent = (JComponent) component;
			// Only an explicit Boolean.FALSE stops here, and it skips this component's whole
			// subtree because the child loop below is never reached; null or TRUE proceed.
			if ( Boolean.FALSE.equals(jComponent.getClientProperty("TouchScreenDecorationAllowed")) ) {
				return;
			}
			jComponent.putClientProperty("TouchScreenDecorated", Boolean.TRUE);
		}
		// Registered before the children are walked, so anything added to this container later is
		// decorated through componentAdded.
		TouchScreenDecoratingListener.INSTANCE.addMeAsListenerToDescendants(component);
		
		Font font = component.getFont();
		if ( font != null ) {
			if ( component instanceof JComponent ) {
				JComponent jComponent = (JComponent) component;
				// Only the exact Boolean.FALSE instance disables font scaling. A per-component
				// "FontSizeFactor" replaces the workstation's magnifying factor; for example
				// FONT_SIZE 15 with a workstation factor of 1.2 gives 18, and a SalesButton is
				// further multiplied by the wide-screen ratio.
				if ( jComponent.getClientProperty(ADJUST_FONT_SIZE) != Boolean.FALSE ) {
					Float fontSizeFactor = (Float) jComponent.getClientProperty("FontSizeFactor");
					if ( fontSizeFactor == null ) {
						fontSizeFactor = 1F;
						if ( Workstation.currentWorkstation() != null ) {
							fontSizeFactor *= Workstation.currentWorkstation().getScreenComponentsSize().getFontMagnifyingFactor();
						}
					}
					if ( component instanceof SalesButton ) {
						fontSizeFactor *= FullScreenFrame.getWideScreenFontScalingRatio();
					}
					// The new size is absolute rather than a multiple of the current size, so
					// decorating the same component twice yields the same font size.
					component.setFont(font.deriveFont(FONT_SIZE*fontSizeFactor));
					jComponent.repaint();
				}
			} else {
				// Plain AWT components get the cached font at FONT_SIZE with no factor applied.
				component.setFont(deriveTouchScreenFont(font));
				component.repaint();
			}
		}
		
		if ( component instanceof JComponent ) {
			JComponent jComponent = (JComponent) component;
			// With "Touchable" set to TRUE, the minimum size becomes the touch size minus border
			// insets and the preferred size is raised to at least that, keeping any larger
			// dimension.
			if ( jComponent.getClientProperty("Touchable") == Boolean.TRUE) {
				Dimension touchableSize = calculateTouchableSize(jComponent);
				jComponent.setMinimumSize(touchableSize);
				jComponent.setPreferredSize(MgWidgetUtils.max(touchableSize, jComponent.getPreferredSize()));
			}
		}

		// Every button gets the generic button decoration first, then its subtype extras; the
		// JPanel branch is reached only when none of the earlier types matched.
		if (component instanceof AbstractButton) {
			decorateAbstractButton((AbstractButton) component);
			if (component instanceof JRadioButton) {
				decorateRadioButton((JRadioButton) component);
			} else if (component instanceof JCheckBox) {
				decorateCheckBox((JCheckBox) component);
			} else if (component instanceof JMenuItem) {
				decorateJMenuItem((JMenuItem) component);
			}
		} else if (component instanceof JTextComponent) {
			decorateJTextComponent((JTextComponent) component);
		} else if (component instanceof JComboBox) {
			decorateJComboBox((JComboBox) component);
		} else if (component instanceof JList) {
			decorateJList((JList) component);
		} else if (component instanceof JTable) {
			decorateJTable((JTable) component);
		} else if (component instanceof JScrollBar) {
			decorateJScrollBar((JScrollBar) component);
		} else if (component instanceof JTabbedPane) {
			decorateTabbedPane((JTabbedPane) component);
		} else if (component instanceof JPanel) {
			// Keyboard panels are only ever made visible here, never hidden, so when the
			// workstation disables the on-screen keyboard their visibility stays as it was.
			decorateJPanel((JPanel) component);
			// Like the check above, this skips the keyboards when no current workstation exists.
			if ( component instanceof TextInputKeyboard
					&& Workstation.currentWorkstation() != null
					&& Workstation.currentWorkstation().isOnscreenKeyboardEnabled() ) {
				component.setVisible(true);
			}
			if ( component instanceof NumPadTextInputKeyboard
					&& Workstation.currentWorkstation() != null
					&& Workstation.currentWorkstation().isOnscreenKeyboardEnabled() ) {
				component.setVisible(true);
			}
		}
		
		if ( component instanceof JComponent ) {
			// popup menu ni med child component-i, zato ga dekoriramo posebej
			decorateDescendants(((JComponent) component).getComponentPopupMenu());
		}
		
		// Each child repeats the full pass, including its own opt-out check, so a marked child can
		// exclude just its own subtree.
		if ( component instanceof Container ) {
			Container container = (Container) component;
			for ( Component childComponent : container.getComponents() ) {
				decorateDescendants(childComponent);
			}
		}
		
		// setComponentOrientation affects this component only; the whole tree gets the default
		// locale's orientation because every visited node sets its own.
		component.setComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
		
	}
	
	/**
	 * The replacement icon paints one of two images chosen by the button's selected state.
	 */
	private static void decorateRadioButton(JRadioButton radioButton) {
		radioButton.setIcon(new MyRadioButtonIcon());
	}
	
	private static void decorateCheckBox(JCheckBox checkBox) {
		checkBox.setIcon(new MyCheckBoxIcon());
	}
	
	/**
	 * dodamo levi in desni margin
	 * @param textComponent
	 */
	private static void decorateJTextComponent(JTextComponent textComponent) {
		// Adds a 4-pixel left and right margin unless "Padding" is explicitly FALSE.
		if ( !Boolean.FALSE.equals(textComponent.getClientProperty("Padding")) ) {
			if ( textComponent instanceof MgTextArea ) {
				textComponent.setMargin(new Insets(0, 4, 0, 4));
			} else {
				textComponent.setMargin(new Insets(0, 4, 0, 4));
			}
		}
		// The minimum size is skipped for a combo box's editor and for fields that opt out with
		// "Touchable" FALSE.
		if ( SwingUtilities.getAncestorOfClass(JComboBox.class, textComponent) == null 
				&& textComponent.getClientProperty("Touchable") != Boolean.FALSE ) {
			textComponent.setMinimumSize(TouchableSizeProvider.getInstance().getMinTouchableDimensions());
		}
		// The listener is removed before it is added, so decorating the same field again still
		// leaves a single keyboard trigger.
		if ( Application.isRunning() && Workstation.currentWorkstation().isOnscreenKeyboardEnabled() ) {
			// on screen keyboard se odpre ob kliku na text field
			textComponent.removeMouseListener(osdKeyboardMouseAdapter);
			textComponent.addMouseListener(osdKeyboardMouseAdapter);
		}
	}
	
	/**
	 * Every tab, including one with no icon, gets a wrapper; for a null icon the wrapper reports
	 * width 0 and the minimum touch height, which stretches the tab header to a touchable height.
	 */
	private static void decorateTabbedPane(JTabbedPane tabbedPane) {
		for ( int i=0; i<tabbedPane.getTabCount(); i++ ) {
			tabbedPane.setIconAt(i, new TabHeightExpandingIcon(tabbedPane.getIconAt(i)));
		}
	}
	
	/**
	 * Only the titled border's font is enlarged, using the cached derived font.
	 */
	private static void decorateJPanel(JPanel panel) {
		TitledBorder titledBorder = MgWidgetUtils.findTitledBorder(panel);
		if ( titledBorder != null ) {
			Font titleFont = titledBorder.getTitleFont();
			if ( titleFont != null ) {
				titledBorder.setTitleFont(deriveTouchScreenFont(titleFont));
			}
		}
	}
	
	private static Font deriveTouchScreenFont(final Font font) {
		Font derivedFont = derivedFonts.get(font);
		if ( derivedFont == null ) {
			derivedFont = font.deriveFont(FONT_SIZE);
			derivedFonts.put(font, derivedFont);
		}
		return derivedFont;
	}
	
	/**
	 * The preferred size grows to at least the touch size minus border insets and never shrinks.
	 */
	private static void decorateJScrollBar(JScrollBar scrollBar) {
		scrollBar.setPreferredSize(MgWidgetUtils.max(scrollBar.getPreferredSize(), calculateTouchableSize(scrollBar)));
	}
	
	private static void decorateJMenuItem(JMenuItem menuItem) {
		menuItem.setPreferredSize(MgWidgetUtils.max(menuItem.getPreferredSize(), calculateTouchableSize(menuItem)));
	}
	
	/**
	 * The row height is set to the touch size, and the listener added below reverts any later
	 * attempt to set it lower.
	 */
	private static void decorateJTable(JTable table) {
		TouchableSizeProvider touchableSizeProvider = TouchableSizeProvider.getInstance();
		table.setRowHeight(touchableSizeProvider.getMinTouchableSize());
		if ( table.getTableHeader() != null ) {
			table.getTableHeader().setMinimumSize(calculateTouchableSize(table.getTableHeader()));
		}
		if ( table.getRowHeight() < touchableSizeProvider.getMinTouchableSize() ) {
			table.setRowHeight(touchableSizeProvider.getMinTouchableSize());
		}
		table.removePropertyChangeListener("rowHeight", tableRowHeightPropertyChangeListener);
		table.addPropertyChangeListener("rowHeight", tableRowHeightPropertyChangeListener);
		if ( table instanceof MgTable ) {
			MgTable mgTable = (MgTable) table;
			mgTable.setVisibleRowCount(mgTable.getVisibleRowCount());
		}
	}
	
	/**
	 * A fixed cell height makes every row exactly the touch size, whatever the renderer would
	 * prefer.
	 */
	private static void decorateJList(JList list) {
		list.setFixedCellHeight(TouchableSizeProvider.getInstance().getMinTouchableSize());
	}
	
	/**
	 * BasicComboBoxUI keeps its popup in a non-public field named "popup", read here by
	 * reflection, because the popup is not a child component and the recursive walk would
	 * otherwise miss it.
	 */
	private static void decorateJComboBox(JComboBox comboBox) {
		if ( comboBox.getUI() instanceof BasicComboBoxUI ) {
			BasicComboBoxUI basicComboBoxUI = (BasicComboBoxUI) comboBox.getUI();
			JPopupMenu comboPopup = (JPopupMenu) ReflectionUtils.getFieldValue(basicComboBoxUI, "popup");
			decorateDescendants(comboPopup);
		}
		comboBox.setMinimumSize(calculateTouchableSize(comboBox));
		if ( comboBox instanceof MgCustomComboBox ) {
			MgCustomComboBox customComboBox = (MgCustomComboBox) comboBox;
			// Goes through the public decorate, which also sets the global scroll bar default
			// before walking the custom popup.
			decorate(customComboBox.getPopup());
		}
		if ( comboBox instanceof MgComboBox ) {
			MgComboBox mgComboBox = (MgComboBox) comboBox;
			AbstractButton arrowButton = (AbstractButton) mgComboBox.getArrowButton();
			if ( arrowButton instanceof MetalComboBoxButton ) {
				MetalComboBoxButton metalComboBoxButton = (MetalComboBoxButton) arrowButton;
				// Replaces the Metal arrow with MyIcon, whose triangle scales with the button
				// height.
				metalComboBoxButton.setComboIcon(new MyIcon());
			}
		}
	}
	
	/**
	 * Immediate-action models are switched into touch-screen mode before any sizing takes place.
	 */
	private static void decorateAbstractButton(AbstractButton button) {
		Dimension size = TouchableSizeProvider.getInstance().getMinTouchableDimensions();
		if ( button.getModel() instanceof ImmediateActionButtonModel ) {
			ImmediateActionButtonModel model = (ImmediateActionButtonModel) button.getModel();
			model.enableTouchScreenMode(button);
		} else if ( button.getModel() instanceof ImmediateActionToggleButtonModel ) {
			ImmediateActionToggleButtonModel model = (ImmediateActionToggleButtonModel) button.getModel();
			model.enableTouchScreenMode(button);
		}
		if ( button instanceof MetalComboBoxButton ) {
			MetalComboBoxButton metalComboBoxButton = (MetalComboBoxButton) button;
			// Padding on each side fills the gap between the button's preferred width and the
			// touch size; for example a touch size of 40 and a preferred width of 20 gives 10
			// pixels on the left and 10 on the right.
			int leftRightPadding = (TouchableSizeProvider.getInstance().getMinTouchableSize()-metalComboBoxButton.getPreferredSize().width)/2;
			Border border = metalComboBoxButton.getBorder();
			if ( border instanceof CompoundBorder ) {
				CompoundBorder compoundBorder = (CompoundBorder) border;
				// When the inner border is a MarginBorder, only the outer border is kept, so the
				// new empty border takes the margin's place instead of adding to it.
				if ( compoundBorder.getInsideBorder() instanceof BasicBorders.MarginBorder ) {
					border = compoundBorder.getOutsideBorder();
				}
			}
			metalComboBoxButton.setBorder(BorderFactory.createCompoundBorder(
					border, 
					BorderFactory.createEmptyBorder(0, leftRightPadding, 0, leftRightPadding)));
		} else {
			button.setMinimumSize(size);
		}
		// The preferred size is raised only inside a JCalendar or JOptionPane; elsewhere only the
		// minimum size is set.
		if ( isDescendantOfJCalendarOrJOptionPane(button) ) {
			button.setPreferredSize(MgWidgetUtils.max(size, button.getPreferredSize()));
		}
		// Inside a toolbar the maximum size is raised too, so the toolbar layout cannot squeeze
		// the button below the touch size.
		if ( MgWidgetUtils.getAncestorOfClass(JToolBar.class, button) != null ) {
			button.setMaximumSize(MgWidgetUtils.max(size, button.getMaximumSize()));
		}
		// A "LargeIcon" client property, when present, replaces the button's normal icon.
		Icon largeIcon = (Icon) button.getClientProperty("LargeIcon");
		if ( largeIcon != null ) {
			button.setIcon(largeIcon);
		}
		Font font = button.getFont();
		if ( font != null ) {
			// Adds bold while keeping any other style bits; the size set earlier in
			// decorateDescendants is preserved because this runs after the font step.
			button.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
		}
	}
	
	/**
	 * Vrne minimalno velikost za dotik, zmanjsano za insets border-ja.
	 * 
	 * @param component
	 * @return
	 */
	public static Dimension calculateTouchableSize(JComponent component) {
		Border border = component.getBorder();
		
		Insets insets = border == null ? null : border.getBorderInsets(component);
		if ( insets == null ) {
			insets = new Insets(0, 0, 0, 0);
		}
		TouchableSizeProvider touchableSizeProvider = TouchableSizeProvider.getInstance();
		return new Dimension(
				touchableSizeProvider.getMinTouchableSize()-insets.left-insets.right,
				touchableSizeProvider.getMinTouchableSize()-insets.top-insets.bottom);
	}
	
	/**
	 * Unlike calculateTouchableSize, this uses getInsets and accepts any Component; non-Swing
	 * components are treated as having zero insets.
	 */
	public static int calculateTouchableHeight(Component component) {
		Insets insets = null;
		if ( component instanceof JComponent ) {
			JComponent jComponent = (JComponent) component;
			insets = jComponent.getInsets();
		}
		if ( insets == null ) {
			insets = new Insets(0, 0, 0, 0);
		}
		return TouchableSizeProvider.getInstance().getMinTouchableSize()-insets.top-insets.bottom;
	}
	
	/**
	 * showOnScreenKeyboard honours this tag on the component itself or on any of its ancestors.
	 */
	public static void enableOnScreenKeyboardFor(JComponent component) {
		component.putClientProperty(ONSCREEN_KEYBOARD_ON_CLICK, Boolean.TRUE);
	}
	
	/**
	 * @param component
	 * @return	true, ce je component v JDialog-u
	 */
	@SuppressWarnings("unused")
	private static boolean isInDialog(JComponent component) {
		return MgWidgetUtils.getAncestorOfClass(JDialog.class, component) != null;
	}
	
	private static boolean isDescendantOfJCalendarOrJOptionPane(JComponent component) {
		return MgWidgetUtils.getAncestorOfClass(JCalendar.class, component) != null 
				|| MgWidgetUtils.getAncestorOfClass(JOptionPane.class, component) != null;
	}
	
	/**
	 * The UIManager entry is a global default and is not limited to the given component tree.
	 */
	public static void decorate(JComponent component) {
		UIManager.put("ScrollBar.squareButtons", true);
		decorateDescendants(component);
	}
	
	/**
	 * @param component
	 * @return	true, ce je ta component ali kateri od parentov oznacen kot decorated, sicer false
	 */
	public static boolean isDecorated(Component component) {
		// Walks up the parent chain and returns true at the first marked JComponent.
		while ( component != null ) {
			if ( component instanceof JComponent ) {
				JComponent jcomp = (JComponent) component;
				if ( jcomp.getClientProperty("TouchScreenDecorated") == Boolean.TRUE ) {
					return true;
				}
			}
			component = component.getParent();
		}
		return false;
	}
	
	/**
	 * The default threshold is captured only on the first call; every later call switches the
	 * "awt.dnd.drag.threshold" system property between DRAG_THRESHOLD and that saved value.
	 */
	public static void setTouchScreenModeActive(boolean touchScreenModeActive) {
		touchSCreenModeActive = touchScreenModeActive;
		if ( defaultDragThreshold == null ) {
			defaultDragThreshold = DragSource.getDragThreshold();
		}
		System.setProperty("awt.dnd.drag.threshold", String.valueOf( touchScreenModeActive ? DRAG_THRESHOLD : defaultDragThreshold));
	}
	
	public static boolean isTouchScreenModeActive() {
		return touchSCreenModeActive;
	}
	
	/**
	 * Requires the field to be enabled, editable and tagged on itself or an ancestor.
	 * JPasswordField is tested before JTextField because it is a subclass; a null answer leaves
	 * the text unchanged, and other text component types get no dialog.
	 */
	public static void showOnScreenKeyboard(JTextComponent component) {
		if ( component.isEnabled() && component.isEditable() && isTagged(component) ) {
			String title = I18n.i18n("TouchScreenUtils.OnScreenKeyboard.Title", "On-screen keyboard");
			if ( component instanceof JPasswordField ) {
				JPasswordField passField = (JPasswordField) component;
				String answer = TextInputDialog.showPasswordInputDialog(passField, title, null, new String(passField.getPassword()));
				if ( answer != null ) {
					passField.setText(answer);
				}
			} else if ( component instanceof JTextField ) {
				if ( component instanceof MgTextField ) {
					MgTextField textField = (MgTextField) component;
					// A non-empty hint on an MgTextField replaces the default dialog title.
					if ( textField.getHint() != null && !textField.getHint().isEmpty() ) {
						title = textField.getHint();
					}
				}
				JTextField textField = (JTextField) component;
				String answer = TextInputDialog.showTextInputDialog(textField, title, null, textField.getText());
				if ( answer != null ) {
					textField.setText(answer);
				}
			} else if ( component instanceof JTextArea ) {
				JTextArea textArea = (JTextArea) component;
				String answer = TextInputDialog.showMultiLineTextInputDialog(textArea, title, null, textArea.getText());
				if ( answer != null ) {
					textArea.setText(answer);
				}
			}
		}
	}
	
	/**
	 * Recurses up through the parents until one carries the TRUE tag, and returns false once it
	 * passes the top.
	 */
	private static boolean isTagged(Component component) {
		if ( component == null ) {
			return false;
		}
		if ( component instanceof JComponent ) {
			JComponent jComponent = (JComponent) component;
			if ( Boolean.TRUE.equals(jComponent.getClientProperty(TouchScreenUtils.ONSCREEN_KEYBOARD_ON_CLICK)) ) {
				return true;
			}
		}
		return isTagged(component.getParent());
	}
	
	/**
	 * Delegates rendering to the wrapped renderer, then overrides the resulting component's
	 * preferred height.
	 */
	private static class TouchableHeightListCellRenderer implements ListCellRenderer {
		
		private final ListCellRenderer renderer;
		
		public TouchableHeightListCellRenderer(ListCellRenderer renderer) {
			this.renderer = renderer;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Width comes from a displayable heavyweight component's own preferred size, otherwise
			// from its minimum width. Height is forced to the touchable height minus insets.
			Component component = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			component.setPreferredSize(new Dimension(
					component.isLightweight() || !component.isDisplayable() ? component.getMinimumSize().width : component.getPreferredSize().width, 
					calculateTouchableHeight(component)));
			return component;
		}
		
	}
	
	
	
	/**
	 * componentAdded decorates each newly added child subtree; componentRemoved only detaches the
	 * listener from the removed subtree and leaves its decoration in place.
	 */
	private static class TouchScreenDecoratingListener implements ContainerListener {
		
		private static TouchScreenDecoratingListener INSTANCE = new TouchScreenDecoratingListener();

		@Override
		public void componentAdded(ContainerEvent e) {
			// Registration is repeated inside decorateDescendants, which is harmless because each
			// registration removes the listener before adding it.
			addMeAsListenerToDescendants(e.getChild());
			decorateDescendants(e.getChild());
		}

		@Override
		public void componentRemoved(ContainerEvent e) {
			removeMeAsListenerFromDescendants(e.getChild());
		}
		
		/**
		 * Registers only on the given container itself, despite the name; descendants receive the
		 * listener when decorateDescendants reaches them.
		 */
		private void addMeAsListenerToDescendants(Component component) {
			if ( component instanceof Container ) {
				Container container = (Container) component;
				container.removeContainerListener(this);
				container.addContainerListener(this);
			}
		}
		
		private void removeMeAsListenerFromDescendants(Component component) {
			if ( component instanceof Container ) {
				Container container = (Container) component;
				container.removeContainerListener(this);
				for ( Component descendant : container.getComponents() ) {
					removeMeAsListenerFromDescendants(descendant);
				}
			}
		}
		
	}
	
	/**
	 * Forces tab headers up to the touch height by reporting that height when there is no icon and
	 * by painting a real icon centred vertically.
	 */
	private static class TabHeightExpandingIcon implements Icon {
		
		private final Icon icon;
		
		public TabHeightExpandingIcon(Icon icon) {
			this.icon = icon;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if ( icon != null ) {
				// The incoming y is ignored: for example a touch size of 40 and a 16-pixel icon
				// paint at y = 12.
				icon.paintIcon(c, g, x, (TouchableSizeProvider.getInstance().getMinTouchableSize()-icon.getIconHeight())/2);
			}
		}

		@Override
		public int getIconWidth() {
			return icon == null ? 0 : icon.getIconWidth(); 
		}

		@Override
		public int getIconHeight() {
			return icon == null ? TouchableSizeProvider.getInstance().getMinTouchableSize() : icon.getIconHeight();
		}
		
	}
	
	/**
	 * Both images are loaded from the classpath when the class initialises; the reported size is
	 * taken from the selected image for either state.
	 */
	private static class MyRadioButtonIcon implements Icon {
		
		private static ImageIcon SELECTED_ICON = new ImageIcon(MyRadioButtonIcon.class.getResource("/icons/selectedRadioButton.png"));
		private static ImageIcon UNSELECTED_ICON = new ImageIcon(MyRadioButtonIcon.class.getResource("/icons/unselectedRadioButton.png"));

		@Override
		public int getIconWidth() {
			return SELECTED_ICON.getIconWidth();
		}
		
		@Override
		public int getIconHeight() {
			return SELECTED_ICON.getIconHeight();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The cast holds because decorateRadioButton is the only place this icon is set.
			ButtonModel model = ((JRadioButton) c).getModel();
			g.drawImage(model.isSelected() ? SELECTED_ICON.getImage() : UNSELECTED_ICON.getImage(), x, y, null);
		}
		
	}
	
	private static class MyCheckBoxIcon implements Icon {
		
		private static ImageIcon SELECTED_ICON = new ImageIcon(MyRadioButtonIcon.class.getResource("/icons/selectedCheckBox.png"));
		private static ImageIcon UNSELECTED_ICON = new ImageIcon(MyRadioButtonIcon.class.getResource("/icons/unselectedCheckBox.png"));

		@Override
		public int getIconWidth() {
			return SELECTED_ICON.getIconWidth();
		}
		
		@Override
		public int getIconHeight() {
			return SELECTED_ICON.getIconHeight();
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The cast holds because decorateCheckBox is the only place this icon is set.
			ButtonModel model = ((JCheckBox) c).getModel();
			g.drawImage(model.isSelected() ? SELECTED_ICON.getImage() : UNSELECTED_ICON.getImage(), x, y, null);
		}
		
	}
	
	/**
	 * Opens the keyboard on mouse press; the cast holds because only decorateJTextComponent adds
	 * this adapter.
	 */
	private static class OsdKeyboardMouseAdapter extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent e) {
			showOnScreenKeyboard((JTextComponent) e.getComponent());
		};
		
	}
	
	/**
	 * Raising the height here fires another change whose value is no longer below the minimum, so
	 * the reset does not repeat.
	 */
	private static class TableRowHeightPropertyChangeListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			JTable table = (JTable) evt.getSource();
			int newRowHeight = (Integer) evt.getNewValue();
			TouchableSizeProvider touchableSizeProvider = TouchableSizeProvider.getInstance();
			if (newRowHeight < touchableSizeProvider.getMinTouchableSize()) {
				table.setRowHeight(touchableSizeProvider.getMinTouchableSize());
			}
		}
		
	}
	
	/**
	 * Draws a downward-pointing triangle sized from the component's height rather than from the
	 * fixed size it reports.
	 */
	private static class MyIcon implements Icon {

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
	        JComponent component = (JComponent) c;

	        g.setColor(component.isEnabled() ? MetalLookAndFeel.getControlInfo() : MetalLookAndFeel.getControlShadow());

	        int w = c.getWidth();
	        int h = c.getHeight();

	        int arrowHeight = c.getHeight() / 4;
	        
	        int startX = w / 2 - 1;
	        // For example, at a height of 40, arrowHeight is 10 and startY is 15 + 11 = 26; the
	        // loop draws rows from y = 26 up to 17, widening from 2 to 20 pixels.
	        int startY = (h + 1 - arrowHeight)/2 + arrowHeight + 1;

	        for (int line = 0; line < arrowHeight; line++) {
	            g.drawLine(startX - line, startY - line,
	                       startX + line + 1, startY - line);

	        }
		}

		@Override
		public int getIconWidth() {
			return 7;
		}

		@Override
		public int getIconHeight() {
			return 5;
		}

	}

}
