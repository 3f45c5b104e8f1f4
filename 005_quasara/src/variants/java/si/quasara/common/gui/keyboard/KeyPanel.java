/*
 * Builds rows of touch-screen keys and turns taps into synthetic KeyEvents. Events go to the
 * permanent focus owner, or failing that to the focused window, and then to an optional target
 * component. The constructor makes one row panel per key row with KeyRowLayoutManager and fills it
 * with a component chosen by each Key's type. It records each key button's grid cell so later
 * lookups can find the Key again. Shift, ctrl, alt and caps lock change only in setModifier as
 * generated press and release events pass through it, and buttons read that state on every paint.
 * Ordinary keys send press, typed and release on mouse press (Enter on release) and repeat while
 * held, while modifier toggles send single events and latched shift, ctrl and alt are released
 * after the next key.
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

/**
 * Panel with touch-screen key buttons which dispatch key events to the focused component.<p>
 *
 * Each row of the layout holds width factors for the keys in the same row.
 * Double key infos show a different key depending on the current page
 * (see {@link #getPage} and {@link #setPage}).<p>
 *
 * For every {@link ComponentFrameKey} the content has to be set with
 * {@link #setComponentFrameKeyContent(String, Component)}.
 */
@SuppressWarnings("static-access")
public class KeyPanel extends JPanel implements ActionListener
{

