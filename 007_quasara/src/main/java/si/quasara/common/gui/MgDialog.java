/*
 * Wraps one of three backing windows (a JDialog subclass, a FullScreenDialog or an
 * MgInternalFrame) behind a single API, picking the kind from the owner's touch-screen decoration,
 * the modality and whether the owner sits in a desktop pane. The backing window is built lazily by
 * ensureDialogCreated on the first call that needs it (setVisible, pack, getRootPane, setLocation,
 * the size setters), and that method replays every setting the setters stored in fields. Plain
 * getters such as getSize or isVisible never create it and return zero, origin or false before
 * then. setVisible(false) and dispose discard the backing window, so the next show builds a fresh
 * one. A static set of shown dialogs lets logout close them all, and window or internal-frame
 * events are turned into MgDialogListener callbacks.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.mainwindow.MainWindow;
import si.quasara.common.gui.mgwidget.FullScreenDialog;
import si.quasara.common.gui.mgwidget.MgInternalFrame;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.statemanagement.FrameSizeAndPositionSaver;
import si.quasara.common.util.JdkModalDialogBug6568965Fixer;
import si.quasara.common.util.TouchScreenUtils;

/**
 * A dialog replacement. The dialog is displayed as:
 * <ul>
 * <li>a full-screen dialog if the owner is decorated for a touch screen,
 * <li>otherwise an internal frame if the dialog is not modal and a desktop
 * pane is available,
 * <li>otherwise an external JDialog.
 * </ul>
 * 
 */
public class MgDialog {

    /**
     * Used by the owner lookup and by the logout loop to log which windows and dialogs they act
     * on.
     */
    public static final Logger LOG = Logger.getLogger(MgDialog.class);

    /**
     * Aliases of the enum constants, so callers can write MgDialog.DISPOSE_ON_CLOSE just as they
     * would with WindowConstants.
     */
    public static final CloseOperation DO_NOTHING_ON_CLOSE = CloseOperation.DO_NOTHING_ON_CLOSE;

    public static final CloseOperation HIDE_ON_CLOSE = CloseOperation.HIDE_ON_CLOSE;

    public static final CloseOperation DISPOSE_ON_CLOSE = CloseOperation.DISPOSE_ON_CLOSE;

    public static final CloseOperation EXIT_ON_CLOSE = CloseOperation.EXIT_ON_CLOSE;

    /**
     * May still be null after construction when findOwner finds no window; it is used for the
     * top-level ancestor, the desktop pane lookup, centering and as the DialogTracker key.
     */
    private JComponent owner;

    private String title;

    private boolean modal;

    private Container contentPane;

    /**
     * Besides being replayed on creation, this decides whether Escape disposes the dialog, and
     * that is checked only once, when the backing window is built.
     */
    private CloseOperation defaultCloseOperation = DO_NOTHING_ON_CLOSE;

    private boolean resizable = true;

    private boolean undecorated;

    /**
     * At most one of these three fields is non-null at a time; isCreated tests all three, and
     * dispose clears whichever is set.
     */
    private FullScreenDialog fullScreenDialog;

    private JDialog dialog;

    private MgInternalFrame internalFrame;

    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Insertion-ordered, so the last element is the dialog shown earliest among those not yet
     * re-added; re-adding an existing element keeps its old position. setVisible(true) adds and
     * dispose removes.
     */
    private static LinkedHashSet<MgDialog> openDialogs = new LinkedHashSet<MgDialog>();

    /**
     * Kept as one instance so dispose can remove exactly the listener that was added.
     */
    private final MyInternalFrameListener myInternalFrameListener = new MyInternalFrameListener();

    private Icon icon;

    private boolean sizeAndPositionSaveable = true;

    /**
     * Set by the logout loop before disposing; setVisible checks it after the backing window
     * returns control.
     */
    private boolean closedByLogout;


    /**
     * Mirrors the four WindowConstants values; getWindowCloseOperation translates them for the
     * backing windows.
     */
    public static enum CloseOperation {
        DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE, DISPOSE_ON_CLOSE, EXIT_ON_CLOSE
    }


