/*
 * A button that asks for a privilege before firing its action. It logs each fired action, shows a
 * busy cursor while listeners run, paints a lock icon when the current user lacks the privilege,
 * and grays its text when disabled. Text is converted for multi-line display, and the font can be
 * scaled by a factor relative to the last font set. The icon can be hidden per button or by the
 * user's "ShowButtonIcons" setting, and a global event triggers relayout when that setting
 * changes. All constructors end in either the Privilege constructor or the Action constructor, and
 * both register the global event listener.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.font.TextAttribute;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.GlobalEventListener;
import si.quasara.blagajna.common.GlobalEvents;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.BusyCursorUtils;
import si.quasara.common.gui.DoClickAction;
import si.quasara.common.gui.LockIcon;
import si.quasara.common.gui.MultiLineButtonUI;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ReflectionUtils;

public class MgButton extends JButton {

  private Privilege privilege;
  private String privilegeConstant;
  private boolean lineWrap;
  private boolean wrapStyleWord = true;
  /**
   * Boolean so that null also counts as visible in isIconVisible.
   */
  private Boolean iconVisible = true;
  /**
   * Last icon passed to setIcon; setIconVisible(true) restores it after hiding.
   */
  private Icon myIcon;
  private float fontSizeFactor;
  /**
   * Last font before scaling, so a new factor rescales from it instead of compounding on an
   * already scaled font.
   */
  private Font unresizedFont;
  private GlobalEventListener globalEventListener = new MyGlobalEventListener();

  /**
   * Constructor
   */
  public MgButton() {
    this((Privilege) null);
  }

  /**
   * Constructor
   */
  public MgButton(Action action) {
    super(action);
    // The action's accelerator, if any, is bound window-wide; this constructor does not install
    // ImmediateActionButtonModel or the Enter keystroke.
    KeyStroke acceleratorKeyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
    if (acceleratorKeyStroke != null)
      setAccelerator(acceleratorKeyStroke);
    GlobalEvents.addListener(globalEventListener);
  }
  
  /**
   * Constructor
   */
  public MgButton(String text) {
    this(text, null);
  }
  
  /**
   * Constructor
   */
  public MgButton(String text, String actionCommand) {
    // Goes through the i18n constructor with no i18n or privilege; the plain text is set
    // afterwards so it passes through the multi-line conversion.
    this(null, null, actionCommand);
    setText(text);
  }
  
  /**
   * Constructor
   */
  public MgButton(WidgetI18n i18n) {
    this(i18n, (Privilege) null);
  }
  
  /**
   * Constructor
   */
  public MgButton(WidgetI18n i18n, Privilege privilege) {
    this(i18n, privilege, null);
  }

  /**
   * Constructor
   */
  public MgButton(WidgetI18n i18n, String actionCommand) {
    this(i18n, null, actionCommand);
  }
  
  /**
   * Constructor
   */
  public MgButton(WidgetI18n i18n, Privilege privilege, String actionCommand) {
    this(privilege);
    if (i18n != null) {
      MgWidgetUtils.setWidgetI18n(this, i18n);
      MgWidgetUtils.i18nComponent(this, true);
    }
    if (actionCommand != null)
      setActionCommand(actionCommand);
  }
  
  public MgButton(Privilege privilege) {
    // The model is replaced first, so the Enter keystroke and privilege setup work against the
    // final model.
    setModel(new ImmediateActionButtonModel());
    setPrivilege(privilege);
    MgWidgetUtils.addEnterKeystroke(this);
    GlobalEvents.addListener(globalEventListener);
  }
  
  @Override
  public void setFont(Font font) {
    unresizedFont = font;
    // The stored unresized font is scaled by the current factor before it reaches the superclass.
    font = MgWidgetUtils.resizeFont(font, fontSizeFactor);
    super.setFont(font);
  }
  
  public float getFontSizeFactor() {
    return fontSizeFactor;
  }
  
  public void setFontSizeFactor(float fontSizeFactor) {
    this.fontSizeFactor = fontSizeFactor;
    // Reapplies the stored unscaled font so the new factor takes effect immediately.
    setFont(unresizedFont);
  }
  
  @Override
  public void setAction(Action action) {
    super.setAction(action);
    MgWidgetUtils.decorateWidget(this, action);
  }

  /**
   * The foreground is written directly into the "foreground" field by reflection instead of
   * through setForeground, which would fire a property change and schedule a repaint. It is set to
   * gray 0x999999 only for this paint and restored right after.
   */
  protected void paintComponent(Graphics g) {
    Color foreground = getForeground();
    
    // Menjaj barvo pisave, ko je gumb onemogocen   
    if (!isEnabled())
      ReflectionUtils.setFieldValue(this, "foreground", new Color(0x999999));

    super.paintComponent(g);
    
    // Vrni barvo pisave
    if (!isEnabled())
      ReflectionUtils.setFieldValue(this, "foreground", foreground);

    // The lock icon sits at the bottom-right with a 5 pixel margin; for a 100×40 button and a
    // 16×16 icon it is drawn at (79, 19).
    if (!User.currentUser().hasPrivilege(privilege)) {
      Icon icon = LockIcon.TRANSPARENT;
      // Prikazi ikono 
      icon.paintIcon(this, g, getWidth() - icon.getIconWidth() - 5, getHeight() - icon.getIconHeight() - 5);
    }
  }

  public boolean isLineWrap() {
    return lineWrap;
  }

  public void setLineWrap(boolean lineWrap) {
    this.lineWrap = lineWrap;
  }

  public boolean isWrapStyleWord() {
    return wrapStyleWord;
  }

  public void setWrapStyleWord(boolean wrapStyleWord) {
    this.wrapStyleWord = wrapStyleWord;
  } 
  
  @Override
  public void setEnabled(boolean b) {
    // Skips the superclass call when the state is unchanged, so no redundant property change or
    // repaint occurs.
    if (b == isEnabled())
      return;
    
    super.setEnabled(b);
  }
  
  public Privilege getPrivilege() {
    return privilege;
  }

  public void setPrivilege(Privilege privilege) {
    this.privilege = privilege;
    repaint();
  }
  
  public String getPrivilegeConstant() {
    // While the application runs the name comes from the current privilege; otherwise the string
    // stored by the setter is returned.
    return Application.isRunning() ? (privilege == null ? null : privilege.getConstantName()) : privilegeConstant;
  }
  
  public void setPrivilegeConstant(String privilegeConstant) {
    // While running, the name is resolved as a public static field of Privilege; an empty string
    // leaves the privilege as it was, and an unknown name or any reflection failure becomes an
    // IllegalArgumentException. When not running, only the string is kept.
    if (Application.isRunning()) {
      if (privilegeConstant.length() != 0) {
        try {
          Field field = Privilege.class.getField(privilegeConstant);
          setPrivilege((Privilege) field.get(null));
          
        } catch (Exception ex) {
          throw new IllegalArgumentException("Unknown privilege constant " +
              privilegeConstant);
        } 
      }
      
    } else {
      this.privilegeConstant = privilegeConstant;
    }
  }

  @Override
  public Dimension getPreferredSize() {
    return MgWidgetUtils.max(getMinimumSize(), super.getPreferredSize());
  }

  /**
   * Ne naredi nicesar.
   * @deprecated
   */
  @Override
  @Deprecated
  public void setLabel(String label) {
  }
  
  public String getZz_i18n() {
    WidgetI18n widgetI18n = getWidgetI18n();
    return widgetI18n == null ? null : widgetI18n.toZZI18n();
  }
  
  public void setZz_i18n(String zz_i18n) {
    setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
  }

  public void setWidgetI18n(WidgetI18n widgetI18n) {
    // The i18n object is stored under the "i18n" client property and applied at once; addNotify
    // applies it again when the button is added to a hierarchy.
    putClientProperty("i18n", widgetI18n);
    MgWidgetUtils.i18nComponent(this);
  }
  
  public WidgetI18n getWidgetI18n() {
    return MgWidgetUtils.getWidgetI18n(this);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    MgWidgetUtils.i18nComponent(this);
  }

  /**
   * If obtainPrivilege refuses, nothing is logged and no listeners run. The busy cursor is cleared
   * in finally, so it is reset even when a listener throws.
   */
  @Override
  protected void fireActionPerformed(ActionEvent event) {
    // Prevei ali je na uporabniku vkljucena pravica
    if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
      // Dodaj vnos akcije v dnevnik
      ActionCommandLog.add(this, event, getActionCommand());
      // Gumb zasede
      BusyCursorUtils.setBusy(this, true);
      try {
        super.fireActionPerformed(event);
      
      } finally {
        BusyCursorUtils.setBusy(this, false);
      }
    }
  }
  
  @Override
  protected void processFocusEvent(FocusEvent e) {
    // Disarming on focus loss means a later mouse release does not fire the action.
    if (e.getID() == FocusEvent.FOCUS_LOST)
      getModel().setArmed(false);
    super.processFocusEvent(e);
  }
  
  public static void main(String[] args) {
    // Manual demo: five buttons fill a BorderLayout and one sits in a 300×300 flow panel, using
    // the multi-line button UI.
    MultiLineButtonUI.registerAsDefault();
    
    // Create and show frame
    JFrame frame = new JFrame("MgButton test");
    
    JPanel borderPanel = new JPanel(new BorderLayout());
    borderPanel.add(createButton(), BorderLayout.CENTER);
    borderPanel.add(createButton(), BorderLayout.NORTH);
    borderPanel.add(createButton(), BorderLayout.EAST);
    borderPanel.add(createButton(), BorderLayout.SOUTH);
    borderPanel.add(createButton(), BorderLayout.WEST);

    JPanel rightPanel = new JPanel(new FlowLayout());
    rightPanel.setPreferredSize(new Dimension(300, 300));
    rightPanel.add(createButton());
    
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(borderPanel, BorderLayout.CENTER);
    mainPanel.add(rightPanel, BorderLayout.EAST);
    
    frame.setContentPane(mainPanel);
    
    frame.pack();
    frame.setVisible(true);
  }
  
  private static MgButton createButton() {
    MgButton button = new MgButton();
    button.setMargin(new Insets(20, 20, 20, 20));
    // The newlines exercise the multi-line conversion in setText; the tooltip shows the resulting
    // preferred size.
    button.setText("Testni\ngumb\nzelodolgavrstica\nzelozelozelodolgavrstica");
    button.setToolTipText("Preferred size: " + button.getPreferredSize());
    
    @SuppressWarnings("unchecked")
        Map<TextAttribute, Object> attribs = (Map<TextAttribute, Object>) button.getFont().getAttributes();
    // Adds strikethrough to a copy of the font attributes and applies it through setFont, so the
    // font size factor also applies.
    attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
    button.setFont(new Font(attribs));
    
    return button;
  }
  
  /**
   * Nastavi bliznico (nastavi aktivacijo vmesnega pomnilnika in tabele akcij)
   * @param keyStroke
   */
  public void setAccelerator(KeyStroke keyStroke) {
    addAccelerator(keyStroke);
  }
  
  public void addAccelerator(KeyStroke keyStroke) {
    // Every accelerator maps to the same "click" action key, so several keystrokes can all trigger
    // DoClickAction while the window has focus.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "click");
    getActionMap().put("click", new DoClickAction(this));
  }
  
  /**
   * Sprozi akcijo gumba preko modela, brez vidnega pritiska gumba.
   */
  public void doInvisibleClick() {
    // Arm, press, release and disarm on the model. The release while armed is what fires the
    // action in the standard button model, and the steps run synchronously, so no pressed state is
    // painted.
    model.setArmed(true);
    model.setPressed(true);
    model.setPressed(false);
    model.setArmed(false);
  }
  
  /**
   * Nastavi vidnost ikone - kadar ikona ni vidna in je gumb brez teksta, bo gumb prazen
   */
  public void setIconVisible(boolean visible) {
    iconVisible = visible;
    // Calls the superclass directly so myIcon keeps the icon for a later re-show.
    super.setIcon(iconVisible ? myIcon : null);
  }
  
  public boolean isIconVisible() {
    // Shown when the user setting allows icons or the text is null or blank, and the per-button
    // flag is not false. Example: with icons disabled, text "OK" hides the icon, while a blank
    // text shows it.
    return (areIconsEnabled() || (getText() == null || getText().trim().isEmpty())) && (iconVisible == null || iconVisible);
  }
  
  /**
   * Ali so ikone na gumbih vklopljene v nastavitvah uporabnika
   */
  private boolean areIconsEnabled() {
    // The setting defaults to true when the property is missing.
    return User.currentUser().getInternalProperties().getBooleanProperty("ShowButtonIcons", true);
  }

  @Override
  public void setIcon(Icon icon) {
    myIcon = icon;
    super.setIcon(icon);
  }
  
  @Override
  public Icon getIcon() {
    // Hiding happens when the icon is read, so a changed setting takes effect on the next layout
    // and paint without resetting any icon.
    return isIconVisible() ? super.getIcon() : null;
  }
  
  @Override
  public void setText(String text) {
    text = MgWidgetUtils.convertMultiLineTextToHtml(this, text);
    super.setText(text);
  }

  private class MyGlobalEventListener implements GlobalEventListener {

    @Override
    public void eventFired(String eventName) {
      // Preferred size and painting depend on isIconVisible, so the button relays itself out and
      // repaints when the visibility setting changes.
      if ("ButtonIconVisibilityChanged".equals(eventName)) {
        revalidate();
        repaint();
      }
    }
  }
}
