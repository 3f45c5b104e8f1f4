/*
 * Static Swing helpers shared by the application's forms. They apply translated text, mnemonics,
 * tooltips and icons from a WidgetI18n kept as a client property, rewrite the global UIManager
 * font defaults, and walk component trees to enable, reset, search, highlight or tag children.
 * They also attach keyboard, mouse and focus behavior to widgets. Much per-component state lives
 * in client properties (i18n, DefaultForegroundColor, the
 * Highlighted/OriginalBackground/OriginalOpacity trio, hibernate.session, labels under
 * JLabel.class), so each setter and its reader here must agree on those keys. flash and
 * flashAndClick block the calling thread and expect to run outside the event dispatch thread.
 */
package si.quasara.common.gui.mgwidget;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.AWTException;
import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.MyNimbusLookAndFeel;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.data.Language;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.widget.ComponentUtils;
import si.quasara.common.gui.widget.ComponentVisitor;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.gui.widget.ObjectReturningComponentVisitor;
import si.quasara.common.i18n.TextAndMnemonic;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Holds only static members and private helper classes. Shared listener instances below are reused
 * across every component they are attached to.
 */
public class MgWidgetUtils {

    public static final Logger LOG = Logger.getLogger(MgWidgetUtils.class);

    /**
     * Number of on/off cycles requested by flash(JComponent). FlashTimerTask makes twice that many
     * border swaps, so 4 gives 8 swaps 70 ms apart.
     */
    private static final int DEFAULT_FLASH_COUNT = 4;
    /**
     * Evaluated once, when the class loads, from the look and feel installed at that moment. A
     * later UIManager.setLookAndFeel does not change it, so isNimbus and
     * convertMultiLineTextToHtml keep reporting the earlier look and feel.
     */
    public static final boolean NIMBUS = "Nimbus".equals(UIManager.getLookAndFeel().getName());

    /**
     * Public and mutable. It is assigned only in the static initializer below, from the
     * full-screen size measured when the class loads.
     */
    public static int ROWS_ON_SCREEN;

    static {
        try {
            // A full-screen height of exactly 1024 pixels gives 60 rows; any other height, e.g.
            // 768 or 1080, gives 50.
            ROWS_ON_SCREEN = FullScreenFrame.getFullScreenSize().height == 1024 ? 60 : 50;
        } catch (HeadlessException e) {
            // Without a display the screen size cannot be queried, so the 50-row default is used.
            ROWS_ON_SCREEN = 50;
        }
    }

    /**
     * UIManager default keys rewritten by setFont and setFontSize. Both methods skip a key whose
     * current UIManager font is null, so such a key stays unset.
     */
    private static final String[] FONT_KEYS  = {
        "Button.font", "ToggleButton.font", "RadioButton.font", "ComboBox.font",
        "Label.font", "MenuBar.font", "MenuItem.font", "RadioButtonMenuItem.font",
        "CheckBoxMenuItem.font", "Menu.font", "TabbedPane.font", "TitledBorder.font",
        "TextField.font", "FormattedTextField.font", "TextArea.font", "CheckBox.font", "ColorChooser.font",
        "List.font", "PopupMenu.font", "OptionPane.font", "Panel.font", "ProgressBar.font",
        "ScrollPane.font", "Viewport.font", "Table.font", "TableHeader.font", "ToolBar.font",
        "ToolTip.font", "Tree.font", "PasswordField.font", "TextPane.font", "EditorPane.font", "defaultFont"};

    private static final String VIEW_CLIENT_PROPERTY_KEY = "__view";
    /**
     * addEnterKeystroke reads the Space bindings through these keystrokes and copies them to the
     * Enter keystrokes, so Enter drives the same button actions.
     */
    private static final KeyStroke PRESSED_SPACE_KEYSTROKE = KeyStroke.getKeyStroke("pressed SPACE");
    private static final KeyStroke RELEASED_SPACE_KEYSTROKE = KeyStroke.getKeyStroke("released SPACE");
    private static final KeyStroke PRESSED_ENTER_KEYSTROKE = KeyStroke.getKeyStroke("pressed ENTER");
    private static final KeyStroke RELEASED_ENTER_KEYSTROKE = KeyStroke.getKeyStroke("released ENTER");

    /**
     * If true, focusing the first component of each form when it gets displayed will be disabled
     */
    public static boolean focusFirstComponentDisabled;