  /**
   * When true, buttons turn off the look-and-feel content area and paint a flat fill themselves.
   * It is read when each button is built and again on every paint.
   */
  private static boolean FAST_BUTTONS = false;
  /**
   * Width factors per row, indexed like keys. createButtons walks rows by keys.length and columns
   * by the layout row's length, so layout needs at least as many rows as keys.
   */
  private double[][] layout;
  private Key[][] keys;
  /**
   * Maps each KeyInfo or DoubleKeyInfo button to its cell, with x as column and y as row. Both
   * plain key buttons and toggles are included; labels, frame panels and page buttons are not.
   */
  private Map<AbstractButton, Point> buttonToPositionMap = new HashMap<>();
  /**
   * The page button cycles page through 0 to PAGE_COUNT-1 using modulo.
   */
  public static final int PAGE_COUNT = 2;
  /**
   * Selects which half of a DoubleKeyInfo is shown and sent. The button type for a key is always
   * decided from page 0 when it is created.
   */
  private int page = 0;
  /**
   * These four flags are shared by all buttons. They are written only by setModifier and read for
   * labels, key chars, enabled state, toggle selection and event modifier masks.
   */
  private boolean capsLock;
  private boolean shift;
  private boolean ctrl;
  private boolean alt;
  private static final Color BUTTON_COLOR = new Color(255, 255, 255, 221);
  private static final Color SELECTED_BUTTON_COLOR = Color.WHITE;
  /**
   * The last fallback receiver when there is neither a permanent focus owner nor a focused window.
   * Before a key is sent, it is also asked to take focus if it lacks it.
   */
  private Component targetComponent;
  /**
   * Created as a daemon thread on the first repeatable press, then reused for every later repeat
   * task.
   */
  private Timer timer;
  /**
   * Placeholder panels for ComponentFrameKeys, looked up by id; a later key with the same id
   * replaces the earlier entry.
   */
  private Map<String, JPanel> framePanels = new HashMap<>();
  private static final Color SPECIAL_BUTTON_BACKGROUND_COLOR = Color.LIGHT_GRAY;
  private KeyButtonMouseAdapter keyButtonMouseAdapter = new KeyButtonMouseAdapter();
  private ToggleButtonMouseAdapter toggleButtonMouseAdapter = new ToggleButtonMouseAdapter();
  private Color defaultKeyBackground = new Color(230, 230, 230);

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public KeyPanel(double[][] layout, Key[][] keys)
  {
    this(layout, keys, null);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public KeyPanel(double[][] layout, Key[][] keys, JComponent targetComponent)
  {
    super();
    this.layout = layout;
    this.keys = keys;
    this.targetComponent = targetComponent;
    // Builds one single-column grid row per key row with a 2-pixel vertical gap. Each row is its
    // own panel, so its keys can be sized independently.
    setLayout(new GridLayout(0, 1, 0, 2));
    setOpaque(false);

    // Buttons are built last because createButtons reads the layout, keys and target fields stored
    // above.
    createButtons();
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public Component getTargetComponent()
  {
    return targetComponent;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public void setTargetComponent(Component targetComponent)
  {
    this.targetComponent = targetComponent;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public int getPage()
  {
    return page;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public void setPage(int page)
  {
    this.page = page;
    // A repaint is enough to switch pages, because key buttons work out their text and enabled
    // state from page on every call.
    repaint();
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  protected void createButtons()
  {
    AbstractButton[][] buttons = new AbstractButton[keys.length][];
    for (int row = 0; row < keys.length; row++)
    {
      double[] buttonWidths = layout[row];
      buttons[row] = new AbstractButton[buttonWidths.length];
      // The 2-pixel gap between keys matches the vertical gap between rows.
      JPanel panel = new JPanel(new KeyRowLayoutManager(2));
      panel.setOpaque(false);
      add(panel);

      for (int i = 0; i < buttonWidths.length; i++)
      {
        double buttonSize = buttonWidths[i];
        AbstractButton btn = addButtonOrSomethingElse(panel, buttonSize, getKey(row, i));
        if (btn != null)
        {
          buttons[row][i] = btn;
          // Point(column, row); getKeyInfo reverses it by calling getKey(y, x).
          buttonToPositionMap.put(btn, new Point(i, row));
        }
      }
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private Key getKey(int row, int col)
  {
    // Out-of-range cells return null, so a layout row longer than its key row ends in empty
    // labels.
    return row < keys.length && col < keys[row].length ? keys[row][col] : null;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void updateButtons()
  {
    // A full repaint refreshes labels, enabled state and toggle selection, because all of them are
    // computed from the current modifier state.
    repaint();
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private AbstractButton addButtonOrSomethingElse(final JPanel panel, double buttonWidthMultiplier, Key key)
  {
    // The component is chosen from the key's runtime type and added to the row panel with the
    // width factor as its constraint. Only KeyInfo and DoubleKeyInfo keys are returned as buttons,
    // so only they are recorded for later lookup.
    JComponent component;
    if (key == null)
    {
      // A null key gives an empty, inert cell that still takes up its width.
      component = new JLabel("");
    }
    else if (key instanceof ComponentFrameKey)
    {
      String frameId = ((ComponentFrameKey) key).getId();
      JPanel framePanel = new JPanel(new BorderLayout());
      // Hidden until setComponentFrameKeyContent supplies content. The row layout still gives
      // hidden children their bounds, so the panel keeps its width.
      framePanel.setVisible(false);
      framePanels.put(frameId, framePanel);
      component = framePanel;
    }
    else if (key instanceof ChangePageKey)
    {
      ChangePageKey changePageKey = (ChangePageKey) key;
      MgButton button = new MgButton(changePageKey.getText());
      button.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // With PAGE_COUNT 2 this cycles 0 -> 1 -> 0.
          setPage((getPage() + 1) % PAGE_COUNT);
        }
      });
      button.setMargin(new Insets(0, 0, 0, 0));
      component = button;
    }
    else if ((key instanceof KeyInfo) || (key instanceof DoubleKeyInfo))
    {
      KeyInfo keyInfo;
      if (key instanceof KeyInfo)
      {
        keyInfo = (KeyInfo) key;
      }
      else
      {
        // A DoubleKeyInfo's button type is decided from its page-0 key only.
        keyInfo = ((DoubleKeyInfo) key).getKeyInfo(0);
      }
      int keyCode = keyInfo.getKeyCode();
      // Modifier and caps-lock keys become toggle buttons whose selection mirrors panel state.
      // Every other key becomes a MyKeyButton that resolves its KeyInfo each time it is asked.
      if ((keyCode == KeyEvent.VK_SHIFT) || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT
              || keyCode == KeyEvent.VK_ALT_GRAPH || keyCode == KeyEvent.VK_CAPS_LOCK)
      {
        String label = keyInfo.getLabel(false, false, false, false);
        // The toggle label is fixed at creation from the label with no modifiers applied.
        component = new MyToggleButton(label, keyInfo);
        component.addMouseListener(toggleButtonMouseAdapter);
      }
      else
      {
        component = new MyKeyButton(key);
        component.addMouseListener(keyButtonMouseAdapter);
      }
      ((AbstractButton) component).setMargin(new Insets(0, 0, 0, 0));
    }
    else
    {
      throw new IllegalArgumentException("illegal key type: " + key);
    }
    // Non-focusable, so tapping a key never takes focus from the component receiving the events.
    component.setFocusable(false);
    // The double autoboxes to the Double constraint that KeyRowLayoutManager casts to.
    panel.add(component, buttonWidthMultiplier);
    if (key instanceof KeyInfo || key instanceof DoubleKeyInfo)
    {
      return (AbstractButton) component;
    }
    return null;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public void setComponentFrameKeyContent(String id, Component component)
  {
    // Throws NullPointerException if no ComponentFrameKey with this id was built. Old content is
    // removed first, so a second call replaces the content rather than adding to it.
    JPanel framePanel = framePanels.get(id);
    framePanel.removeAll();
    framePanel.add(component);
    framePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    framePanel.setVisible(true);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private boolean isRepeatable(KeyInfo keyInfo)
  {
    return true;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void unselectTemporaryToggleButtons()
  {
    // Shift, ctrl and alt act as one-shot modifiers: each one still set gets a release event, and
    // that event clears the flag through setModifier. Caps lock is left alone because it latches.
    if (shift)
    {
      generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
    }

    if (ctrl)
    {
      generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
    }

    if (alt)
    {
      generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT);
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void setModifier(int keyCode, boolean in)
  {
    {
      // Non-modifier key codes leave state untouched. AltGr is modelled as ctrl plus alt together,
      // and caps lock flips only on press, so one press/release pair toggles it once.
      if (keyCode == KeyEvent.VK_SHIFT)
      {
        shift = in;
        updateButtons();
      }
      else if (keyCode == KeyEvent.VK_CONTROL)
      {
        ctrl = in;
        updateButtons();
      }
      else if (keyCode == KeyEvent.VK_ALT)
      {
        alt = in;
        updateButtons();
      }
      else if (keyCode == KeyEvent.VK_ALT_GRAPH)
      {
        alt = in;
        ctrl = in;
        updateButtons();
      }
      else if (keyCode == KeyEvent.VK_CAPS_LOCK)
      {
        if (in)
        {
          capsLock = !capsLock;
          updateButtons();
        }
      }
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void generateAllThreeKeyEvents(AbstractButton btn)
  {
    // The char is worked out once from the current modifiers and reused for all three events of
    // the stroke.
    generateKeyEvent(0, btn);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void generateKeyEvent(int keyEventType, AbstractButton btn)
  {
    KeyInfo keyInfo = getKeyInfo(btn);
    // The char is read from caps lock, shift, ctrl and alt before this event's own setModifier
    // call runs.
    char keyChar = keyInfo.getKeyChar(capsLock, shift, ctrl, alt);
    generateKeyEvent(keyEventType, keyInfo.getKeyCode(), keyChar);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void generateKeyEvent(int keyEventType, int keyCode)
  {
    // Modifier-only events carry no character.
    generateKeyEvent(keyEventType, keyCode, '\0');
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void generateKeyEvent(int keyEventType, int keyCode, char keyChar)
  {
    // A KeyInfo char of '\0' means no character. It becomes AWT's CHAR_UNDEFINED so that typed
    // events can be skipped later.
    if (keyChar == '\0')
    {
      keyChar = KeyEvent.CHAR_UNDEFINED;
    }

    // State is updated before dispatch, so the event's own mask already includes a modifier being
    // pressed and leaves out one being released. Type 0 changes no state.
    if (keyEventType == KeyEvent.KEY_PRESSED)
    {
      setModifier(keyCode, true);
    }
    else if (keyEventType == KeyEvent.KEY_RELEASED)
    {
      setModifier(keyCode, false);
    }

    // The permanent focus owner comes first, so keys go where typing would go even during a
    // temporary focus change.
    Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    if (focusOwner == null)
    {
      focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
      if (focusOwner == null)
      {
        focusOwner = targetComponent;
      }
    }

    // With no receiver at all, the key is dropped, although any modifier state change above has
    // already happened.
    if (focusOwner != null)
    {
      if (keyEventType == 0)
      {
        // event type 0 stands for a complete key stroke: pressed, typed and released
        dispatchKeyEvent(focusOwner, KeyEvent.KEY_PRESSED, keyCode, keyChar);
        dispatchKeyEvent(focusOwner, KeyEvent.KEY_TYPED, keyCode, keyChar);
        dispatchKeyEvent(focusOwner, KeyEvent.KEY_RELEASED, keyCode, keyChar);
      }
      else
      {
        dispatchKeyEvent(focusOwner, keyEventType, keyCode, keyChar);
      }
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private void dispatchKeyEvent(Component focusOwner, int keyEventType, int keyCode, char keyChar)
  {
    // KeyEvent's constructor rejects a KEY_TYPED event with CHAR_UNDEFINED, so keys without a
    // character produce only press and release.
    if (keyEventType == KeyEvent.KEY_TYPED && keyChar == KeyEvent.CHAR_UNDEFINED)
    {
      return;
    }
    // The event goes straight to the focus manager on the calling thread instead of being posted
    // to the event queue. Typed events carry VK_UNDEFINED as their code, as KeyEvent requires for
    // KEY_TYPED.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
            new KeyEvent(focusOwner,
                    keyEventType,
                    System.currentTimeMillis(),
                    getModifiers(keyEventType, shift, ctrl, alt),
                    keyEventType == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : keyCode,
                    keyChar));
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private KeyInfo getKeyInfo(AbstractButton button)
  {
    if (button == null)
    {
      throw new NullPointerException("button should not be null!");
    }
    // The button is traced back through its grid cell to its Key, taking the current page's half
    // of a DoubleKeyInfo. A button that is not in the map trips the assert when assertions are on,
    // and otherwise fails with NullPointerException on btnPos.
    Point btnPos = buttonToPositionMap.get(button);
    assert btnPos != null : "btnPos should be non-null!";
    Key key = getKey(btnPos.y, btnPos.x);
    if (key instanceof DoubleKeyInfo)
    {
      DoubleKeyInfo doubleKeyInfo = (DoubleKeyInfo) key;
      return doubleKeyInfo.getKeyInfo(getPage());
    }
    else
    {
      return (KeyInfo) key;
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private int getModifiers(int keyEventType, boolean shift, boolean ctrl, boolean alt)
  {
    // Builds extended DOWN_MASK bits. Example: with shift on and AltGr latched (so ctrl and alt
    // are both true), the typed event gets SHIFT|ALT_GRAPH, while its press and release get
    // SHIFT|CTRL|ALT.
    int modifiers = shift ? KeyEvent.SHIFT_DOWN_MASK : 0;
    if (keyEventType == KeyEvent.KEY_TYPED && ctrl && alt)
    {
      // ctrl + alt on a typed event is sent as alt graph
      modifiers |= KeyEvent.ALT_GRAPH_DOWN_MASK;
    }
    else
    {
      modifiers |=
              (ctrl ? KeyEvent.CTRL_DOWN_MASK : 0) |
                      (alt ? KeyEvent.ALT_DOWN_MASK : 0);
    }
    return modifiers;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Modifier toggles arrive here from ToggleButtonMouseAdapter. Any other ActionEvent source is
    // treated as a key button to type.
    if (e.getSource() instanceof JToggleButton)
    {
      JToggleButton btn = (JToggleButton) e.getSource();
      KeyInfo keyInfo = getKeyInfo(btn);
      int keyCode = keyInfo.getKeyCode();
      if (keyCode == KeyEvent.VK_CAPS_LOCK)
      {
        // Caps lock always sends a full press/release pair, and setModifier flips the flag on the
        // press only.
        generateKeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.VK_CAPS_LOCK);
        generateKeyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_CAPS_LOCK);
      }
      else
      {
        // isSelected reflects panel state, so an active modifier is released and an inactive one
        // is pressed. One tap latches the modifier and the next tap releases it.
        int keyEventType = btn.isSelected() ? KeyEvent.KEY_RELEASED : KeyEvent.KEY_PRESSED;
        if (keyCode == KeyEvent.VK_ALT_GRAPH)
        {
          // AltGr is sent as separate ctrl and alt events, so the alt press already carries
          // CTRL_DOWN_MASK from the ctrl press before it.
          generateKeyEvent(keyEventType, KeyEvent.VK_CONTROL);
          generateKeyEvent(keyEventType, KeyEvent.VK_ALT);
        }
        else
        {
          generateKeyEvent(keyEventType, btn);
        }
      }
    }
    else if (targetComponent != null && !targetComponent.hasFocus())
    {
      // Focus is requested first, and the key is sent on a later event-queue turn so that the
      // focus change can take effect before it.
      targetComponent.requestFocus();
      targetComponent.requestFocusInWindow();
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          generateAllThreeKeyEvents((AbstractButton) e.getSource());
          // Latched modifiers are released only after the deferred key has been sent.
          unselectTemporaryToggleButtons();
        }
      });
    }
    else
    {
      generateAllThreeKeyEvents((AbstractButton) e.getSource());
      unselectTemporaryToggleButtons();
    }
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    // Only buttons in buttonToPositionMap follow this state; page buttons, frame panels and labels
    // keep their own.
    for (AbstractButton abstractButton : buttonToPositionMap.keySet())
    {
      abstractButton.setEnabled(enabled);
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private class MyKeyButton extends JButton
  {

    /**
     * Holds either a KeyInfo or a DoubleKeyInfo, resolved to a single KeyInfo on each call.
     */
    private Key key;

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public MyKeyButton(Key key)
    {
      super();
      this.key = key;
      // Look-and-feel fill is off in fast mode because paintComponent fills the background itself.
      setContentAreaFilled(!FAST_BUTTONS);
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    protected void paintComponent(Graphics g)
    {
      if (FAST_BUTTONS)
      {
        Color prevColor = g.getColor();
        g.setColor(BUTTON_COLOR);
        Dimension size = getSize();
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(prevColor);
      }
      super.paintComponent(g);
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public boolean isEnabled()
    {
      KeyInfo keyInfo = getKeyInfo();
      if (keyInfo == null)
      {
        return false;
      }
      // keep keycode with no default key char (alt, ctrl, shift...)
      char keyChar = keyInfo.getKeyChar(capsLock, shift, ctrl, alt);
      // A key is greyed out when the current caps, shift, ctrl and alt combination gives it no
      // character, unless it never had a default character. Because this runs on every call, a
      // repaint after a modifier or page change updates it.
      return super.isEnabled() && (keyChar != '\0' || keyInfo.getDefaultKeyChar() == '\0');
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public String getText()
    {
      KeyInfo keyInfo = getKeyInfo();
      // The label is recomputed on every call from the page and the modifiers, which is why a
      // repaint refreshes every label.
      return keyInfo == null ? "" : keyInfo.getLabel(capsLock, shift, ctrl, alt);
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    private KeyInfo getKeyInfo()
    {
      if (key instanceof DoubleKeyInfo)
      {
        DoubleKeyInfo doubleKeyInfo = (DoubleKeyInfo) key;
        return doubleKeyInfo.getKeyInfo(getPage());
      }
      else
      {
        return (KeyInfo) key;
      }
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private class MyToggleButton extends JToggleButton
  {

    private int keyCode;

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public MyToggleButton(String label, KeyInfo keyInfo)
    {
      super(label);
      // Only the key code is kept, because selection is worked out from it.
      keyCode = keyInfo.getKeyCode();
      setContentAreaFilled(!FAST_BUTTONS);
    }      

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g)
    {
      if (FAST_BUTTONS)
      {
        Color prevColor = g.getColor();
        if (isSelected())
        {
          g.setColor(SELECTED_BUTTON_COLOR);
        }
        else
        {
          g.setColor(BUTTON_COLOR);
        }
        Dimension size = getSize();
        g.fillRect(0, 0, size.width, size.height);
        g.setColor(prevColor);
      }
      super.paintComponent(g);
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    @Override
    public boolean isSelected()
    {
      // Selection comes from panel state rather than the button model, so a repaint after
      // setModifier updates every toggle. AltGr shows as selected only while both ctrl and alt are
      // set.
      switch (keyCode)
      {
        case KeyEvent.VK_CONTROL:
          return ctrl;
        case KeyEvent.VK_SHIFT:
          return shift;
        case KeyEvent.VK_ALT:
          return alt;
        case KeyEvent.VK_ALT_GRAPH:
          return ctrl && alt;
        case KeyEvent.VK_CAPS_LOCK:
          return capsLock;
        default:
          return false;
      }
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private class RepeatKeyPressTimerTask extends TimerTask
  {

    private AbstractButton button;

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public RepeatKeyPressTimerTask(AbstractButton button)
    {
      super();
      this.button = button;
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    @Override
    public void run()
    {
      // run is called on the timer thread, so the pressed check and key generation are moved onto
      // the event dispatch thread.
      EventQueue.invokeLater(new Runnable()
      {
        public void run()
        {
          // The key repeats only while the button is showing and its model still reports pressed.
          // The first failed check cancels this task, so repeating stops soon after release.
          if (button.isVisible() && button.isShowing() && button.getModel().isPressed())
          {
            generateAllThreeKeyEvents(button);
          }
          else
          {
            cancel();
          }
        }
      });
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private class KeyButtonMouseAdapter extends MouseAdapter
  {
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public void mousePressed(MouseEvent e)
    {
      KeyInfo keyInfo = getKeyInfo((AbstractButton) e.getSource());
      // enter is sent on release, all other keys on press
      if (keyInfo != null && keyInfo.getKeyCode() != KeyEvent.VK_ENTER)
      {
        handleKey(e, keyInfo);
      }
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public void mouseReleased(MouseEvent e)
    {
      KeyInfo keyInfo = getKeyInfo((AbstractButton) e.getSource());
      if (keyInfo != null && keyInfo.getKeyCode() == KeyEvent.VK_ENTER)
      {
        handleKey(e, keyInfo);
      }
      // Latched shift, ctrl and alt are released on every key release, including Enter, which was
      // sent just above in this same handler.
      unselectTemporaryToggleButtons();
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    private void handleKey(final MouseEvent e, KeyInfo keyInfo)
    {
      // This is the panel's isEnabled, since MouseAdapter has none.
      if (isEnabled())
      {
        // When the target lacks focus, the key waits for the next event-queue turn after focus is
        // requested.
        if (targetComponent != null && !targetComponent.hasFocus())
        {
          targetComponent.requestFocusInWindow();
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              generateAllThreeKeyEvents((AbstractButton) e.getSource());
            }
          });
        }
        else
        {
          generateAllThreeKeyEvents((AbstractButton) e.getSource());
        }
        if (isRepeatable(keyInfo))
        {
          if (timer == null)
          {
            timer = new Timer("KeyTypedTimer", true);
          }
          // The first repeat comes after 500 ms, then every 50 ms while the key is held. Each
          // press schedules its own task, and that task ends itself once the button is no longer
          // pressed.
          timer.schedule(new RepeatKeyPressTimerTask((AbstractButton) e.getSource()), 500, 50);
        }
      }
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  private class ToggleButtonMouseAdapter extends MouseAdapter
  {
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    public void mousePressed(MouseEvent e)
    {
      // Toggles act on mouse press by going straight into actionPerformed with the toggle as
      // source; actionPerformed does not read the id 0 or the null command.
      actionPerformed(new ActionEvent(e.getSource(), 0, null));
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

}
