/*
 * Renders an on-screen keyboard from a grid of Key descriptions and width multipliers, one row
 * panel per row, and turns button presses into synthetic KeyEvents sent through the keyboard focus
 * manager. Shift, ctrl, alt and caps lock are kept as flags on the panel. Toggle buttons read
 * their selected state from those flags, and character keys read their label and enabled state
 * from them, so a repaint is enough to refresh every key. Ordinary keys fire on mouse press, Enter
 * fires on release, held keys repeat, and one-shot modifiers are released when the mouse is
 * released.
 */
package si.quasara.common.gui.keyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import si.quasara.common.gui.mgwidget.MgButton;

public class KeyPanel extends JPanel implements ActionListener {

	/**
	 * When true, buttons skip the look-and-feel content fill and paint a flat translucent
	 * rectangle instead.
	 */
	private static boolean FAST_BUTTONS = false;

	/**
	 * Width multipliers per row, used as KeyRowLayoutManager constraints; rows are counted from
	 * keys, so layout needs at least keys.length rows, and widths beyond a row's keys become empty
	 * labels.
	 */
	private double[][] layout;
	private Key[][] keys;

	/**
	 * Holds only KeyInfo and DoubleKeyInfo buttons, mapped to column (x) and row (y); used to find
	 * a button's Key again and to enable or release all key buttons.
	 */
	private Map<AbstractButton, Point> buttonToPositionMap = new HashMap<AbstractButton, Point>();

	/**
	 * Index passed to DoubleKeyInfo.getKeyInfo; the change-page key cycles it 0, 1, 0.
	 */
	public static final int PAGE_COUNT = 2;
	private int page = 0;

	/**
	 * Modifier flags, written only by setModifier; toggle buttons display them and character keys
	 * use them for their char and label.
	 */
	private boolean capsLock;
	private boolean shift;
	private boolean ctrl;
	private boolean alt;

	private static final Color BUTTON_COLOR = new Color(255, 255, 255, 0xdd);
	private static final Color SELECTED_BUTTON_COLOR = Color.WHITE;

	/**
	 * Fallback receiver when nothing has focus, and the component given focus before a key is
	 * sent.
	 */
	private Component targetComponent;
  /**
   * Created on the first repeatable press as a daemon thread and shared by all repeat tasks.
   */
  private Timer timer;

	/**
	 * Frame panels by ComponentFrameKey id, hidden until setComponentFrameKeyContent fills them.
	 */
	private Map<String, JPanel> framePanels = new HashMap<String, JPanel>();

	private static final Color SPECIAL_BUTTON_BACKGROUND_COLOR = Color.LIGHT_GRAY;

	private KeyButtonMouseAdapter keyButtonMouseAdapter = new KeyButtonMouseAdapter();

	private ToggleButtonMouseAdapter toggleButtonMouseAdapter = new ToggleButtonMouseAdapter();

	private Color defaultKeyBackground = new Color(230, 230, 230);

	public KeyPanel(double layout[][], Key[][] keys) {
		this(layout, keys, null);
	}

	public KeyPanel(double layout[][], Key[][] keys, JComponent targetComponent) {
		this.layout = layout;
		this.keys = keys;
		this.targetComponent = targetComponent;

		// One grid row per key row, 2 px apart vertically; horizontal widths are handled by each
		// row's KeyRowLayoutManager.
		setLayout(new GridLayout(0, 1, 0, 2));
		setOpaque(false);
		createButtons();
	}

	public Component getTargetComponent() {
		return targetComponent;
	}

	public void setTargetComponent(Component targetComponent) {
		this.targetComponent = targetComponent;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
		repaint();
	}

	protected void createButtons() {
		AbstractButton[][] buttons = new AbstractButton[keys.length][];
		for (int row = 0; row < keys.length; row++) {
			double[] buttonWidths = layout[row];

			buttons[row] = new AbstractButton[buttonWidths.length];

			JPanel panel = new JPanel(new KeyRowLayoutManager(2));
			panel.setOpaque(false);
			add(panel);
			for(int i = 0; i < buttonWidths.length; i++) {
				double buttonSize = buttonWidths[i];
				AbstractButton btn = addButtonOrSomethingElse(panel, buttonSize, getKey(row, i));
				if (btn != null) {
					buttons[row][i] = btn;
					buttonToPositionMap.put(btn, new Point(i, row));
				}
			}
		}
	}

