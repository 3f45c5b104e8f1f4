package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.ResizeLabel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.ImagePanel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.util.JdkModalDialogBug6568965Fixer;
import si.quasara.common.util.TouchScreenUtils;

/**
 * A special undecorated modal dialog, which imitates the&nbsp;<code>JSheetDialog</code>&nbsp;like behavior. It has its own title bar,
 * blocks its owner with a glass pane and is maximized when its content is big.
 */
public class FullScreenDialog extends JDialog {

    public static final Logger LOG = Logger.getLogger(FullScreenDialog.class);
    private static final String JSHEET_DIALOG_TOP_MOST_LAYER = "JSheetDialog.topMostLayer";
    private JPanel contentPaneFrame;
    private Component contentPane;
    private ResizeLabel resizeLabel;
    private JComponent ownerComponent;
    private GlassPane glassPane;
    private Icon icon;
    private JLabel titleLabel;
    private JClose closeButton;

    /**
     * Constructs a new titled, modal dialog.
     *
     * @param ownerFrame the parent frame
     * @param owner the owner component; cannot be null
     * @param title the String to display in the dialog's title bar
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public FullScreenDialog(Frame ownerFrame, JComponent owner, String title) throws HeadlessException {
        super(ownerFrame, title, true);
        initDialog(owner);
    }

    /**
     * Constructs a new titled, modal dialog.
     *
     * @param ownerDialog the parent dialog
     * @param owner the owner component; cannot be null
     * @param title the String to display in the dialog's title bar
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public FullScreenDialog(Dialog ownerDialog, JComponent owner, String title) throws HeadlessException {
        super(ownerDialog, title, true);
        initDialog(owner);
    }

    /**
     * Constructs a new untitled, modal dialog.
     *
     * @param ownerDialog the parent dialog
     * @param owner the owner component; cannot be null
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public FullScreenDialog(Dialog ownerDialog, JComponent owner) throws HeadlessException {
        super(ownerDialog, true);
        initDialog(owner);
    }

    /**
     * Constructs a new untitled, modal dialog.
     *
     * @param ownerFrame the parent frame
     * @param owner the owner component; cannot be null
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public FullScreenDialog(Frame ownerFrame, JComponent owner) throws HeadlessException {
        super(ownerFrame, true);
        initDialog(owner);
    }

    /**
     * Builds the layout: title bar north, caller's content in contentPaneFrame, resize grip south.
     */
    private void initDialog(JComponent owner) {
        if (owner == null) {
            throw new NullPointerException("owner should not be null!");
        }

        ownerComponent = owner;
        // Calls super because this class ignores setUndecorated. It must happen before the dialog
        // becomes displayable.
        super.setUndecorated(true);

        JPanel contentPane = new ImagePanel(null, AdvantikConstants.CASH_REGISTER_DIALOG_BACKGROUND_COLOR, null, ImagePanel.StretchMode.FILL);
        contentPane.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

        /*
         * Title
         */

        // background
        JPanel titlePanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Color prevColor = g.getColor();
                // Alpha 153 of 255 is 60% opaque white over the dialog background. The previous
                // color is restored so later painting is not tinted.
                g.setColor(new Color(255, 255, 255, 153));
                Dimension size = getSize();
                g.fillRect(0, 0, size.width, size.height);
                g.setColor(prevColor);
                super.paintComponent(g);
            }
        };
        titlePanel.setBorder(BorderFactory.createCompoundBorder(new MgLineBorder(Color.BLACK, false, false, true, false),
                BorderFactory.createEmptyBorder(0, 10, 0, 10)));
        contentPane.add(titlePanel, BorderLayout.NORTH);

        // title's label
        titleLabel = createTitleLabel(getTitle());
        titlePanel.add(titleLabel, BorderLayout.CENTER);

        // make the title draggable (move the whole dialog)
        MoveMouseAdapter moveMouseAdapter = new MoveMouseAdapter(this);
        titleLabel.addMouseListener(moveMouseAdapter);
        titleLabel.addMouseMotionListener(moveMouseAdapter);

        // close button
        closeButton = new JClose();
        // Not focusable, so clicking it does not take focus from the content.
        closeButton.setFocusable(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        closeButton.setIconVisible(true);
        closeButton.setTextVisible(false);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only HIDE_ON_CLOSE and DISPOSE_ON_CLOSE act. With DO_NOTHING_ON_CLOSE the button
                // is hidden anyway.
                switch (getDefaultCloseOperation()) {
                    case JDialog.HIDE_ON_CLOSE:
                        setVisible(false);
                        break;
                    case JDialog.DISPOSE_ON_CLOSE:
                        dispose();
                        break;
                }
            }
        });
        titlePanel.add(closeButton, BorderLayout.EAST);

        /*
         * Content
         */
        contentPaneFrame = new JPanel(new BorderLayout());
        contentPane.add(contentPaneFrame);

        /*
         * Bottom line
         */
        ResizeMouseAdapter resizeMouseAdapter = new ResizeMouseAdapter();
        resizeLabel = new ResizeLabel();
        resizeLabel.addMouseListener(resizeMouseAdapter);
        resizeLabel.addMouseMotionListener(resizeMouseAdapter);
        contentPane.add(new RightAlignedPanel(resizeLabel), BorderLayout.SOUTH);

        // don't use this dialog's own <code>setContentPane</code>
        super.setContentPane(contentPane);

        if (TouchScreenUtils.isDecorated(ownerComponent)) {
            TouchScreenUtils.decorate(contentPane);
        }

        // Both overrides touch closeButton and resizeLabel, so they must run after those are
        // built. By default there is no close button and no resize grip.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
    }

    @Override
    public void setDefaultCloseOperation(int operation) {
        super.setDefaultCloseOperation(operation);
        // The close button is shown only when closing does something.
        closeButton.setVisible(operation != WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Shows or hides the dialog depending on the value of parameter visible.
     * <p>
     * If the value is true, a glass pane is placed in the owner's JLayeredPane at JLayeredPane.DRAG_LAYER to block the owner; it is removed
     * again when the dialog is closed.
     * <p>
     * If the value is false, the dialog is hidden.
     *
     * @param visible true to show the dialog, otherwise hide the dialog
     * @see java.awt.Component#setVisible
     * @see javax.swing.JLayeredPane
     */
    @Override
    public void setVisible(boolean visible) {
        // Repeated calls with the same value return early, so showing twice does not add a second
        // glass pane.
        if (isVisible() == visible) {
            return;
        }

        if (visible) {
            // Throws IllegalStateException unless the owner is a JFrame or JDialog.
            JRootPane ownerRootPane = getOwnerRootPane();

            // Block the owner with a GlassPane in its JLayeredPane
            glassPane = new GlassPane(true);
            // DRAG_LAYER is the highest of the standard layers, so the glass pane also covers
            // popups in the owner.
            ownerRootPane.getLayeredPane().add(glassPane, JLayeredPane.DRAG_LAYER);
            Dimension size = ownerRootPane.getSize();
            // Sized once to the owner's root pane at show time.
            glassPane.setSize(size);
            glassPane.setVisible(true);

            // Add a window listener so that we can remove the GlassPane on window
            // close
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Unregistered on first use so this cleanup runs once per show.
                    removeWindowListener(this);

                    // Remove the GlassPane
                    removeGlassPane();
                }
            });
        }

        // For this modal dialog, showing blocks until it is hidden. The glass pane and listener
        // must be in place before this call.
        super.setVisible(visible);

        if (!visible) {
            removeGlassPane();
            JdkModalDialogBug6568965Fixer.cleanupAfterHide(this);
        }
    }

    private void removeGlassPane() {
        if (glassPane == null) {
            return;
        }
        JRootPane ownerRootPane = getOwnerRootPane();
        ownerRootPane.getLayeredPane().remove(glassPane);
        ownerRootPane.repaint();
        glassPane = null;
    }

    @Override
    public void dispose() {
        super.dispose();
        JdkModalDialogBug6568965Fixer.cleanupAfterHide(this);
    }

    public JComponent getOwnerComponent() {
        return ownerComponent;
    }

    private JRootPane getOwnerRootPane() {
        Window ownerWindow = getOwner();
        if (ownerWindow instanceof JFrame) {
            JFrame frame = (JFrame) ownerWindow;
            return frame.getRootPane();
        } else if (ownerWindow instanceof JDialog) {
            JDialog dialog = (JDialog) ownerWindow;
            return dialog.getRootPane();
        } else {
            throw new IllegalStateException("ownerWindow is neither a JFrame nor a JDialog");
        }
    }

    /**
     * Ignored; the dialog is always displayed undecorated.
     */
    @Override
    public void setUndecorated(boolean undecorated) {
        // do nothing
    }

    /**
     * Sets whether this dialog can be resized by the user.
     * <p>
     *
     * @param resizable <code>true</code> if dialog can be resized, otherwise <code>false</code>
     */
    @Override
    public void setResizable(boolean resizable) {
        // Resizability is kept only as the grip's visibility. When the grip is hidden, a 5-pixel
        // empty bottom border takes its place.
        resizeLabel.setVisible(resizable);
        contentPaneFrame.setBorder(BorderFactory.createEmptyBorder(0, 0, resizable ? 0 : 5, 0));
    }

    /**
     * Returns the <code>resizable</code> property of this dialog.
     *
     * @see #setResizable
     */
    @Override
    public boolean isResizable() {
        return resizeLabel.isVisible();
    }

    @Override
    public void setContentPane(Container contentPane) {
        // Replaces the previous content instead of stacking it.
        if (contentPane == null) {
            throw new NullPointerException("contentPane is null");
        }
        if (this.contentPane != null) {
            contentPaneFrame.remove(this.contentPane);
        }
        this.contentPane = contentPane;
        contentPaneFrame.add(contentPane);

        // Big content maximizes at once, before any pack().
        if (isContentPaneBig()) {
            maximize();
        }
    }

    public boolean isContentPaneBig() {
        // Big only when both the form is big and the workstation runs in full-screen mode.
        return MgWidgetUtils.isBigPosForm(contentPane)
                && Workstation.currentWorkstation().isFullScreenMode();
    }

    /**
     * Creates a <code>JLabel</code> to display the title of the dialog
     *
     * @param title the <code>String</code> to be displayed in the label
     * @return <code>JLabel</code> containing the title
     */
    private JLabel createTitleLabel(String title) {
        // Every font passed to setFont is scaled by 1.25, e.g. 12 pt becomes 15 pt. Passing the
        // label's own font back scales it again.
        JLabel titleLabel = new JLabel(title) {
            @Override
            public void setForeground(Color fg) {
                // Title's color is final
            }

            @Override
            public void setFont(Font font) {
                // enlarge font
                super.setFont(font.deriveFont(font.getSize2D() * 1.25f));
            }
        };
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setIconTextGap(10);
        // mark the title label as touchable
        titleLabel.putClientProperty("Touchable", Boolean.TRUE);
        return titleLabel;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        titleLabel.setIcon(icon);
    }

    private void maximize() {
        // A maximized dialog hides its resize grip.
        setResizable(false);

        if (Application.isFullScreenEmulated()) {
            Point point = Application.getMainWindow().getLocation();
            // Inset inside the emulated screen. For a 1024x768 main window at (0,0), the dialog
            // goes to (28,90) with size 968x688.
            setLocation(new Point(point.x + 28, point.y + 90));

            Dimension size = Application.getMainWindow().getSize();
            setSize(new Dimension(size.width - 56, size.height - 80));
        } else {
            setSize(Toolkit.getDefaultToolkit().getScreenSize());
        }
    }

    /**
     * Adjusts the size of this window to fit the preferred size and layouts of its subcomponents,
     * or maximizes it when its content is big.
     */
    @Override
    public void pack() {
        // Go full screen if the content form is too big anyway
        if (isContentPaneBig()) {
            maximize();
        } else {
            super.pack();
        }
    }

    /**
     * Resizes the dialog by dragging the grip in the bottom line. It does nothing while the grip
     * is hidden or the content is big.
     */
    private class ResizeMouseAdapter extends MouseAdapter
            implements MouseMotionListener {
        /**
         * <code>Point</code> representing the location of the mouse relative to the bottom right hand corner of the dialog when
         * the mouse button was pressed. Used for calculating the change in the location of the mouse as the mouse is dragged
         */
        private Point clickOffset;

        /*
         * Locate the point of the mouse click relative to the bottom right hand
         * corner of this dialog, which is the corner used to resize it.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            if (isContentPaneBig()) {
                return;
            }
            if (isEnabled()) {
                Component resizePanel = (Component) e.getSource();
                Point bottomRightCornerLocation = new Point(getLocationOnScreen().x + getSize().width, getLocationOnScreen().y + getSize().height);
                Point mouseLocation = new Point(resizePanel.getLocationOnScreen().x + e.getPoint().x, resizePanel.getLocationOnScreen().y
                        + e.getPoint().y);
                // Keeps the gap between cursor and corner, so the corner does not jump to the
                // cursor. Example: corner (500,400), click (495,396) gives offset (5,4).
                clickOffset = new Point(bottomRightCornerLocation.x - mouseLocation.x, bottomRightCornerLocation.y - mouseLocation.y);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        /*
         * Resize the dialog on mouse dragged
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            // locks the size to the maximum
            if (isContentPaneBig()) {
                return;
            }
            // A drag with no recorded press is ignored.
            if (clickOffset == null) {
                return;
            }
            if (isEnabled()) {
                Component resizePanel = (Component) e.getSource();
                Point mouseLocation = new Point(resizePanel.getLocationOnScreen().x + e.getPoint().x, resizePanel.getLocationOnScreen().y
                        + e.getPoint().y);
                int panelX = getLocationOnScreen().x;
                int panelY = getLocationOnScreen().y;
                // Width and height follow the cursor plus the press offset, clamped between the
                // minimum and maximum sizes. Example: dialog at (100,100), cursor (605,456) and
                // offset (5,4) give 510x360.
                setSize(
                        MgWidgetUtils.minmax(
                                getMinimumSize(),
                                new Dimension(mouseLocation.x + clickOffset.x - panelX, mouseLocation.y + clickOffset.y - panelY),
                                getMaximumSize()
                        )
                );
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        public boolean isEnabled() {
            // Resizing is allowed exactly when the dialog reports itself resizable.
            return FullScreenDialog.this.resizeLabel.isVisible();
        }
    }

    /**
     * MoveMouseAdapter moves the dialog passed to the constructor when the component it listens on is pressed and dragged. It must be
     * added both as a mouse listener and as a mouse motion listener.
     */
    private static class MoveMouseAdapter extends MouseAdapter
            implements MouseMotionListener {

        private FullScreenDialog dialog;

        public MoveMouseAdapter(FullScreenDialog dialog) {
            this.dialog = dialog;
        }

        private Point startMouseLocation;
        private Point startComponentLocation;

        @Override
        public void mousePressed(MouseEvent e) {
            // Screen coordinates are used because event coordinates are relative to the label,
            // which moves with the dialog.
            startMouseLocation = MouseInfo.getPointerInfo().getLocation();
            startComponentLocation = dialog.getLocation();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // A drag with no recorded press is ignored.
            if (startMouseLocation == null) {
                return;
            }
            Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
            Point offset = new Point(mouseLocation.x - startMouseLocation.x, mouseLocation.y - startMouseLocation.y);
            Point newLoc = new Point(startComponentLocation.x + offset.x, startComponentLocation.y + offset.y);
            dialog.setLocation(newLoc.x, newLoc.y);
        }
    }
}