    public MgDialog(JComponent owner, String title) {
        this(owner, title, true);
    }


    public MgDialog(JComponent owner, String title, boolean modal) {
        this(owner, title, modal, null);
    }


    public MgDialog(JComponent owner, String title, Container contentPane) {
        this(owner, title, true, contentPane);
    }


    /**
     * owner must be assigned before setContentPane, because that method stores the owner as a
     * client property on the pane.
     */
    public MgDialog(JComponent owner, String title, boolean modal, Container contentPane) {
        if (owner == null) {
            owner = findOwner();
        }
        this.owner = owner;
        this.title = title;
        this.modal = modal;
        setContentPane(contentPane);
    }


    /**
     * Looks for the top-most window first and falls back to a visible frame, then returns a
     * component inside it. For a MainWindow whose content panel holds exactly one child, that
     * child is the owner, otherwise the panel itself. Windows other than MainWindow, JFrame or
     * JDialog raise UnsupportedOperationException.
     */
    private JComponent findOwner() {
        Window window = MgWidgetUtils.findTopMostWindow();
        if (window != null) {
            LOG.info("Found TopMostWindow: " + window);
        }
        if (window == null) {
            window = MgWidgetUtils.findVisibleFrame();
            if (window != null) {
                LOG.info("Found VisibleFrame: " + window);
            }
        }
        if (window == null) {
            return null;
        }
        if (window instanceof MainWindow) {
            MainWindow mainWindow = (MainWindow)window;
            JPanel contentPanel = mainWindow.getContentPanel();
            if (contentPanel.getComponentCount() == 1) {
                return (JComponent)contentPanel.getComponent(0);
            }
            return (JComponent)contentPanel;
        }
        if (window instanceof JFrame) {
            JFrame jFrame = (JFrame)window;
            return (JComponent)jFrame.getContentPane();
        }
        if (window instanceof JDialog) {
            JDialog dialog = (JDialog)window;
            return (JComponent)dialog.getContentPane();
        }
        throw new UnsupportedOperationException("not implemented for " + window);
    }


    /**
     * Before creation only the field changes; ensureDialogCreated forwards it later.
     */
    public void setDefaultCloseOperation(CloseOperation defaultCloseOperation) {
        this.defaultCloseOperation = defaultCloseOperation;
        if (dialog != null) {
            dialog.setDefaultCloseOperation(getWindowCloseOperation(defaultCloseOperation));
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setDefaultCloseOperation(getWindowCloseOperation(defaultCloseOperation));
        } else if (internalFrame != null) {
            internalFrame.setDefaultCloseOperation(getWindowCloseOperation(defaultCloseOperation));
        }
    }


    public CloseOperation getDefaultCloseOperation() {
        return defaultCloseOperation;
    }


    /**
     * A null argument fails at the switch with a NullPointerException; every enum constant has its
     * own case, so the default is reached by no current constant.
     */
    private int getWindowCloseOperation(CloseOperation closeOperation) {
        switch (closeOperation) {
        case DO_NOTHING_ON_CLOSE:
            return WindowConstants.DO_NOTHING_ON_CLOSE;
        case HIDE_ON_CLOSE:
            return WindowConstants.HIDE_ON_CLOSE;
        case DISPOSE_ON_CLOSE:
            return WindowConstants.DISPOSE_ON_CLOSE;
        case EXIT_ON_CLOSE:
            return WindowConstants.EXIT_ON_CLOSE;
        default:
            return WindowConstants.DO_NOTHING_ON_CLOSE;
        }
    }