	/**
	 * Returns null outside the keys grid, which addButtonOrSomethingElse renders as an empty
	 * label.
	 */
	private Key getKey(int row, int col) {
		return row < keys.length && col < keys[row].length ? keys[row][col] : null;
	}

	private void updateButtons() {
		repaint();
	}

	/**
	 * Builds the component for one cell and adds it to the row with its width multiplier as
	 * constraint; any other Key subtype throws IllegalArgumentException. Only key buttons are
	 * returned, so labels, frames and page buttons never enter buttonToPositionMap.
	 */
	private AbstractButton addButtonOrSomethingElse(JPanel panel, double buttonWidthMultiplier, Key keyInfo) {
	  JComponent component;
    if (keyInfo == null) {
    	component = new JLabel("");
    } else if (keyInfo instanceof ComponentFrameKey) {
    	String frameId = ((ComponentFrameKey)keyInfo).getId();
    	JPanel framePanel = new JPanel(new BorderLayout());
    	framePanel.setVisible(false);
    	framePanels.put(frameId, framePanel);
    	component = framePanel;
    } else if (keyInfo instanceof ChangePageKey) {
    	final ChangePageKey changePageKey = (ChangePageKey)keyInfo;
      MgButton button = new MgButton(changePageKey.getText());
      button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With PAGE_COUNT 2 this toggles between 0 and 1; setPage repaints so
					// DoubleKeyInfo keys relabel.
					setPage((getPage() + 1) % PAGE_COUNT);
				}
			});
      button.setMargin(new Insets(0, 0, 0, 0));
      component = button;
    } else if (keyInfo instanceof KeyInfo || keyInfo instanceof DoubleKeyInfo) {
    	KeyInfo keyInfoSafe;
    	if (keyInfo instanceof KeyInfo) {
    		keyInfoSafe = (KeyInfo)keyInfo;
    	} else {
    		// For a DoubleKeyInfo only page 0's key code decides whether it becomes a toggle
    		// button.
    		keyInfoSafe = ((DoubleKeyInfo)keyInfo).getKeyInfo(0);
    	}
    	int keyCode = keyInfoSafe.getKeyCode();
    	// Modifier keys become toggle buttons driven by toggleButtonMouseAdapter; all others use
    	// keyButtonMouseAdapter.
    	if (keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_ALT_GRAPH || keyCode == KeyEvent.VK_CAPS_LOCK) {
      	String label = keyInfoSafe.getLabel(false, false, false, false);
      	component = new MyToggleButton(label, keyInfoSafe);
      	component.addMouseListener(toggleButtonMouseAdapter);
    	} else {
        // Receives the original Key so a DoubleKeyInfo is resolved by the current page each time
        // it is painted or pressed.
        component = new MyKeyButton(keyInfo);

        component.addMouseListener(keyButtonMouseAdapter);
    	}
      ((AbstractButton)component).setMargin(new Insets(0, 0, 0, 0));
    } else {
    	throw new IllegalArgumentException("illegal key type: " + keyInfo);
    }
    // Not focusable, so clicking a key leaves focus on the component that receives the events.
    component.setFocusable(false);
    panel.add(component, buttonWidthMultiplier);
    return keyInfo instanceof KeyInfo || keyInfo instanceof DoubleKeyInfo ? (AbstractButton)component : null;
	}

	/**
	 * The id must be one registered in createButtons, otherwise get returns null and removeAll
	 * throws. Replaces any earlier content, adds a 5 px left gap and shows the frame.
	 */
	public void setComponentFrameKeyContent(String id, Component component) {
		JPanel framePanel = framePanels.get(id);
		framePanel.removeAll();
		framePanel.add(component);
		framePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
  	framePanel.setVisible(true);
	}

	private boolean isRepeatable(KeyInfo keyInfo) {
		return true;
	}

	/**
	 * Releases shift, ctrl and alt after a key is sent so they apply once; caps lock stays. Each
	 * release dispatches KEY_RELEASED and clears its flag through setModifier.
	 */
	private void unselectTemporaryToggleButtons() {
		if (shift) {
		  generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
		}
		if (ctrl) {
		  generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
		}
		if (alt) {
		  generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT);
		}
	}

	/**
	 * Called only for KEY_PRESSED and KEY_RELEASED. AltGraph sets both ctrl and alt; caps lock
	 * flips on press and ignores release, so a press/release pair toggles it once.
	 */
	private void setModifier(int keyCode, boolean enabled) {
		if (keyCode == KeyEvent.VK_SHIFT) {
			shift = enabled;
			updateButtons();
		} else if (keyCode == KeyEvent.VK_CONTROL) {
			ctrl = enabled;
			updateButtons();
  	} else if (keyCode == KeyEvent.VK_ALT) {
  		alt = enabled;
  		updateButtons();
  	} else if (keyCode == KeyEvent.VK_ALT_GRAPH) {
  		alt = enabled;
  		ctrl = enabled;
  		updateButtons();
  	} else if (keyCode == KeyEvent.VK_CAPS_LOCK && enabled) {
  		capsLock = !capsLock;
  		updateButtons();
  	}
	}

	/**
	 * Type 0 makes generateKeyEvent dispatch pressed, typed and released in turn without changing
	 * any modifier flag.
	 */
	private void generateAllThreeKeyEvents(AbstractButton btn) {
	  generateKeyEvent(0, btn);
	}

	private void generateKeyEvent(int keyEventType, AbstractButton btn) {
		KeyInfo keyInfo = getKeyInfo(btn);
		char keyChar = keyInfo.getKeyChar(capsLock, shift, ctrl, alt);
		generateKeyEvent(keyEventType, keyInfo.getKeyCode(), keyChar);
	}

	private void generateKeyEvent(int keyEventType, int keyCode) {
		generateKeyEvent(keyEventType, keyCode, (char)0);
	}

	/**
	 * Target order is permanent focus owner, then focused window, then targetComponent; if all are
	 * null nothing is dispatched, yet modifier flags are still updated.
	 */
	private void generateKeyEvent(int keyEventType, int keyCode, char keyChar) {
  		if (keyChar == 0) {
  			keyChar = KeyEvent.CHAR_UNDEFINED;
  		}
  		if (keyEventType == KeyEvent.KEY_PRESSED) {
  			setModifier(keyCode, true);
  		} else if (keyEventType == KeyEvent.KEY_RELEASED) {
  			setModifier(keyCode, false);
  		}
  		Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
  		if (focusOwner == null) {
  			focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
  		}
  		if (focusOwner == null) {
  			focusOwner = targetComponent;
  		}
  	  if (focusOwner != null) {
  	    if (keyEventType == 0) {
    		  dispatchKeyEvent(focusOwner, KeyEvent.KEY_PRESSED, keyCode, keyChar);
    		  dispatchKeyEvent(focusOwner, KeyEvent.KEY_TYPED, keyCode, keyChar);
    		  dispatchKeyEvent(focusOwner, KeyEvent.KEY_RELEASED, keyCode, keyChar);
  	    } else {
    		  dispatchKeyEvent(focusOwner, keyEventType, keyCode, keyChar);
  	    }
  	  }
	}

	private void dispatchKeyEvent(Component focusOwner, int keyEventType, int keyCode, char keyChar) {
		// A typed event needs a real character, so a key without one sends only pressed and
		// released.
		if (keyEventType == KeyEvent.KEY_TYPED && keyChar == KeyEvent.CHAR_UNDEFINED) {
			return;
		}
		// Typed events carry key code 0 (VK_UNDEFINED), as KeyEvent requires for KEY_TYPED.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().
		    dispatchKeyEvent(new KeyEvent(focusOwner, keyEventType, System.currentTimeMillis(), getModifiers(keyEventType, shift, ctrl, alt), keyEventType == KeyEvent.KEY_TYPED ? 0 : keyCode, keyChar));
	}

	/**
	 * Finds the button's grid position and then its Key; for a DoubleKeyInfo the current page
	 * picks the half. Only buttons registered in createButtons have a position.
	 */
	private KeyInfo getKeyInfo(AbstractButton button) {
		if (button == null) {
			throw new NullPointerException("button should not be null!");
		}
		Point btnPos = buttonToPositionMap.get(button);
		assert btnPos != null : "btnPos should be non-null!";
		Key key = getKey(btnPos.y, btnPos.x);
		if (key instanceof DoubleKeyInfo) {
			DoubleKeyInfo doubleKeyInfo = (DoubleKeyInfo)key;
	    return doubleKeyInfo.getKeyInfo(getPage());
		} else {
		  return (KeyInfo)key;
		}
	}

	/**
	 * Example: ctrl and alt set gives CTRL_DOWN_MASK | ALT_DOWN_MASK for pressed and released
	 * events, but ALT_GRAPH_DOWN_MASK alone for typed ones, plus SHIFT_DOWN_MASK in both cases if
	 * shift is set.
	 */
	private int getModifiers(int keyEventType, boolean shift, boolean ctrl, boolean alt) {
		int modifiers = 0;
		if (shift) {
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		}
		/* typed events with both ctrl and alt held are sent as AltGraph */
		if (keyEventType == KeyEvent.KEY_TYPED && ctrl && alt) {
		  modifiers |= InputEvent.ALT_GRAPH_DOWN_MASK;
		} else {
			if (ctrl) {
				modifiers |= InputEvent.CTRL_DOWN_MASK;
			}
			if (alt) {
				modifiers |= InputEvent.ALT_DOWN_MASK;
			}
		}
		return modifiers;
	}

	/**
	 * Toggle buttons reach here from ToggleButtonMouseAdapter on mouse press. isSelected mirrors
	 * the flags, so a selected modifier is released and an unselected one pressed.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton)e.getSource();
			KeyInfo keyInfo = getKeyInfo(btn);
			int keyCode = keyInfo.getKeyCode();
			if (keyCode == KeyEvent.VK_CAPS_LOCK) {
				generateKeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.VK_CAPS_LOCK);
				generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_CAPS_LOCK);
			} else {
			  int keyEventType = btn.isSelected() ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED;
			  // AltGraph is sent as separate ctrl and alt events, which together set both flags.
			  if (keyCode == KeyEvent.VK_ALT_GRAPH) {
			    generateKeyEvent(keyEventType, KeyEvent.VK_CONTROL);
			    generateKeyEvent(keyEventType, KeyEvent.VK_ALT);
			  } else {
			    generateKeyEvent(keyEventType, btn);
			  }
			}
		} else {
			// When the target lacks focus, the events are queued with invokeLater so they run
			// after events already queued, giving the focus request time to take effect.
			if (targetComponent != null && !targetComponent.hasFocus()) {
				targetComponent.requestFocus();
				targetComponent.requestFocusInWindow();
				SwingUtilities.invokeLater(
		    	new Runnable() {
						public void run() {
	            generateAllThreeKeyEvents((AbstractButton)e.getSource());
	  	      	unselectTemporaryToggleButtons();
					}
		    });
			} else {
	  	  generateAllThreeKeyEvents((AbstractButton)e.getSource());
  	    unselectTemporaryToggleButtons();
			}
		}
	}

	/**
	 * Propagates only to registered key buttons; page buttons and frames keep their state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
    for (AbstractButton abstractButton: buttonToPositionMap.keySet()) {
     	abstractButton.setEnabled(enabled);
    }
	}

	/**
	 * Clearing the pressed state also stops repeat tasks, which cancel themselves on their next
	 * run.
	 */
	public void setUnpressed() {
    for (AbstractButton abstractButton: buttonToPositionMap.keySet()) {
    	abstractButton.getModel().setPressed(false);
    }
	}

	/**
	 * Key button whose text and enabled state are computed on each call from the current page and
	 * modifiers, so repaint refreshes them.
	 */
	private class MyKeyButton extends JButton {

		private Key key;

		public MyKeyButton(Key key) {
			this.key = key;
	  	setContentAreaFilled(!FAST_BUTTONS);
		}

		@Override
		protected void paintComponent(Graphics g) {
			if (FAST_BUTTONS) {
    		Color prevColor = g.getColor();
    		g.setColor(BUTTON_COLOR);
    		Dimension size = getSize();
   			g.fillRect(0, 0, size.width, size.height);
		   	g.setColor(prevColor);
			}
			super.paintComponent(g);
		};

		/**
		 * A key is disabled when the current modifiers produce no char even though the key has a
		 * default char. Keys with no default char stay enabled unless the button itself is disabled.
		 */
		public boolean isEnabled() {
      KeyInfo keyInfo = getKeyInfo();
      // No key for the current page disables the button.
      if (keyInfo == null) {
      	return false;
      }
      char keyChar = keyInfo.getKeyChar(capsLock, shift, ctrl, alt);
      return super.isEnabled() && (keyChar != 0 || keyInfo.getDefaultKeyChar() == 0);
		}

		public String getText() {
			KeyInfo keyInfo = getKeyInfo();
			return keyInfo == null ? "" : keyInfo.getLabel(capsLock, shift, ctrl, alt);
		}

		private KeyInfo getKeyInfo() {
	  	if (key instanceof DoubleKeyInfo) {
	  		DoubleKeyInfo doubleKeyInfo = (DoubleKeyInfo)key;
	  		return doubleKeyInfo.getKeyInfo(KeyPanel.this.getPage());
	  	} else {
	  	  return (KeyInfo)key;
	  	}
		}
	}

	/**
	 * Toggle button for a modifier; its selected state comes from the panel's flags rather than
	 * its own model, and AltGraph shows selected only while both ctrl and alt are set.
	 */
	private class MyToggleButton extends JToggleButton {

		private int keyCode;

		public MyToggleButton(String label, KeyInfo keyInfo) {
			super(label);
			keyCode = keyInfo.getKeyCode();
	  	setContentAreaFilled(!FAST_BUTTONS);
		}

    @Override
		protected void paintComponent(Graphics g) {
      if (FAST_BUTTONS) {
      	Color prevColor = g.getColor();
      	if (isSelected()) {
            g.setColor(SELECTED_BUTTON_COLOR);
      	} else {
      		g.setColor(BUTTON_COLOR);
      	}
      	Dimension size = getSize();
	      g.fillRect(0, 0, size.width, size.height);
	      g.setColor(prevColor);
      }
      super.paintComponent(g);
    }

    public boolean isSelected() {
    	switch(keyCode) {
			case KeyEvent.VK_SHIFT:
				return KeyPanel.this.shift;
			case KeyEvent.VK_CONTROL:
				return KeyPanel.this.ctrl;
			case KeyEvent.VK_ALT:
				return KeyPanel.this.alt;
			case KeyEvent.VK_CAPS_LOCK:
				return KeyPanel.this.capsLock;
			case KeyEvent.VK_ALT_GRAPH:
				return KeyPanel.this.ctrl && KeyPanel.this.alt;
		  default:
		  	return false;
			}
    }
	}

	/**
	 * Runs on the timer thread and hops to the event thread; repeats the key while the button is
	 * visible, showing and pressed, and cancels itself on the first run where any check fails.
	 */
	private class RepeatKeyPressTimerTask extends TimerTask {

		private AbstractButton button;

		public RepeatKeyPressTimerTask(AbstractButton button) {
			this.button = button;
		}

		public void run() {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
	      	if (button.isVisible() && button.isShowing() && button.getModel().isPressed()) {
	      		generateAllThreeKeyEvents(button);
	      	} else {
	      		RepeatKeyPressTimerTask.this.cancel();
	      	}
				}
			});
    }
	}

	/**
	 * Other keys fire on press and Enter on release; every release ends one-shot modifiers.
	 */
	private class KeyButtonMouseAdapter extends MouseAdapter {

    @Override
		public void mousePressed(MouseEvent e) {
    	KeyInfo keyInfo = getKeyInfo((AbstractButton)e.getSource());
    	if (keyInfo != null && keyInfo.getKeyCode() != KeyEvent.VK_ENTER) {
        handleKey(e, keyInfo);
    	}
		}

    @Override
    public void mouseReleased(MouseEvent e) {
    	KeyInfo keyInfo = getKeyInfo((AbstractButton)e.getSource());
    	if (keyInfo != null && keyInfo.getKeyCode() == KeyEvent.VK_ENTER) {
        handleKey(e, keyInfo);
    	}
  	  unselectTemporaryToggleButtons();
    }

		private void handleKey(MouseEvent e, KeyInfo keyInfo) {
			// isEnabled here is the KeyPanel's own, since MouseAdapter has none, so a disabled
			// panel sends nothing.
			if (isEnabled()) {
				if (targetComponent != null && !targetComponent.hasFocus()) {
	  	    targetComponent.requestFocusInWindow();
	  	    SwingUtilities.invokeLater(new Runnable() {
							public void run() {
		          	generateAllThreeKeyEvents((AbstractButton)e.getSource());
							}
	  	    });
	  	  } else {
		      generateAllThreeKeyEvents((AbstractButton)e.getSource());
	  	  }
	      if (isRepeatable(keyInfo)) {
	        if (timer == null) {
	          timer = new Timer("KeyTypedTimer", true);
	        }
		      // First repeat after 500 ms, then every 50 ms while held; each press schedules its
		      // own task.
		      timer.schedule(new RepeatKeyPressTimerTask((AbstractButton)e.getSource()), 500, 50);
	    	}
			}
		}
	};

	private class ToggleButtonMouseAdapter extends MouseAdapter {

    @Override
		public void mousePressed(MouseEvent e) {
    	// Toggles act on mouse press by calling actionPerformed with a synthetic event whose
    	// source is the toggle button, so its toggle branch runs.
    	actionPerformed(new ActionEvent(e.getSource(), 0, null));
		}
  }
}