    /**
     * Re-resolves every descendant's WidgetI18n against another bundle, using the base key already
     * stored on it. Only components that were internationalized before are touched; components
     * without a stored WidgetI18n are skipped.
     */
    public static void reI18nComponentTree(Component component, final I18nBundle bundle) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                if (component instanceof JComponent) {
                    JComponent jComponent = (JComponent) component;

                    WidgetI18n widgetI18n = getWidgetI18n(jComponent);
                    if (widgetI18n != null) {
                        widgetI18n = bundle.widgetI18n(widgetI18n.getBaseKey());
                        setWidgetI18n(jComponent, widgetI18n);
                        // Called without force, so while Application reports it is not running the
                        // new WidgetI18n is stored but not yet applied to the widget.
                        i18nComponent(jComponent);
                    }
                }
            }
        });
    }

    public static void i18nComponent(JComponent component) {
        i18nComponent(component, false);
    }

    /**
     * Applies text, mnemonic, tooltip, icons and any additional properties from the stored
     * WidgetI18n through reflective setters, so any JComponent with matching setter methods can be
     * driven. Unless force is true, nothing happens while Application is not running. A component
     * with no stored WidgetI18n is left alone.
     */
    public static void i18nComponent(JComponent component, boolean force) {
        if (!force && !Application.isRunning()) {
            return;
        }

        WidgetI18n i18n = getWidgetI18n(component);
        if (i18n == null) {
            return;
        }

        TextAndMnemonic textAndMnemonic = i18n.getTextAndMnemonic();
        // Blank or whitespace-only text reaches the setter as null, through setWidgetProperty.
        setWidgetProperty(component, "text", textAndMnemonic.getText());

        // An index of -1 means the text has no mnemonic; then neither the mnemonic key nor the
        // underlined position is set.
        if (textAndMnemonic.getMnemonicIndex() != -1) {
            try {
                Method setMnemonic;
                try {
                    // Buttons and menu items offer setMnemonic(int); labels offer
                    // setDisplayedMnemonic(int), which is tried when the first lookup fails. If
                    // neither exists, the NoSuchMethodException is swallowed and the tooltip and
                    // icons are still applied.
                    setMnemonic = component.getClass().getMethod("setMnemonic", int.class);
                } catch (NoSuchMethodException e) {
                    setMnemonic = component.getClass().getMethod("setDisplayedMnemonic", int.class);
                }
                setMnemonic.invoke(component, textAndMnemonic.getMnemonicChar());

                // Setting the index underlines the exact occurrence in the text. This matters when
                // the mnemonic letter appears more than once, e.g. the second 'a' in "Save as".
                Method setDisplayedMnemonicIndexMethod = component.getClass().getMethod("setDisplayedMnemonicIndex", int.class);
                setDisplayedMnemonicIndexMethod.invoke(component, textAndMnemonic.getMnemonicIndex());
            } catch (NoSuchMethodException e) {
                // swallow
            } catch (IllegalAccessException ex) {
                // The setters are looked up with getMethod, which returns only public methods, so
                // this access failure is turned into an unchecked error rather than ignored.
                throw new RuntimeException("Cannot set mnemonic on " + component, ex);
            } catch (InvocationTargetException ex) {
                // An exception thrown inside the setter itself is rethrown in unwrapped form
                // through ExceptionUtils.
                throw ExceptionUtils.unwrapInvocationTargetException(ex);
            }
        }

        setWidgetProperty(component, "toolTipText", i18n.getTooltipText());

        // A NoIcon client property of Boolean.TRUE suppresses both icons. Text, mnemonic and
        // tooltip are still applied.
        if (!Boolean.TRUE.equals(component.getClientProperty("NoIcon"))) {
            String iconPath = i18n.getIcon();
            if (iconPath != null) {
                // Class.getResource resolves a relative name against this class's package, so a
                // leading slash is added to search from the classpath root. For example,
                // icons16/save.png becomes /icons16/save.png.
                if (!iconPath.startsWith("/")) {
                    iconPath = "/" + iconPath;
                }

                URL smallIconUrl = MgWidgetUtils.class.getResource(iconPath);
                if (smallIconUrl != null) {
                    ImageIcon icon = new ImageIcon(smallIconUrl);
                    // The small icon is set only on buttons and labels; other component types skip
                    // it but may still get the large icon below.
                    if (component instanceof AbstractButton) {
                        ((AbstractButton) component).setIcon(icon);
                    } else if (component instanceof JLabel) {
                        ((JLabel) component).setIcon(icon);
                    }
                }

                // The large variant is found by replacing the /icons16/ folder with /icons32/. A
                // path without that segment is looked up unchanged, so the small file itself is
                // then stored as LargeIcon.
                URL largeIconUrl = MgWidgetUtils.class.getResource(iconPath.replace("/icons16/", "/icons32/"));
                if (largeIconUrl != null) {
                    ImageIcon icon = new ImageIcon(largeIconUrl);
                    // Stored only as a client property; whatever code reads LargeIcon decides how
                    // to display it.
                    component.putClientProperty("LargeIcon", icon);
                }
            }
        }

        // Additional properties go through the same reflective setters and are applied last, so an
        // entry such as text or toolTipText overrides the value set above.
        for (Map.Entry<String, String> entry : i18n.getAdditionalProperties().entrySet()) {
            setWidgetProperty(component, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Blank values are normalized to null, so an empty translation clears the property instead of
     * setting whitespace.
     */
    private static void setWidgetProperty(JComponent widget, String widgetProperty, String value) {
        setFieldValue(widget, widgetProperty, (value == null || value.trim().length() == 0) ? null : value);
    }

    /**
     * Builds the setter name by prefixing "set" to StringUtils.toTitleCase of the property name.
     * It first tries a public String overload, then a char overload, which receives the first
     * character of the value. If neither overload exists, the property is ignored without error.
     */
    private static void setFieldValue(Object object, String propertyName, String propertyValue) {
        Method method;
        String methodName = "set" + StringUtils.toTitleCase(propertyName);
        try {
            try {
                method = object.getClass().getMethod(methodName, String.class);
                if (Modifier.isPublic(method.getModifiers())) {
                    method.invoke(object, propertyValue);
                }
            } catch (NoSuchMethodException ex) {
                try {
                    method = object.getClass().getMethod(methodName, char.class);
                    if (Modifier.isPublic(method.getModifiers())) {
                        method.invoke(object, propertyValue.charAt(0));
                    }
                } catch (NoSuchMethodException e) {
                    // swallow
                }
            }
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("this should not happen, since we're checking for accessibility of the method!", ex);
        } catch (InvocationTargetException ex) {
            throw ExceptionUtils.unwrapInvocationTargetException(ex);
        }
    }

    /**
     * Opens a modal color chooser over the first visible frame, starting at white.
     * JColorChooser.showDialog returns null when the user cancels.
     */
    public static Color showColorDialog(String title) {
        return JColorChooser.showDialog(findVisibleFrame(), title, Color.WHITE);
    }

    /**
     * Returns the first visible frame in Frame.getFrames order, or null when none is visible.
     * createScreenShot and showColorDialog rely on this lookup.
     */
    public static Frame findVisibleFrame() {
        Frame[] frames = JFrame.getFrames();
        for (Frame frame : frames) {
            if (frame.isVisible()) {
                return frame;
            }
        }

        return null;
    }
    /**
     * Reads the focus manager's active window. This is null when none of the application's windows
     * is active, e.g. while another program has focus.
     */
    public static Window findActiveWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * Prefers the active window. When the application is not active, it descends from the main
     * window through visible owned windows instead.
     */
    public static Window findTopMostWindow() {
        Window window = findActiveWindow();
        if (window == null) {
            return findTopMostWindow(Application.getMainWindow());
        } else {
            return window;
        }
    }

    /**
     * At each level, follows the first visible owned window and returns the deepest window
     * reached. For example, main window, then a visible dialog, then that dialog's visible child
     * returns the child; a null start returns null.
     */
    public static Window findTopMostWindow(final Window window) {
        if (window == null) {
            return null;
        }

        Window[] ownedWindows = window.getOwnedWindows();
        for (Window ownedWindow : ownedWindows) {
            if (ownedWindow.isVisible()) {
                return findTopMostWindow(ownedWindow);
            }
        }

        return window;
    }

    /**
     * True only when a main window exists and it is not in manager menu mode.
     */
    public static boolean isPosMode() {
        return Application.getMainWindow() != null && !Application.getMainWindow().isManagerMenuMode();
    }

    /**
     * The repaint is queued on the event dispatch thread, so callers on any thread can use this
     * method.
     */
    public static void repaint(final Component component) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    component.repaint();
                }
            });
    }

    /**
     * Loads a TrueType font through this class's class loader, so resourceName is given without a
     * leading slash. The finally block closes the stream whether or not font creation succeeds.
     */
    public static Font loadFont(String resourceName) throws IOException, FontFormatException {
        InputStream in = MgWidgetUtils.class.getClassLoader().getResourceAsStream(resourceName);
        try {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces each FONT_KEYS default with the given font at the style of the old default;
     * deriveFont(int) keeps the given font's size. A null font changes no default. Components that
     * already exist pick up the change only through updateComponentTreeUI, which runs only when
     * component is non-null.
     */
    public static void setFont(Component component, Font font) {
        for (String key : FONT_KEYS) {
            Font origFont = UIManager.getFont(key);

            if (font != null && origFont != null) {
                UIManager.put(key, font.deriveFont(origFont.getStyle()));
            }
        }

        if (component != null) {
            SwingUtilities.updateComponentTreeUI(component);
        }
    }

    public static void setFontSize(Component component, float fontSize) {
        // Scroll bars scale with the text: 1.6 times the font size, truncated. For example, 12f
        // gives 19 pixels (from 19.2) for both the width and the minimum thumb size.
        int rowHeight = (int) (1.6 * fontSize);
        UIManager.put("ScrollBar.width", rowHeight);
        UIManager.put("ScrollBar.minimumThumbSize", new Dimension(rowHeight, rowHeight));
        // The custom Nimbus subclass keeps its own default font size, so it is also given the new
        // size here, before the per-key fonts are rewritten.
        if (isMyNimbusLookAndFeel(UIManager.getLookAndFeel())) {
            MyNimbusLookAndFeel lookAndFeel = (MyNimbusLookAndFeel) UIManager.getLookAndFeel();
            lookAndFeel.setDefaultFontSize(fontSize);
        }

        for (String key : FONT_KEYS) {
            Font font = UIManager.getFont(key);

            if (font != null) {
                // The FontUIResource wrapper marks the font as a look-and-feel default.
                // updateComponentTreeUI replaces such fonts on existing components but keeps fonts
                // that were set explicitly.
                UIManager.put(key, new FontUIResource(font.deriveFont(fontSize)));
            }
        }

        if (component != null) {
            SwingUtilities.updateComponentTreeUI(component);
        }
    }

    /**
     * Matches by simple class name, not instanceof. setFontSize then casts to the imported
     * MyNimbusLookAndFeel type.
     */
    private static boolean isMyNimbusLookAndFeel(LookAndFeel lookAndFeel) {
        return lookAndFeel.getClass().getSimpleName().equals("MyNimbusLookAndFeel");
    }

    /**
     * Whenever the opaque property changes to false, the listener sets it back to true. Later
     * setOpaque(false) calls are therefore undone as soon as they fire the property change.
     */
    public static void forceOpaque(final JComponent component) {
        component.addPropertyChangeListener("opaque", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                JComponent component = (JComponent) evt.getSource();
                if (!component.isOpaque()) {
                    component.setOpaque(true);
                }
            }
        });
    }

    public static void i18nTitledBorders(JComponent component) {
        TitledBorder titledBorder = findTitledBorder(component);
        if (titledBorder != null) {
            String title = titledBorder.getTitle();
            if (title != null) {
                final int dollarDollarIndex;
                // Titles written as default$$key are translated. For example,
                // "Address$$customer.address" becomes I18n.i18n("customer.address", "Address"),
                // with the default part as fallback. A title ending in "$$" becomes just the
                // default text, and titles without "$$" are left as they are.
                if ((dollarDollarIndex = title.indexOf("$$")) != -1) {
                    String defaultTitle = title.substring(0, dollarDollarIndex);
                    String baseKey = title.substring(dollarDollarIndex + 2);

                    String newTitle = defaultTitle;
                    if (baseKey != null && baseKey.length() > 0) {
                        newTitle = I18n.i18n(baseKey, defaultTitle);
                    }

                    titledBorder.setTitle(newTitle);
                }
            }
        }

        // Recurses into every JComponent child, so nested panels' titled borders are translated as
        // well.
        for (Component childComponent : component.getComponents()) {
            if (childComponent instanceof JComponent) {
                i18nTitledBorders((JComponent) childComponent);
            }
        }
    }

    /**
     * Saves the current foreground so updatePrivilegedComponent can restore it after showing the
     * unprivileged color.
     */
    public static void storeDefaultForegroundColor(JComponent component) {
        component.putClientProperty("DefaultForegroundColor", component.getForeground());
    }

    /**
     * Records whether the current user holds the privilege under HasPrivilege and recolors the
     * foreground to match. The original color is captured only on the first call, so repeated
     * calls can switch between the two colors without losing it.
     */
    public static void updatePrivilegedComponent(JComponent component, Privilege privilege) {
        boolean hasPrivilege = User.currentUser().hasPrivilege(privilege);
        component.putClientProperty("HasPrivilege", hasPrivilege);

        if (component.getClientProperty("DefaultForegroundColor") == null) {
            storeDefaultForegroundColor(component);
        }

        component.setForeground(hasPrivilege ? (Color) component.getClientProperty("DefaultForegroundColor")
                                                : AdvantikConstants.UNPRIVILEGED_COLOR);
    }

    /**
     * Copies Space's focused bindings to Enter, so Enter presses and releases the button just as
     * Space does. If Space has no binding, null is put, and InputMap.put then removes Enter's
     * binding.
     */
    public static void addEnterKeystroke(AbstractButton button) {
        InputMap whenFocusedInputMap = button.getInputMap(JComponent.WHEN_FOCUSED);

        Object pressedActionKey = whenFocusedInputMap.get(PRESSED_SPACE_KEYSTROKE);
        whenFocusedInputMap.put(PRESSED_ENTER_KEYSTROKE, pressedActionKey);

        Object releasedActionKey = whenFocusedInputMap.get(RELEASED_SPACE_KEYSTROKE);
        whenFocusedInputMap.put(RELEASED_ENTER_KEYSTROKE, releasedActionKey);
    }

    /**
     * The shared adapter listens to both focus and mouse events. Recording the mouse press time
     * lets it skip select-all when focus comes from a click.
     */
    public static void decorateWithSelectAllOnFocusGained(JTextComponent textComponent) {
        textComponent.addFocusListener(SelectAllOnFocusGainedAdapter.INSTANCE);
        textComponent.addMouseListener(SelectAllOnFocusGainedAdapter.INSTANCE);
    }

    /**
     * Both listener registrations must be removed, because the adapter was added as a focus
     * listener and as a mouse listener.
     */
    public static void removeSelectAllOnFocusGained(JTextComponent textComponent) {
        textComponent.removeFocusListener(SelectAllOnFocusGainedAdapter.INSTANCE);
        textComponent.removeMouseListener(SelectAllOnFocusGainedAdapter.INSTANCE);
    }

    /**
     * Registered with WHEN_FOCUSED, so the keystroke clicks the button only while component itself
     * has focus.
     */
    public static void decorateWithPerformButtonClickOnKeyStroke(JComponent component, AbstractButton button, final KeyStroke keyStroke) {
        component.registerKeyboardAction(new ButtonClickKeyboardAction(button), keyStroke, JComponent.WHEN_FOCUSED);
    }

    public static void focusFirstComponent(final Component component) {
        // The flag is read when this method is called, not when the queued task later runs.
        if (focusFirstComponentDisabled) {
            return;
        }

        // Deferred with invokeLater, so the focus request runs after events already queued, such
        // as those that make the form visible.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (component instanceof Container) {
                    final Container container = (Container) component;
                    // A container that is itself a focus cycle root supplies its own traversal
                    // policy. Otherwise the policy of the nearest focus cycle root ancestor is
                    // used.
                    Container focusCycleRootAncestor = container.isFocusCycleRoot() ? container : container.getFocusCycleRootAncestor();
                    if (focusCycleRootAncestor != null) {
                        FocusTraversalPolicy focusTraversalPolicy = focusCycleRootAncestor.getFocusTraversalPolicy();
                        if (focusTraversalPolicy != null) {
                            // The policy is asked for the container's default component. Focus is
                            // requested only when that component is a JComponent, so a null answer
                            // or a plain AWT component gets no focus.
                            final Component firstFocusComponent = focusTraversalPolicy.getDefaultComponent(container);
                            if (firstFocusComponent instanceof JComponent) {
                                final JComponent jComponent = (JComponent) firstFocusComponent;
                                jComponent.requestFocusInWindow();
                            }
                        }
                    }
                } else {
                    component.requestFocusInWindow();
                }
            }
        });
    }

    public static TitledBorder findTitledBorder(JComponent panel) {
        return findTitledBorder(panel.getBorder());
    }

    /**
     * Searches compound borders depth-first, inner side before outer, and returns the first
     * TitledBorder found. Any other border type yields null.
     */
    public static TitledBorder findTitledBorder(Border border) {
        if (border == null) {
            return null;
        } else if (border instanceof TitledBorder) {
            return (TitledBorder) border;
        } else if (border instanceof CompoundBorder) {
            CompoundBorder compoundBorder = (CompoundBorder) border;
            TitledBorder titledBorder = findTitledBorder(compoundBorder.getInsideBorder());
            return titledBorder == null ? findTitledBorder(compoundBorder.getOutsideBorder()) : titledBorder;
        } else {
            return null;
        }
    }

    /**
     * Sets the enabled state on every component visited by ComponentUtils.traverseDescendants.
     * setEnabledDeep does exactly the same.
     */
    public static void setChildrenEnabled(Component component, final boolean enabled) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                component.setEnabled(enabled);
            }
        });
    }

    /**
     * Text components become editable or read-only, and buttons are enabled or disabled to match.
     * Other component types, such as combo boxes, are left untouched.
     */
    public static void setChildrenEditable(Component component, final boolean editable) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                if (component instanceof JTextComponent) {
                    JTextComponent textComponent = (JTextComponent) component;
                    textComponent.setEditable(editable);
                }

                if (component instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) component;
                    button.setEnabled(editable);
                }
            }
        });
    }

    /**
     * Replaces both traversal key sets with Tab and Shift+Tab only. Other traversal keys are
     * dropped, including any arrow keys added by addArrowKeysToFocusTraversal.
     */
    public static void setTabFocusTraversalKeys(Component component) {
        component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                        Collections.singleton(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0)));
        component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                        Collections.singleton(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK | KeyEvent.SHIFT_DOWN_MASK)));
    }

    public static void setLocationRelativeToParent(Component component) {
        setLocationRelativeTo(component, component.getParent());
    }

    public static void setLocationRelativeTo(Component componentToMove, Component staticComponent) {
        // Centers using sizes only, so the coordinates are in the static component's own space;
        // this fits a child placed inside that component. For example, a 200x100 component in an
        // 800x600 parent lands at (300, 250).
        componentToMove.setLocation((staticComponent.getSize().width - componentToMove.getWidth()) / 2, (staticComponent.getSize().height - componentToMove.getHeight()) / 2);
    }

    /**
     * Clamps each axis independently: size is first raised to minSize, then capped at maxSize. For
     * example, min 100x100, size 50x300 and max 200x200 give 100x200; where min exceeds max, max
     * wins.
     */
    public static Dimension minmax(Dimension minSize, Dimension size, Dimension maxSize) {
        return min(maxSize, max(minSize, size));
    }

    public static Dimension max(Dimension size1, Dimension size2) {
        return new Dimension(Math.max(size1.width, size2.width),
                Math.max(size1.height, size2.height));
    }

    public static Dimension min(Dimension size1, Dimension size2) {
        return new Dimension(Math.min(size1.width, size2.width),
                Math.min(size1.height, size2.height));
    }


    /**
     * The visitor offers a BoundComponent only when its getBoundProperty equals the name exactly;
     * every other component answers null to the traversal.
     */
    public static BoundComponent findComponent(Component component, final String boundPropertyName) {
        return ComponentUtils.traverseDescendants(component, new ObjectReturningComponentVisitor<BoundComponent>() {
            @Override
            public BoundComponent visit(Component component) {
                if (component instanceof BoundComponent) {
                    BoundComponent boundComponent = (BoundComponent) component;
                    if (boundPropertyName.equals(boundComponent.getBoundProperty())) {
                        return boundComponent;
                    }
                }

                return null;
            }
        });
    }

    /**
     * Turns off the error display on every MgInputField among the descendants.
     */
    public static void resetComponentModes(Component component) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                if (component instanceof MgInputField) {
                    MgInputField mgInputField = (MgInputField) component;
                    mgInputField.setShowingError(false);
                }
            }
        });
    }

    /**
     * Pushes the language to every descendant for which InternationalizedFieldHelper.get returns a
     * helper; other components are skipped.
     */
    public static void setLanguageOnChildren(Component component, final Language language) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                InternationalizedFieldHelper i18nHelper = InternationalizedFieldHelper.get(component);
                if (i18nHelper != null) {
                    i18nHelper.setLanguage(language);
                }
            }});
    }

    /**
     * Calls reset on every descendant that implements Resettable.
     */
    public static void resetComponent(Component component) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                if (component instanceof Resettable) {
                    Resettable resettable = (Resettable) component;
                    resettable.reset();
                }
            }});
    }

    /**
     * Each axis is truncated toward zero. For example, 101x50 multiplied by 0.5 gives 50x25.
     */
    public static Dimension multiply(Dimension dimension, double factor) {
        return new Dimension((int)(dimension.getWidth() * factor),
                             (int)(dimension.getHeight() * factor));
    }

    /**
     * A popup menu has no useful parent chain, so its invoker is followed instead, and a component
     * inside a popup resolves to the window of the component that opened it. Returns null when the
     * chain ends without reaching a Window.
     */
    public static Container getTopLevelAncestor(Component component) {
        if (component == null) {
            return null;
        } else if (component instanceof Window) {
            return (Container) component;
        } else if (component instanceof JPopupMenu) {
            JPopupMenu popupMenu = (JPopupMenu) component;
            return getTopLevelAncestor(popupMenu.getInvoker());
        } else {
            return getTopLevelAncestor(component.getParent());
        }
    }

    /**
     * Reads the Action that the target's focused bindings map the keystroke to, and puts that
     * Action object into the source's focused input map under the same keystroke. When the target
     * has no binding for the keystroke, null is put, which removes the source's binding.
     */
    public static void connectKeyStroke(JComponent sourceComponent, JComponent targetComponent, KeyStroke keyStroke) {
        sourceComponent.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke,
            targetComponent.getActionMap().get(targetComponent.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke)));
    }

    /**
     * Checks only direct children, by identity, not deeper descendants. A null component is
     * rejected explicitly.
     */
    public static boolean componentContains(JComponent container, JComponent component) {
        if (component == null) {
            throw new NullPointerException("component should not be null!");
        }

        for (Component childComponent : container.getComponents())
            if (childComponent == component) {
                return true;
            }

        return false;
    }

    public static void flashAndClick(AbstractButton button) {
        flashAndClick(button, false);
    }

    /**
     * Flashes the button in blocking mode, so this must not run on the event dispatch thread,
     * where flash throws. It then waits 200 ms unless noDelay is set, and clicks the button on the
     * dispatch thread, waiting for the click to finish.
     */
    public static void flashAndClick(final AbstractButton button, final boolean noDelay) {
        try {
            flash(button);
            if (!noDelay) {
                Thread.sleep(200);
            }

            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    if (noDelay) {
                        button.doClick();
                    } else {
                        // keep the button pressed for 500ms
                        button.doClick(500);
                    }
                }
            });
        } catch (InterruptedException e) {
            // An interrupt during the pause or the click wait ends the call with an unchecked
            // exception instead of continuing.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw ExceptionUtils.unwrapInvocationTargetException(e);
        }
    }

    /**
     * This method connects movement (up/down/pageUp/pageDown) keys from a text field component to the table actions,
     * so that the table can be moved in using arrow keys from the text field.
     */
    public static void registerTableActions(final JComponent textField, final JComponent table) {
        // Each binding reuses the table's own ActionMap entry and sets the event source to the
        // table, because the table's built-in actions take the table from the event's source.
        textField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Action action = table.getActionMap().get("selectNextRow");
                e.setSource(table);
                action.actionPerformed(e);
            }
        },
            KeyStroke.getKeyStroke("pressed DOWN"), JComponent.WHEN_FOCUSED);

        textField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Action action = table.getActionMap().get("selectPreviousRow");
                e.setSource(table);
                action.actionPerformed(e);
            }
        },
            KeyStroke.getKeyStroke("pressed UP"), JComponent.WHEN_FOCUSED);

        textField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This action moves the selection down by a visible page of rows; the PAGE_UP
                // binding below uses the matching upward action.
                Action action = table.getActionMap().get("scrollDownChangeSelection");
                e.setSource(table);
                action.actionPerformed(e);
            }
        },
            KeyStroke.getKeyStroke("pressed PAGE_DOWN"), JComponent.WHEN_FOCUSED);

        textField.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Action action = table.getActionMap().get("scrollUpChangeSelection");
                e.setSource(table);
                action.actionPerformed(e);
            }
        },
            KeyStroke.getKeyStroke("pressed PAGE_UP"), JComponent.WHEN_FOCUSED);
    }

    /**
     * Adds arrow keys to traversal keys to move in correct direction. If already added, they will not be added twice.
     */
    public static void addArrowKeysToFocusTraversal(JComponent component) {
        // The returned set is unmodifiable, so a copy is extended, and the set semantics prevent
        // duplicates.
        Set<AWTKeyStroke> keys = new HashSet<AWTKeyStroke>(component.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        keys.add(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        keys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);

        keys = new HashSet<AWTKeyStroke>(component.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        keys.add(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        keys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keys);
    }

    /**
     * A null or empty key returns null without consulting I18n.
     */
    public static WidgetI18n getWidgetI18n(String baseKey) {
        return (baseKey == null || baseKey.length() == 0) ? null : I18n.widgetI18n(baseKey);
    }

    /**
     * Collects the distinct non-null texts of labels and buttons under the component. Duplicates
     * collapse, and since a HashSet is returned, the order is not defined.
     */
    public static Collection<String> getContainedTexts(JComponent component) {
        final Set<String> set = new HashSet<String>();
        fillTexts(component, set);
        return set;
    }

    private static void fillTexts(Component component, final Set<String> set) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                String text = getComponentText(component);
                if (text != null) {
                    set.add(text);
                }
            }
        });
    }

    /**
     * Substring match on label and button text. In case-insensitive mode both sides are
     * lower-cased with the default locale.
     */
    public static JComponent findFirst(Component component, final String text, final boolean caseSensitive) {
        return ComponentUtils.traverseDescendants(component, new ObjectReturningComponentVisitor<JComponent>() {
            @Override
            public JComponent visit(Component component) {
                String componentText = getComponentText(component);
                if (componentText != null) {
                    if (caseSensitive) {
                        if (componentText.contains(text)) {
                            // The cast holds because getComponentText returns text only for JLabel
                            // and AbstractButton, and both are JComponent subclasses.
                            return (JComponent) component;
                        }
                    } else if (componentText.toLowerCase().contains(text.toLowerCase())) {
                        return (JComponent) component;
                    }
                }

                return null;
            }
        });
    }

    /**
     * Every label or button whose text contains the search text gets the highlight color. The
     * background is forced opaque so the color is visible.
     */
    public static void highlightComponents(Component component, final String text, final boolean caseSensitive) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                String componentText = getComponentText(component);
                if (componentText != null) {
                    String preparedText = text;
                    if (!caseSensitive) {
                        preparedText = preparedText.toLowerCase();
                        componentText = componentText.toLowerCase();
                    }

                    if (componentText.contains(preparedText)) {
                        JComponent jComponent = (JComponent) component;
                        // The flag and the saved background and opacity are what
                        // unhighlightComponents reads to restore each component.
                        jComponent.putClientProperty("Highlighted", Boolean.TRUE);
                        jComponent.putClientProperty("OriginalBackground", component.getBackground());
                        jComponent.putClientProperty("OriginalOpacity", component.isOpaque());
                        jComponent.setBackground(AdvantikConstants.HIGHLIGHT_COLOR);
                        jComponent.setOpaque(true);
                    }
                }
            }
        });
    }

    /**
     * Only labels and buttons have text here; every other component returns null and is skipped by
     * the search helpers.
     */
    private static String getComponentText(Component component) {
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            return label.getText();
        } else if (component instanceof AbstractButton) {
            AbstractButton abstractButton = (AbstractButton) component;
            return abstractButton.getText();
        } else {
            return null;
        }
    }

    /**
     * Returns the scroll pane only when the component is the view directly inside a viewport, and
     * that viewport sits directly in a JScrollPane; otherwise null.
     */
    public static JScrollPane getScrollPane(JComponent component) {
        if (component.getParent() instanceof JViewport) {
            JViewport viewPort = (JViewport) component.getParent();
            if (viewPort.getParent() instanceof JScrollPane) {
                return (JScrollPane) viewPort.getParent();
            }
        }

        return null;
    }

    /**
     * Restores the background and opacity saved by highlightComponents on each component flagged
     * as Highlighted.
     */
    public static void unhighlightComponents(Component component) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                if (component instanceof JComponent) {
                    JComponent jComponent = (JComponent) component;
                    if (Boolean.TRUE.equals(jComponent.getClientProperty("Highlighted"))) {
                        jComponent.setBackground((Color) jComponent.getClientProperty("OriginalBackground"));
                        jComponent.setOpaque((Boolean) jComponent.getClientProperty("OriginalOpacity"));
                    }
                }
            }
        });
    }

    /**
     * This method causes the widget's visibility to change whenever the action's visibility changes.
     */
    public static void decorateWidget(final JComponent component, final Action action) {
        // The listener reacts only to later "visible" changes and stays attached as long as the
        // action exists. The MgAction branch below sets the starting visibility.
        action.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("visible".equals(evt.getPropertyName())) {
                    component.setVisible(((Boolean) evt.getNewValue()).booleanValue());
                }
            }
        });

        if (action instanceof MgAction) {
            MgAction mgAction = (MgAction) action;
            component.setVisible(mgAction.isVisible());
        }
    }

    /**
     * Checks the component itself first and then each parent in turn. Returns null when no
     * BoundComponent is found before the root.
     */
    public static BoundComponent findBoundAncestor(Component component) {
        while (component != null) {
            if (component instanceof BoundComponent) {
                return (BoundComponent) component;
            }

            component = component.getParent();
        }

        return null;
    }

    /**
     * The "i18n" client property is the single place where i18nComponent and reI18nComponentTree
     * look for a component's translation data.
     */
    public static void setWidgetI18n(JComponent component, WidgetI18n widgetI18n) {
        component.putClientProperty("i18n", widgetI18n);
    }

    public static WidgetI18n getWidgetI18n(JComponent component) {
        return (WidgetI18n) component.getClientProperty("i18n");
    }

    public static boolean isBigPosForm(Component component) {
        return isTagged(component, BigPosForm.class);
    }

    public static boolean isBigForm(Component component) {
        return isTagged(component, BigForm.class);
    }

    /**
     * A component counts as tagged when its class implements the tagging interface, when it
     * carries a client property keyed by that Class object, or when any descendant does. The
     * search is depth-first and stops at the first hit.
     */
    public static boolean isTagged(Component component, Class taggingInterface) {
        if (taggingInterface.isAssignableFrom(component.getClass())) {
            return true;
        }

        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            if (jComponent.getClientProperty(taggingInterface) != null) {
                return true;
            }
        }

        if (component instanceof Container) {
            Container container = (Container) component;
            for (Component childComponent : container.getComponents()) {
                if (isTagged(childComponent, taggingInterface)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static Session getSession(Component component) {
        return getSession(component, true);
    }

    /**
     * Finds the Hibernate session stored under hibernate.session, walking upward when deep is
     * true. A component flagged MgDialog.CreateNewSession returns null immediately, which ends the
     * search.
     */
    public static Session getSession(Component component, boolean deep) {
        if (component instanceof JComponent) {
            JComponent jComponent = (JComponent) component;
            if (jComponent.getClientProperty("MgDialog.CreateNewSession") == Boolean.TRUE) {
                return null;
            }

            Session session = (Session) jComponent.getClientProperty("hibernate.session");
            if (session != null) {
                return session;
            }
        }

        // Upward order: a FullScreenDialog jumps to its owner component, any other component goes
        // to its parent, and only a parentless JComponent follows its mgdialog.owner property. For
        // example, a field in a dialog's root panel with no session reaches that panel and then
        // continues through its owner.
        if (deep) {
            if (component instanceof FullScreenDialog) {
                FullScreenDialog dialog = (FullScreenDialog) component;
                return getSession(dialog.getOwnerComponent(), true);
            } else if (component.getParent() != null) {
                return getSession(component.getParent(), true);
            } else if (component instanceof JComponent) {
                JComponent owner = (JComponent) ((JComponent) component).getClientProperty("mgdialog.owner");
                if (owner != null) {
                    return getSession(owner, true);
                }
            }
        }

        return null;
    }

    /**
     * Gives the text component its own popup menu, built around that component.
     */
    public static void decorateTextComponentWithEditorActionsPopupMenu(JTextComponent textComponent) {
        textComponent.setComponentPopupMenu(new EditorActionsPopupMenu(textComponent));
    }

    /**
     * Swaps a placeholder for the real component in the same grid cell by reusing the
     * placeholder's GridConstraints. The parent must use GridLayoutManager, because the layout is
     * cast to it.
     */
    public static void replacePlaceholder(JComponent placeholder, JComponent component) {
        Container panel = placeholder.getParent();

        GridLayoutManager layout = (GridLayoutManager) panel.getLayout();
        GridConstraints constraints = layout.getConstraintsForComponent(placeholder);

        panel.remove(placeholder);
        panel.add(component, constraints);
    }

    /**
     * Under Nimbus, adds HTML markup to multi-line text so that the line feeds are shown.
     */
    public static String convertMultiLineTextToHtml(AbstractButton button, String text) {
        // Applies only under Nimbus and only to text containing a line feed. A CENTER-aligned
        // button also gets a center tag so every line stays centered; no closing tags are added.
        if (isNimbus() && text != null && text.contains("\n")) {
            return "<html>" + ((button.getHorizontalAlignment() == SwingConstants.CENTER ? "<center>" : "")
                    + StringUtils.convertToHtml(text));
        } else {
            return text;
        }
    }

    public static boolean isNimbus() {
        return NIMBUS;
    }

    /**
     * Sets each row to the tallest preferred height among its prepared renderers. Every cell's
     * renderer is prepared, so the work grows with rows times columns.
     */
    public static void updateRowHeights(MgTable table) {
        for (int row = 0; row < table.getRowCount(); row++) {
            int maximumCellHeight = 0;

            for (int col = 0; col < table.getColumnCount(); col++) {
                TableCellRenderer cellRenderer = table.getCellRenderer(row, col);
                Component rendererComponent = table.prepareRenderer(cellRenderer, row, col);
                maximumCellHeight = Math.max(maximumCellHeight, rendererComponent.getPreferredSize().height);
            }

            table.setRowHeight(row, maximumCellHeight);
        }
    }

    /**
     * If you have a custom font size (bigger or smaller), in a dialog for example, but you would like the user to be able
     * to hit CTRL +/- to resize the font, use this method. It will remember the adjusted size in the user's internal
     * properties.
     */
    public static void decorateWithFontSizeChangingActions(final JPanel panel, final JFrame frame) {
        // Each press adds one point to the panel's current font size, whatever size is in effect.
        // The result is also saved in the current user's internal properties under FontSize.
        panel.getActionMap().put("Increase font size", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int newSize = panel.getFont().getSize() + 1;
                changeFontSize(panel, frame, newSize);
                User.currentUser().getInternalProperties().setProperty("FontSize", newSize);
            }
        });
        // Bound with WHEN_IN_FOCUSED_WINDOW, so the keys work whichever component in the window
        // has focus. Both the keypad ADD and the main keyboard PLUS are mapped.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("control ADD"), "Increase font size");
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("control PLUS"), "Increase font size");

        panel.getActionMap().put("Decrease font size", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int newSize = panel.getFont().getSize() - 1;
                // Shrinking stops at 6 points: from 6 the new size would be 5, so nothing changes
                // and nothing is stored.
                if (newSize > 5) {
                    changeFontSize(panel, frame, newSize);
                    User.currentUser().getInternalProperties().setProperty("FontSize", newSize);
                }
            }
        });
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("control SUBTRACT"), "Decrease font size");
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("control MINUS"), "Decrease font size");
    }

    /**
     * Calls setFontSize twice. Each call rewrites the global UIManager defaults, so components
     * created later also get the new size; the calls refresh the panel and then the frame's root
     * pane.
     */
    public static void changeFontSize(JPanel panel, JFrame frame, int newSize) {
        setFontSize(panel, newSize);
        setFontSize(frame.getRootPane(), newSize);
    }

    /**
     * Multiplies the point size by the factor; for example, 12pt with 1.5 gives 18pt. A zero or
     * negative factor returns the font unchanged.
     */
    public static Font resizeFont(Font font, float fontSizeFactor) {
        if (fontSizeFactor > 0f)
            font = font.deriveFont(font.getSize2D() * fontSizeFactor);

        return font;
    }

    /**
     * Simulates a Ctrl press and release through Robot. If Robot cannot be created (AWTException),
     * the method does nothing.
     */
    public static void stopScreensaver() {
        try {
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyRelease(KeyEvent.VK_CONTROL);
        } catch (AWTException e) {
            // nothing to do
        }
    }

    /**
     * An exception during painting is logged and the paint is tried once more. A second failure is
     * only logged, so callers never see an exception.
     */
    public static void paintImmediately(JComponent component) {
        try {
            doPaintImmediately(component);
        } catch (Exception e) {
            LOG.warn("Exception in paintImmediately", e);
            try {
                doPaintImmediately(component);
            } catch (Exception e1) {
                LOG.warn("Another exception in paintImmediately", e1);
            }
        }
    }

    private static void doPaintImmediately(JComponent component) {
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());
    }


    /**
     * Clicks the button only while it is enabled; otherwise a system beep is played.
     */
    private static class ButtonClickKeyboardAction implements ActionListener {
        private AbstractButton button;

        public ButtonClickKeyboardAction(AbstractButton button) {
            this.button = button;
        }

        public void actionPerformed(ActionEvent e) {
            if (button.isEnabled()) {
                button.doClick();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /**
     * One shared instance serves every decorated text field, so its two fields always hold the
     * latest event from whichever field fired last.
     */
    private static class SelectAllOnFocusGainedAdapter extends MouseAdapter implements FocusListener {
        public static final SelectAllOnFocusGainedAdapter INSTANCE = new SelectAllOnFocusGainedAdapter();
        /**
         * A focus gain within 40 ms of the last mouse press counts as caused by the mouse.
         */
        private static final long MOUSE_FOCUS_THRESHOLD = 40l;

        private boolean lastFocusLostWasTemporary;
        private long mouseClickTimestamp;

        public void mousePressed(MouseEvent e) {
            mouseClickTimestamp = e.getWhen();
        }

        public void focusLost(FocusEvent e) {
            lastFocusLostWasTemporary = e.isTemporary();
        }

        public void focusGained(FocusEvent e) {
            // Select-all is skipped when the previous focus loss was temporary, such as a popup or
            // another window taking focus, or when focus came from a click, so the caret placed by
            // the click stays.
            if (!(lastFocusLostWasTemporary || isFocusGainedByMouseClick(e))) {
                JTextComponent textComponent = (JTextComponent) e.getComponent();
                if (textComponent.isEnabled()) {
                    textComponent.selectAll();
                }
            }
        }

        private boolean isFocusGainedByMouseClick(FocusEvent e) {
            // Compares the current wall-clock time with the press event's timestamp. For example,
            // a press at t and focus at t+25 ms counts as a click, while focus at t+60 ms does
            // not.
            return System.currentTimeMillis() - mouseClickTimestamp < MOUSE_FOCUS_THRESHOLD;
        }
    }

    /**
     * The component that we're moving uses its own size - to adjust its size, just set it to whatever you want!
     */
    public static void decorateWithMovePanelMouseAdapter(JComponent component, boolean stayWithinParent) {
        decorateWithMovePanelMouseAdapter(component, component, stayWithinParent);
    }

    /**
     * The component that receives the mouse events can differ from the one being moved, e.g. a
     * header strip that drags its whole panel.
     */
    public static void decorateWithMovePanelMouseAdapter(JComponent componentToMove, JComponent clickableArea, boolean stayWithinParent) {
        MovePanelMouseAdapter adapter = new MovePanelMouseAdapter(componentToMove, stayWithinParent);
        clickableArea.addMouseListener(adapter);
        clickableArea.addMouseMotionListener(adapter);
    }


    /**
     * Remembers the screen position of the pointer and the component's location at mouse press,
     * then moves the component by the pointer's offset on each drag event.
     */
    private static class MovePanelMouseAdapter extends MouseAdapter implements MouseMotionListener {
        private JComponent component;
        private boolean stayWithinParent;

        private Point startMouseLocation;
        private Point startComponentLocation;

        public MovePanelMouseAdapter(JComponent component, boolean stayWithinParent) {
            this.component = component;
            this.stayWithinParent = stayWithinParent;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Screen coordinates from MouseInfo are used, because event coordinates are relative
            // to a component that moves under the pointer while dragging.
            startMouseLocation = MouseInfo.getPointerInfo().getLocation();
            startComponentLocation = component.getLocation();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            // For example, a press at screen (500,300) with the component at (40,20), dragged to
            // (530,310), gives an offset of (30,10) and a new location of (70,30).
            Point offset = new Point(mouseLocation.x - startMouseLocation.x, mouseLocation.y - startMouseLocation.y);
            Point newLoc = new Point(startComponentLocation.x + offset.x,
                    startComponentLocation.y + offset.y);

            if (stayWithinParent) {
                Dimension parentSize = component.getParent().getSize();
                Dimension componentSize = component.getSize();

                // Keeps the component fully inside the parent. If the component is larger than the
                // parent, the upper bound is negative and minmax returns 0, pinning it to the top
                // or left edge.
                component.setLocation(minmax(newLoc.x, 0, parentSize.width - componentSize.width),
                                      minmax(newLoc.y, 0, parentSize.height - componentSize.height));
            } else {
                component.setLocation(newLoc.x, newLoc.y);
            }
        }

        private int minmax(int value, int min, int max) {
            // Bounds value to [min, max]. When max is below min, min is returned.
            return Math.max(Math.min(value, max), min);
        }
    }

    /**
     * There is a bug in JFormattedTextField, where deleting (pressing "delete" key) removes all text. Use this method
     * to fix this problem.
     */
    public static void fixDeleteBug(JFormattedTextField textField) {
        // One stateless listener instance is shared by all fields; it casts the event's component
        // to JFormattedTextField.
        textField.addKeyListener(FormattedTextFieldDeleteBugFixingAdapter.INSTANCE);
    }

    private static class FormattedTextFieldDeleteBugFixingAdapter extends KeyAdapter {
        public static final FormattedTextFieldDeleteBugFixingAdapter INSTANCE = new FormattedTextFieldDeleteBugFixingAdapter();

        @Override
        public void keyPressed(KeyEvent e) {
            // Handles Delete itself: it removes the selection, or the single character after the
            // caret when nothing is selected. It then collapses the caret to the start and
            // consumes the event so the default Delete handling does not run. For example, text
            // 12345 with the caret at 2 becomes 1245.
            JFormattedTextField formattedTextField = (JFormattedTextField) e.getComponent();
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                int selectionStart = formattedTextField.getSelectionStart();
                // With the caret at the end of the text there is nothing after it to remove, so
                // the key event passes through unchanged.
                if (selectionStart != formattedTextField.getText().length()) {
                    int selectionEnd = formattedTextField.getSelectionEnd();

                    try {
                        formattedTextField.getDocument().remove(selectionStart,
                            selectionEnd == selectionStart ? 1 : selectionEnd - selectionStart);
                    } catch (BadLocationException e1) {
                        // should not happen
                        throw new InternalError();
                    }

                    // The caret is put back where the deletion began, with an empty selection.
                    formattedTextField.setSelectionStart(selectionStart);
                    formattedTextField.setSelectionEnd(selectionStart);

                    e.consume();
                }
            }
        }
    }

    /**
     * Unlike SwingUtilities.getAncestorOfClass, which starts at the parent, this returns the
     * component itself when it already matches the class.
     */
    public static <E> E getAncestorOfClass(Class<E> ancestorClass, Component component) {
        if (component == null) {
            return null;
        }

        if (ancestorClass.isAssignableFrom(component.getClass())) {
            return (E) component;
        }

        return (E) SwingUtilities.getAncestorOfClass(ancestorClass, component);
    }

    public static MgDialog createDialog(JComponent owner, String title, boolean modal, JComponent contentPane) {
        return new MgDialog(owner, title, modal, contentPane);
    }


    /**
     * Use this method to flash components before clicking them.
     */
    public static void flash(JComponent component) {
        // Always blocking, so calling it on the event dispatch thread ends in
        // IllegalArgumentException.
        flash(component, DEFAULT_FLASH_COUNT, true);
    }

    public static void flash(final JComponent component, final int flashCount, boolean blocking) {
        try {
            // The 600 ms pause happens on every call, blocking or not, before the flashing starts.
            Thread.sleep(3 * 200L);
        } catch (InterruptedException e) {
            // swallow
        }

        if (blocking && EventQueue.isDispatchThread()) {
            throw new IllegalArgumentException("You should not invoke blocking flash inside the AWT dispatch thread! Either don't use blocking or" +
                                               " invoke flash from some other Thread!");
        }

        // Each call creates its own daemon Timer thread, so an unfinished flash does not keep the
        // JVM alive.
        Timer timer = new Timer(true);
        FlashTimerTask task = new FlashTimerTask(flashCount, component, timer);
        // The task fires at a fixed rate of 70 ms. With 4 flashes, the 8 swaps and the final
        // stopping tick cover about 560 ms.
        timer.scheduleAtFixedRate(task, 0l, 70l);

        if (blocking) {
            synchronized(task) {
                // Waiting loops on the active flag, so spurious wakeups and swallowed interrupts
                // go back to waiting until the task clears it.
                while (task.active) {
                    try {
                        task.wait();
                    } catch (InterruptedException e) {
                        // swallow
                    }
                }
            }
        }
    }

    /**
     * Keeps labels under the JLabel.class client property: a single label at first, then a HashSet
     * once a second label is added, and later labels are added to that set in place. Adding the
     * same label twice turns the single entry into a one-element set.
     */
    public static void addLabel(JComponent component, MgLabel label) {
        Object clientProperty = component.getClientProperty(JLabel.class);
        if (clientProperty == null) {
            component.putClientProperty(JLabel.class, label);
        } else if (clientProperty instanceof MgLabel) {
            MgLabel previousLabel = (MgLabel) clientProperty;
            Set<MgLabel> set = new HashSet<MgLabel>();
            set.add(previousLabel);
            set.add(label);
            component.putClientProperty(JLabel.class, set);
        } else if (clientProperty instanceof Set) {
            Set<MgLabel> labels = (Set<MgLabel>) clientProperty;
            labels.add(label);
        } else {
            throw new InternalError("this should not happen!");
        }
    }

    /**
     * When there are several labels, returns the one with the largest font size. On a tie, the
     * first label met in HashSet iteration order wins, and that order is not defined.
     */
    public static JLabel getLabel(JComponent component) {
        Object clientProperty = component.getClientProperty(JLabel.class);
        if (clientProperty instanceof MgLabel) {
            return (MgLabel) clientProperty;
        } else if (clientProperty instanceof Set) {
            Set<MgLabel> set = (Set<MgLabel>) clientProperty;

            // return the label with the biggest font
            MgLabel labelWithBiggestFont = null;
            for (MgLabel label : set) {
                if (labelWithBiggestFont == null ||
                    labelWithBiggestFont.getFont().getSize() < label.getFont().getSize()) {
                    labelWithBiggestFont = label;
                }
            }

            return labelWithBiggestFont;
        } else {
            return null;
        }
    }

    /**
     * Gives read-only views of zero, one or many labels, so callers can loop over them without
     * checking which storage form is in use.
     */
    private static Set<MgLabel> getLabels(JComponent component) {
        Object clientProperty = component.getClientProperty(JLabel.class);
        if (clientProperty instanceof MgLabel) {
            return Collections.singleton((MgLabel) clientProperty);
        } else if (clientProperty instanceof Set) {
            return Collections.unmodifiableSet((Set<MgLabel>) clientProperty);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Same traversal as setChildrenEnabled: every visited component gets the given enabled state.
     */
    public static void setEnabledDeep(Component component, final boolean enabled) {
        ComponentUtils.traverseDescendants(component, new ComponentVisitor() {
            public void visit(Component component) {
                component.setEnabled(enabled);
            }});
    }

    /**
     * Makes the component's attached labels follow its own current enabled state.
     */
    public static void enableOrDisableLabels(JComponent component) {
        setLabelsEnabled(component, component.isEnabled());
    }


    public static void setLabelsEnabled(JComponent component, boolean enabled) {
        for (MgLabel label : getLabels(component)) {
            label.setEnabled(enabled);
        }
    }

    /**
     * Alternates the component's border between a white-framed version and the original, then
     * stops its timer and wakes the thread waiting in flash. Swaps run through invokeAndWait, so
     * the timer thread blocks until each swap is done on the dispatch thread.
     */
    private static class FlashTimerTask extends TimerTask {
        private int counter;
        private int flashCount;
        private Border originalBorder;
        private JComponent component;
        private Timer timer;
        private boolean active = true;
        private Border flashBorder;

        public FlashTimerTask(int flashCount, JComponent component, Timer timer) {
            this.flashCount = flashCount;
            this.originalBorder = component.getBorder();
            this.component = component;
            this.timer = timer;
            this.counter = 0;

            // The inner empty border subtracts the 3-pixel line width from the original insets, so
            // the total insets stay the same and the layout does not shift. For example, insets of
            // 5 on each side become a 3-pixel line plus 2 pixels of space.
            Insets insets = originalBorder.getBorderInsets(component);
            flashBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 3),
                                                             BorderFactory.createEmptyBorder(insets.top - 3, insets.left - 3,
                                                                                             insets.bottom - 3, insets.right - 3));
        }

        @Override
        public void run() {
            // Even counts show the flash border and odd counts restore the original. The last
            // swap, at count 2*flashCount-1, is odd, so the original border is left in place; a
            // flashCount of 0 stops at once.
            if (counter < 2 * flashCount) {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            // The timer thread is blocked in invokeAndWait here, so counter still
                            // holds its value from before the increment below.
                            component.setBorder(counter % 2 == 0 ? flashBorder : originalBorder);
                        }
                    });
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw ExceptionUtils.unwrapInvocationTargetException(e);
                }
                counter++;
            } else {
                // Cleared before notifying, so the waiting loop in flash sees false when it wakes
                // and returns.
                active = false;
                timer.cancel();
                synchronized(this) {
                    notify();
                }
            }
        }
    }

    /**
     * Returns the content pane's minimum size, falling back to the frame's, plus the frame insets
     * and 25 extra pixels of height. For example, a 300x200 content pane with 4-pixel insets all
     * round gives 308x233.
     */
    public static Dimension getMinimumFrameSize(JInternalFrame frame) {
        Dimension minimumSize = frame.getContentPane().getMinimumSize();
        if (minimumSize == null) {
            minimumSize = frame.getMinimumSize();
        }

        Insets frameInsets = frame.getInsets();
        minimumSize.width += frameInsets.left + frameInsets.right;
        minimumSize.height += frameInsets.top + frameInsets.bottom + 25;    // room for the title bar

        return minimumSize;
    }

    /**
     * Same calculation as getMinimumFrameSize but with preferred sizes and no extra height. For
     * example, 300x200 with 4-pixel insets gives 308x208.
     */
    public static Dimension getPreferredFrameSize(JInternalFrame frame) {
        Dimension minimumSize = frame.getContentPane().getPreferredSize();
        if (minimumSize == null) {
            minimumSize = frame.getPreferredSize();
        }

        Insets frameInsets = frame.getInsets();
        minimumSize.width += frameInsets.left + frameInsets.right;
        minimumSize.height += frameInsets.top + frameInsets.bottom;

        return minimumSize;
    }

    // Return true if the ancestor frame (if any) is selected and the component's window is active
    public static boolean isAncestorFrameSelected(JComponent component) {
        // This also matches the component itself if it is a JInternalFrame. Without an internal
        // frame, only the window's active state decides the result.
        JInternalFrame frame = getAncestorOfClass(JInternalFrame.class, component);
        if (frame != null && !frame.isSelected()) {
            return false;
        }

        Window window = SwingUtilities.getWindowAncestor(component);
        return window != null && window.isActive();
    }

    public static BufferedImage createScreenShot() {
        return createScreenShot(true);
    }

    /**
     * Returns null when no frame is visible or the capture fails. It captures the whole default
     * screen from the origin; the capture does not include the pointer, so a cursor image from the
     * classpath is drawn with its top-left 7 pixels left of and 4 pixels above the pointer.
     */
    public static BufferedImage createScreenShot(boolean showMouseCursor) {
        Frame frame = findVisibleFrame();
        if (frame != null) {
            try {
                Robot robot = new Robot();
                Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
                BufferedImage image = robot.createScreenCapture(new Rectangle(0, 0,
                        size.width, size.height));

                if (showMouseCursor) {
                    BufferedImage mouseCursor = ImageIO.read(MgWidgetUtils.class.getResource("/white_cursor.png"));
                    Point mousePosition = MouseInfo.getPointerInfo().getLocation();

                    Graphics2D g2d = image.createGraphics();
                    g2d.drawImage(mouseCursor, mousePosition.x - 7, mousePosition.y - 4, null);
                    g2d.dispose();
                }

                return image;
            } catch (AWTException ex) {
                LOG.info("Cannot create screen shot", ex);
                return null;
            } catch (IOException ex) {
                LOG.info("Cannot create screen shot", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Grows the grid by rebuilding it. The constraints of every child are read from the old layout
     * first, because the new manager does not know them. A manager with more rows and the same
     * columns, margin and gaps is then installed, and each child is re-registered with its old
     * constraints, so the new rows are appended after the existing ones.
     */
    public static void resizeGridLayoutManagerPanel(JPanel panel, int numRowsToAdd) {
        GridLayoutManager layout = (GridLayoutManager) panel.getLayout();
        Pair<Component, GridConstraints>[] pairs = new Pair[panel.getComponentCount()];
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component comp = panel.getComponent(i);
            pairs[i] = new Pair<Component, GridConstraints>(comp, layout.getConstraintsForComponent(comp));
        }
        layout = new GridLayoutManager(layout.getRowCount() + numRowsToAdd, layout.getColumnCount(),
                layout.getMargin(), layout.getHGap(), layout.getVGap());
        panel.setLayout(layout);
        for (Pair<Component, GridConstraints> pair : pairs) {
            layout.addLayoutComponent(pair.getFirst(), pair.getSecond());
        }
    }

    /**
     * Each overload wraps its source in a TextCopier and attaches it to the source component's
     * focus and document events.
     */
    public static void registerTextCopier(InternationalizedFieldHelper internationalizedFieldHelper, TextComponent... targetTextFields) {
        TextCopier textCopier = new TextCopier(internationalizedFieldHelper, targetTextFields);
        registerTextCopierListeners(internationalizedFieldHelper.getComponent(), textCopier);
    }

    public static void registerTextCopier(MgTextField sourceTextField, TextComponent... targetTextFields) {
        TextCopier textCopier = new TextCopier(sourceTextField, targetTextFields);
        registerTextCopierListeners(sourceTextField, textCopier);
    }

    public static void registerTextCopier(MgTextArea source, TextComponent... targets) {
        TextCopier textCopier = new TextCopier(source, targets);
        registerTextCopierListeners(source, textCopier);
    }

    /**
     * Like registerTextCopier, but every filter string is removed from the copied text and the
     * result is trimmed.
     */
    public static void registerFilteredTextCopier(final List<String> filterTexts, InternationalizedFieldHelper internationalizedFieldHelper, TextComponent... targetTextFields) {
        FilteredTextCopier filteredTextCopier = new FilteredTextCopier(filterTexts, internationalizedFieldHelper, targetTextFields);
        registerTextCopierListeners(internationalizedFieldHelper.getComponent(), filteredTextCopier);
    }

    /**
     * The copier needs both events: gaining focus fixes which targets follow the source, and each
     * document change copies text into them.
     */
    private static void registerTextCopierListeners(JTextComponent sourceTextField, TextCopier textCopier) {
        sourceTextField.addFocusListener(textCopier);
        sourceTextField.getDocument().addDocumentListener(textCopier);
    }

    /**
     * Mirrors typing into the targets whose text equalled the source's when the source gained
     * focus; targets that held something else are left alone. For example, if name and display
     * name are both empty, typing in name fills display name, but a display name of Bob stays Bob.
     */
    private static class TextCopier extends MgSimpleDocumentListener implements FocusListener {
        protected final TextSource textSource;
        private TextComponent[] targetTextFields;

        protected Set<TextComponent> fieldsWithSameTextWhenFocusGained = new HashSet<TextComponent>();

        public TextCopier(TextSource textSource, TextComponent... targetTextFields) {
            this.textSource = textSource;
            this.targetTextFields = targetTextFields;
        }

        public void documentChanged(DocumentEvent e) {
            // Only the targets captured at focus gain are updated, and on every change their text
            // is replaced with the source's full text.
            for (TextComponent textField : fieldsWithSameTextWhenFocusGained) {
                textField.setText(textSource.getText());
            }
        }

        public void focusGained(FocusEvent e) {
            fieldsWithSameTextWhenFocusGained.clear();
            for (TextComponent targetTextField : targetTextFields) {
                // A target joins only when its text equals the source text exactly at the moment
                // of focus gain.
                if (targetTextField.getText().equals(textSource.getText())) {
                    fieldsWithSameTextWhenFocusGained.add(targetTextField);
                }
            }
        }

        public void focusLost(FocusEvent e) {
            // Cleared on focus loss, so source changes made while it is unfocused, e.g. a
            // programmatic setText, copy nothing.
            fieldsWithSameTextWhenFocusGained.clear();
        }
    }

    /**
     * Uses the same capture rules as TextCopier but copies filtered text. For example, with the
     * filter "Mr." the source "Mr. Smith" copies "Smith".
     */
    private static class FilteredTextCopier extends TextCopier {
        private final List<String> filterTexts;

        public FilteredTextCopier(List<String> filterTexts, TextSource textSource, TextComponent... targetTextFields) {
            super(textSource, targetTextFields);
            this.filterTexts = filterTexts;
        }

        public void documentChanged(DocumentEvent e) {
            for (TextComponent textField : fieldsWithSameTextWhenFocusGained) {
                textField.setText(filterText(textSource.getText()));
            }
        }

        private String filterText(String text) {
            for (String filterText : filterTexts) {
                // Every occurrence of each filter string is removed, in list order; trimming
                // afterwards drops the spaces left behind.
                text = text.replace(filterText, "");
            }

            return text.trim();
        }
    }

    /**
     * Resolves LEADING and TRAILING to LEFT or RIGHT for the given orientation, falling back to
     * the default locale's orientation when none is given; other values pass through. For example,
     * LEADING with a right-to-left orientation gives RIGHT.
     */
    public static int normalizeHorizontalAlignment(ComponentOrientation componentOrientation, int horizontalAlignment) {
        if (componentOrientation == null) {
            componentOrientation = ComponentOrientation.getOrientation(Locale.getDefault());
        }

        switch(horizontalAlignment) {
            case SwingConstants.LEADING: return componentOrientation.isLeftToRight() ? SwingConstants.LEFT : SwingConstants.RIGHT;
            case SwingConstants.TRAILING: return componentOrientation.isLeftToRight() ? SwingConstants.RIGHT : SwingConstants.LEFT;
            default: return horizontalAlignment;
        }
    }

}