    /**
     * On an internal frame the maximize button follows the resizable flag too.
     */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        if (dialog != null) {
            dialog.setResizable(resizable);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setResizable(resizable);
        } else if (internalFrame != null) {
            internalFrame.setResizable(resizable);
            internalFrame.setMaximizable(resizable);
        }
    }


    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setTitle(title);
        } else if (internalFrame != null) {
            internalFrame.setTitle(title);
        }
    }


    /**
     * Runs from the constructor and again on creation; the default border is applied only when the
     * pane has none, so the second run keeps whatever border is there. The internal frame receives
     * the pane through setScrollableContentPane instead of setContentPane.
     */
    public void setContentPane(Container contentPane) {
        this.contentPane = contentPane;
        if (contentPane instanceof JComponent) {
            JComponent jComponent = (JComponent)contentPane;
            jComponent.putClientProperty("mgdialog.owner", owner);
            if (jComponent.getBorder() == null) {
                jComponent.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            }
        }
        if (dialog != null) {
            dialog.setContentPane(contentPane);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setContentPane(contentPane);
        } else if (internalFrame != null) {
            internalFrame.setScrollableContentPane(contentPane);
        }
    }


    public Component getContentPane() {
        return contentPane;
    }


    public boolean isModal() {
        return modal;
    }


    public JComponent getOwner() {
        return owner;
    }


    public String getTitle() {
        return title;
    }


    /**
     * Forces the backing window to exist, so after a successful ensureDialogCreated one of the
     * three branches applies.
     */
    public JRootPane getRootPane() {
        ensureDialogCreated();
        if (dialog != null) {
            return dialog.getRootPane();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getRootPane();
        } else if (internalFrame != null) {
            return internalFrame.getRootPane();
        } else {
            throw new RuntimeException("oops!?");
        }
    }


    /**
     * Keeps x and moves the top edge to the main window's top plus its top inset, e.g. a main
     * window at y=20 with a 30 px inset puts the dialog at y=50. Through setLocation this also
     * creates the dialog.
     */
    public void bringToTopOfScreen() {
        int mainWindowTop = Application.getMainWindow().getY();
        int insetTop = Application.getMainWindow().getInsets().top;
        Point location = getLocation();
        setLocation(location.x, mainWindowTop + insetTop);
    }


    /**
     * Center the dialog relative to its owner.
     */
    public void reCenter() {
        setLocationRelativeTo(getOwner());
    }


    /**
     * Determine the preferred size from the size of its contents.
     */
    public void pack() {
        // ensureDialogCreated itself calls pack; the nested call returns at once because the
        // backing field is already assigned by then.
        ensureDialogCreated();
        if (dialog != null) {
            dialog.pack();
        } else if (fullScreenDialog != null) {
            fullScreenDialog.pack();
        } else if (internalFrame != null) {
            internalFrame.pack();
        }
        // shrink the window dimensions if they are larger than the screen size
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Leaves a 40 px margin: on a 1024x768 screen the limit is 984x728, so a packed 1200x600
        // dialog exceeds it in width and is passed to setSize with MgWidgetUtils.min of both
        // sizes.
        screenSize.width -= 40;
        screenSize.height -= 40;
        final Dimension mySize = this.getSize();
        if (mySize.width > screenSize.width || mySize.height > screenSize.height) {
            setSize(MgWidgetUtils.min(mySize, screenSize));
        }
    }


    /**
     * A JDialog is centered on the internal frame that contains the owner when there is one,
     * otherwise on the owner's root; an internal frame keeps its position.
     */
    public void setLocationRelativeTo(JComponent owner) {
        ensureDialogCreated();
        if (dialog != null) {
            Component ownerWindow = MgWidgetUtils.getAncestorOfClass(JInternalFrame.class, owner);
            if (ownerWindow == null) {
                ownerWindow = SwingUtilities.getRoot(owner);
            }
            dialog.setLocationRelativeTo(ownerWindow);
        } else if (fullScreenDialog != null) {
            Component ownerWindow = SwingUtilities.getRoot(owner);
            fullScreenDialog.setLocationRelativeTo(ownerWindow);
        } else if (internalFrame != null) {
            // nothing to do
        }
    }


    /**
     * Before creation only the field changes. JDialog.setUndecorated throws once the window is
     * displayable, so this is called right after construction and must not be called on a shown
     * dialog.
     */
    public void setUndecorated(boolean undecorated) {
        this.undecorated = undecorated;
        if (dialog != null) {
            dialog.setUndecorated(undecorated);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setUndecorated(undecorated);
        } else if (internalFrame != null) {
            // nothing to do
        }
    }


    /**
     * Branch choice, e.g. a non-modal dialog whose owner lies in a JDesktopPane and is not
     * touch-decorated becomes an internal frame. A full-screen dialog needs a Dialog or Frame
     * ancestor, and the JDialog falls back to no parent when the owner is in no window. The new
     * window is assigned to its field before the settings are replayed, so the nested pack and
     * setLocationRelativeTo calls see isCreated as true and do not recurse.
     */
    private void ensureDialogCreated() {
        if (!isCreated()) {
            if (shouldCreateFullScreenDialog()) {
                Container topLevelContainer = MgWidgetUtils.getTopLevelAncestor(owner);
                if (topLevelContainer instanceof Dialog) {
                    fullScreenDialog = new FullScreenDialog((Dialog)topLevelContainer, owner, title);
                } else if (topLevelContainer instanceof Frame) {
                    fullScreenDialog = new FullScreenDialog((Frame)topLevelContainer, owner, title);
                } else {
                    throw new IllegalStateException("owner component is not yet added to a dialog or frame. topLevelContainer is " + topLevelContainer);
                }
                fullScreenDialog.addWindowListener(new MyDialogListener());
                fullScreenDialog.setIcon(icon);
                registerEscapeKeyboardAction(fullScreenDialog.getRootPane());
            } else if (shouldCreateInternalFrame()) {
                internalFrame = new MgInternalFrame(title, true, true);
                internalFrame.addInternalFrameListener(myInternalFrameListener);
                // On the internal frame the Escape binding goes on its content pane; the two
                // window kinds use their root pane.
                registerEscapeKeyboardAction((JComponent)internalFrame.getContentPane());
                // Registered with the same owner and frame that dispose later passes to
                // unregisterDialog.
                DialogTracker.getInstance().registerDialog(owner, internalFrame);
            } else {
                Container topLevelContainer = MgWidgetUtils.getTopLevelAncestor(owner);
                if (topLevelContainer == null) {
                    dialog = new FixedJDialog((Frame)null, title, modal);
                } else if (topLevelContainer instanceof Dialog) {
                    dialog = new FixedJDialog((Dialog)topLevelContainer, title, modal);
                } else if (topLevelContainer instanceof Frame) {
                    dialog = new FixedJDialog((Frame)topLevelContainer, title, modal);
                } else {
                    throw new IllegalStateException("topLevelContainer is neither a Frame nor a Dialog!?");
                }
                dialog.addWindowListener(new MyDialogListener());
                registerEscapeKeyboardAction(dialog.getRootPane());
            }
            // Replays the settings stored by the setters, which until now only changed fields.
            setUndecorated(undecorated);
            setContentPane(contentPane);
            setResizable(resizable);
            setSizeAndPositionSaveable(sizeAndPositionSaveable);
            setDefaultCloseOperation(defaultCloseOperation);
            // Internal frames are neither packed nor centered here; they keep the size and
            // location MgInternalFrame gives them.
            if (!shouldCreateInternalFrame()) {
                pack();
                setLocationRelativeTo(owner);
            }
        }
    }


    /**
     * The binding is added only if DISPOSE_ON_CLOSE is set when the window is built; with
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, Escape works while focus is anywhere inside comp.
     */
    private void registerEscapeKeyboardAction(JComponent comp) {
        if (getDefaultCloseOperation() == DISPOSE_ON_CLOSE) {
            // press escape key to close this dialog
            comp.registerKeyboardAction(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            }, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }


    /**
     * A full-screen dialog needs the owner inside a window; an owner in no window gets the JDialog,
     * which has an ownerless fallback.
     */
    private boolean shouldCreateFullScreenDialog() {
        return TouchScreenUtils.isDecorated(owner) && MgWidgetUtils.getTopLevelAncestor(owner) != null;
    }


    /**
     * Modal dialogs never become internal frames; a non-modal one does only when the owner has a
     * desktop pane ancestor.
     */
    private boolean shouldCreateInternalFrame() {
        return !modal && JOptionPane.getDesktopPaneForComponent(owner) != null;
    }


    private boolean isCreated() {
        return dialog != null || fullScreenDialog != null || internalFrame != null;
    }


    /**
     * The dialog enters openDialogs before creation, so the logout loop can reach it even while a
     * modal JDialog's setVisible(true) is blocking. For a JDialog the saved size and position are
     * loaded just before it is shown. setVisible(false) disposes instead of hiding, so a later
     * show builds a new window.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            openDialogs.add(this);
        }
        ensureDialogCreated();
        if (dialog != null) {
            if (visible) {
                FrameSizeAndPositionSaver.INSTANCE.loadSettings(dialog);
                dialog.setVisible(true);
            } else {
                dispose();
            }
        } else if (fullScreenDialog != null) {
            if (visible) {
                fullScreenDialog.setVisible(true);
            } else {
                dispose();
            }
        } else if (internalFrame != null) {
            if (visible) {
                JDesktopPane desktopPane = JOptionPane.getDesktopPaneForComponent(owner);
                // The internal frame is added to the desktop pane on each show, since dispose
                // detaches it.
                desktopPane.add(internalFrame);
                internalFrame.setVisible(true);
            } else {
                dispose();
            }
        }
        // The check also runs after setVisible(false), and nothing here resets the flag, so any
        // later setVisible call on a logged-out dialog throws as well.
        if (closedByLogout) {
            // unwind the stack so the caller of a modal dialog
            // returns immediately
            throw new DialogClosedByLogoutException();
        }
    }


    /**
     * Does not create the window; false before creation or after dispose.
     */
    public boolean isVisible() {
        if (dialog != null) {
            return dialog.isVisible();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.isVisible();
        } else if (internalFrame != null) {
            return internalFrame.isVisible();
        } else {
            return false;
        }
    }


    /**
     * Origin before creation, since this getter never builds the window.
     */
    public Point getLocation() {
        if (dialog != null) {
            return dialog.getLocation();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getLocation();
        } else if (internalFrame != null) {
            return internalFrame.getLocation();
        } else {
            return new Point(0, 0);
        }
    }


    public void setLocation(int x, int y) {
        setLocation(new Point(x, y));
    }


    public void setLocation(Point p) {
        ensureDialogCreated();
        if (dialog != null) {
            dialog.setLocation(p);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setLocation(p);
        } else if (internalFrame != null) {
            internalFrame.setLocation(p);
        }
    }


    /**
     * Creating the window first means the preferred size reflects the packed content.
     */
    public Dimension getPreferredSize() {
        ensureDialogCreated();
        if (dialog != null) {
            return dialog.getPreferredSize();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getPreferredSize();
        } else if (internalFrame != null) {
            return internalFrame.getPreferredSize();
        } else {
            throw new InternalError();
        }
    }


    public Dimension getMinimumSize() {
        ensureDialogCreated();
        if (dialog != null) {
            return dialog.getMinimumSize();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getMinimumSize();
        } else if (internalFrame != null) {
            return internalFrame.getMinimumSize();
        } else {
            throw new InternalError();
        }
    }


    public void setSize(Dimension d) {
        ensureDialogCreated();
        if (dialog != null) {
            dialog.setSize(d);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setSize(d);
        } else if (internalFrame != null) {
            internalFrame.setSize(d);
        }
    }


    public void setPreferredSize(Dimension d) {
        ensureDialogCreated();
        if (dialog != null) {
            dialog.setPreferredSize(d);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setPreferredSize(d);
        } else if (internalFrame != null) {
            internalFrame.setPreferredSize(d);
        }
    }


    public void setMinimumSize(Dimension d) {
        ensureDialogCreated();
        if (dialog != null) {
            dialog.setMinimumSize(d);
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setMinimumSize(d);
        } else if (internalFrame != null) {
            internalFrame.setMinimumSize(d);
        }
    }


    public int getWidth() {
        if (dialog != null) {
            return dialog.getWidth();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getWidth();
        } else if (internalFrame != null) {
            return internalFrame.getWidth();
        } else {
            return 0;
        }
    }


    public int getHeight() {
        if (dialog != null) {
            return dialog.getHeight();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getHeight();
        } else if (internalFrame != null) {
            return internalFrame.getHeight();
        } else {
            return 0;
        }
    }


    /**
     * Only the full-screen dialog displays the icon; the value is kept so it can be handed over
     * when that dialog is created.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
        if (dialog != null) {
            // ignored
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setIcon(icon);
        } else if (internalFrame != null) {
            // ignored
        }
    }


    public void addDialogListener(MgDialogListener listener) {
        listenerList.add(MgDialogListener.class, listener);
    }


    public void removeDialogListener(MgDialogListener listener) {
        listenerList.remove(MgDialogListener.class, listener);
    }


    public boolean isClosedByLogout() {
        return closedByLogout;
    }


    public void setClosedByLogout(boolean closedByLogout) {
        this.closedByLogout = closedByLogout;
    }


    /**
     * Removal from openDialogs comes first, so the logout loop always progresses. After the
     * backing field is cleared, a repeated call (for example from windowClosed or
     * internalFrameClosed) finds all three fields null and does nothing further.
     */
    public void dispose() {
        openDialogs.remove(this);
        if (dialog != null) {
            dialog.dispose();
            // Called on the JDialog after it is disposed and before the reference is dropped.
            JdkModalDialogBug6568965Fixer.cleanupAfterHide(dialog);
            dialog = null;
        } else if (fullScreenDialog != null) {
            fullScreenDialog.setVisible(false);
            fullScreenDialog.dispose();
            fullScreenDialog = null;
        } else if (internalFrame != null) {
            JInternalFrame myInternalFrame = internalFrame;
            // cleared before disposing, so a dispose() triggered by the
            // frame's closed event finds nothing left to dispose
            internalFrame = null;
            myInternalFrame.dispose();
            // The listener is removed only after dispose, because JInternalFrame.dispose fires its
            // closed event synchronously, and that event is what makes this listener fire
            // dialogClosed.
            myInternalFrame.removeInternalFrameListener(myInternalFrameListener);

            DialogTracker.getInstance().unregisterDialog(owner, myInternalFrame);
        }
    }


    /**
     * Zero size before creation; pack compares against this.
     */
    public Dimension getSize() {
        if (dialog != null) {
            return dialog.getSize();
        } else if (fullScreenDialog != null) {
            return fullScreenDialog.getSize();
        } else if (internalFrame != null) {
            return internalFrame.getSize();
        } else {
            return new Dimension(0, 0);
        }
    }


    public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
        return listenerList.getListeners(listenerType);
    }


    /**
     * An internal frame is also selected, and a vetoed selection is rethrown unchecked.
     */
    public void toFront() {
        if (dialog != null) {
            dialog.toFront();
        } else if (fullScreenDialog != null) {
            fullScreenDialog.toFront();
        } else if (internalFrame != null) {
            internalFrame.toFront();
            try {
                internalFrame.setSelected(true);
            } catch (PropertyVetoException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Stored so creation can apply it; FrameSizeAndPositionSaver receives the flag for whichever
     * window kind exists.
     */
    public void setSizeAndPositionSaveable(boolean saveable) {
        this.sizeAndPositionSaveable = saveable;
        if (dialog != null) {
            FrameSizeAndPositionSaver.setSaveable(dialog, saveable);
        } else if (fullScreenDialog != null) {
            FrameSizeAndPositionSaver.setSaveable(fullScreenDialog, saveable);
        } else if (internalFrame != null) {
            FrameSizeAndPositionSaver.setSaveable(internalFrame, saveable);
        }
    }


    /**
     * Each pass closes the dialog currently last in the set, and dispose removes it, so the loop
     * ends once the set is empty. Setting closedByLogout before dispose lets a caller blocked in a
     * modal setVisible(true) resume and get DialogClosedByLogoutException.
     */
    public static void closeOpenDialogsBecauseOfLogout() {
        while (!openDialogs.isEmpty()) {
            try {
                MgDialog dialog = getLastOpenDialog();
                LOG.info("Closing dialog on logout: " + dialog.getTitle());
                dialog.setClosedByLogout(true);
                dialog.dispose();
            } catch (NoSuchElementException e) {
                // Logged only, and the loop then tries again with whatever the set still holds.
                LOG.warn("Ignoring NoSuchElementException", e);
            }
        }
    }


    /**
     * Copies the set into a list to reach its last element; only called while the set is
     * non-empty, since on an empty set get(-1) would throw.
     */
    private static MgDialog getLastOpenDialog() {
        return new ArrayList<MgDialog>(openDialogs).get(openDialogs.size() - 1);
    }


    /**
     * Shared by the JDialog and the full-screen dialog; the internal frame uses
     * MyInternalFrameListener instead.
     */
    private class MyDialogListener extends WindowAdapter {

        /**
         * Whether the window actually closes depends on the default close operation; with
         * DO_NOTHING_ON_CLOSE it stays open and dialogClosing listeners decide.
         */
        @Override
        public void windowClosing(WindowEvent e) {
            // this is the X on the dialog's title bar
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

            // fire after the focus owner has been cleared:
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    MgDialogEvent event = new MgDialogEvent(MgDialog.this);
                    for (MgDialogListener listener : listenerList.getListeners(MgDialogListener.class)) {
                        listener.dialogClosing(event);
                    }
                }
            });
        }


        /**
         * Runs when the window was disposed by any path, including DISPOSE_ON_CLOSE, so dispose is
         * called to clear this wrapper's state before listeners learn of the close.
         */
        @Override
        public void windowClosed(WindowEvent e) {
            dispose();
            fireDialogClosed();
        }


        @Override
        public void windowOpened(WindowEvent e) {
            fireDialogOpened();
        }
    }

    private class MyInternalFrameListener extends InternalFrameAdapter {

        /**
         * Unlike the window listener, dialogClosing is fired immediately here, with no focus
         * clearing and no deferral.
         */
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            MgDialogEvent event = new MgDialogEvent(MgDialog.this);
            for (MgDialogListener listener : listenerList.getListeners(MgDialogListener.class)) {
                listener.dialogClosing(event);
            }
        }


        /**
         * Reached from dispose itself, after the frame field is already null, so the nested
         * dispose does nothing and only dialogClosed is fired.
         */
        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            dispose();
            fireDialogClosed();
        }


        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            fireDialogOpened();
        }
    }


    /**
     * getListeners returns a new array, so a listener may remove itself during the callback
     * without disturbing the loop.
     */
    private void fireDialogClosed() {
        MgDialogEvent event = new MgDialogEvent(MgDialog.this);
        for (MgDialogListener listener : listenerList.getListeners(MgDialogListener.class)) {
            listener.dialogClosed(event);
        }
    }


    private void fireDialogOpened() {
        MgDialogEvent event = new MgDialogEvent(MgDialog.this);
        for (MgDialogListener listener : listenerList.getListeners(MgDialogListener.class)) {
            listener.dialogOpened(event);
        }
    }

    /**
     * A JDialog that is not resized below its minimum size.
     */
    private class FixedJDialog extends JDialog {

        public FixedJDialog(Frame frame, String title, boolean modal) {
            super(frame, title, modal);
        }


        public FixedJDialog(Dialog dialog, String title, boolean modal) {
            super(dialog, title, modal);
        }


        /**
         * After each resize, any dimension below the minimum is raised back to it, e.g. with a
         * 300x200 minimum, dragging to 250x400 makes the dialog 300x400.
         */
        @Override
        protected void processComponentEvent(ComponentEvent e) {
            super.processComponentEvent(e);
            if (e.getID() == ComponentEvent.COMPONENT_RESIZED) {
                Dimension size = this.getSize();
                Dimension minSize = this.getMinimumSize();
                if (minSize != null) {
                    if (size.width < minSize.width || size.height < minSize.height) {
                        this.setSize(Math.max(minSize.width, size.width) + (size.width - size.width), Math.max(minSize.height, size.height)
                                + (size.height - size.height));
                    }
                }
            }
        }
    }
}
