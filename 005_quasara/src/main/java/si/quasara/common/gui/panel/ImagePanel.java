package si.quasara.common.gui.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import si.quasara.blagajna.common.gui.TotalPanel;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Wrapper for a JPanel with a background image. Background image can be
 * stretched or resized as required. Doesn't support 'centered' mode, since
 * every component can be aligned on the image. This panel makes its descendants
 * transparent, except for instances of: <br>
 * JButton, JToggleButton (but not JRadioButton or JCheckBox), JComboBox, JTextField,
 * JTable, JToolBar, JTabbedPane, JScrollBar, JScrollPane, JProgressBar, TotalPanel,
 * OrderLinesTableHeaderPanel, JInternalFrame.<br>
 * <p/>
 * Components inside a JInternalFrame, components with the 'MustRemainOpaque'
 * client property set to true and components with a non-null, alpha&lt;255
 * background color are left opaque as well.
 */
public class ImagePanel extends JPanel {

    /**
     * Constant false, so paintComponent always takes the direct-draw branch; the cached branch is
     * reached only by paintImage callers that pass true.
     */
    public static final boolean USE_CACHING = false;

    /**
     * Components which set this client property to 'true' will not have their
     * opacity set to false.
     */
    public static final String MUST_REMAIN_OPAQUE = "MustRemainOpaque";

    /**
     * Makes components added to this panel (and their descendants) transparent.
     */
    private static final ContainerListener TRANSPARENCY_SETTING_LISTENER = new MyContainerListener();

    /**
     * When null, paintComponent falls back to plain JPanel painting with the background colour.
     */
    private Image backgroundImage;

    /**
     * How the image is stretched over the panel
     */
    private StretchMode stretchMode;
    /**
     * Fraction of the free space (component size minus drawn image size) placed before the image,
     * so 0.5 centres the image on that axis.
     */
    private float horizontalAlignment;
    private float verticalAlignment;

    /**
     * Creates an image panel with top-left aligned image filling this container
     *
     * @param backgroundImage background image
     * @param backgroundColor background color to be used if the workstation doesn't show background images
     */
    public ImagePanel(Image backgroundImage, Color backgroundColor) {
        this(backgroundImage, backgroundColor, null);
    }

    /**
     * Creates an image panel with top-left aligned image filling this container
     *
     * @param backgroundImage background image
     * @param backgroundColor background color to be used if the workstation doesn't show background images
     * @param content         main component to be placed on top of this panel
     */
    public ImagePanel(Image backgroundImage, Color backgroundColor, JComponent content) {
        this(backgroundImage, backgroundColor, content, StretchMode.FILL);
    }

    /**
     * Creates an image panel with top-left aligned image
     *
     * @param backgroundImage background image
     * @param backgroundColor background color to be used if the workstation
     *                        doesn't show background images
     * @param content         main component to be placed on top of this panel
     * @param stretchMode     stretch mode
     */
    public ImagePanel(Image backgroundImage, Color backgroundColor, JComponent content, StretchMode stretchMode) {
        this(backgroundImage, backgroundColor, content, stretchMode, 0.0f, 0.0f);
    }

    /**
     * Creates an image panel
     *
     * @param backgroundImage   background image
     * @param backgroundColor   background color to be used if the workstation
     *                          doesn't show background images
     * @param content           main component to be put on top of this panel
     * @param stretchMode       stretch mode
     * @param horizontalAlign   horizontal alignment, in range [0.0,1.0], 0.0 is
     *                          left, 0.5 is center, 1.0 is right
     * @param verticalAlignment vertical alignment, in range [0.0,1.0], 0.0 is top,
     *                          0.5 is center, 1.0 is bottom
     */
    public ImagePanel(Image backgroundImage, Color backgroundColor, JComponent content, StretchMode stretchMode,
                      float horizontalAlign, float verticalAlignment) {

        // A BorderLayout places content added with add(Component) in CENTER, so it fills the
        // panel.
        super(new BorderLayout());

        this.stretchMode = stretchMode;
        this.horizontalAlignment = horizontalAlign;
        this.verticalAlignment = verticalAlignment;

        // The listener is registered before the content is added, so the content passes through
        // componentAdded and is made transparent too.
        addContainerListener(TRANSPARENCY_SETTING_LISTENER);

        // With no current workstation the image is shown. With no image, or when the workstation
        // hides images, backgroundImage stays null and only the colour is used.
        Workstation currentWorkstation = Workstation.currentWorkstation();
        boolean showBackground = backgroundImage != null
                && (currentWorkstation == null || currentWorkstation.isShowBackgroundImage());

        if (showBackground) {
            setBackgroundImage(backgroundImage);
        } else {
            setBackground(backgroundColor);
        }


        if (content != null)
            add(content);
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Revalidates and repaints so the change shows at once. Passing null switches the panel back
     * to painting its background colour.
     */
    public void setBackgroundImage(Image backgroundImage) {
        this.backgroundImage = backgroundImage;
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {

        if (getBackgroundImage() != null) {
            paintImage(g, this, backgroundImage, stretchMode, horizontalAlignment, verticalAlignment, USE_CACHING);
        } else {
            super.paintComponent(g);
        }
    }

    /**
     * Static, so other components can paint an image the same way. Image.getWidth(null) returns -1
     * while the size is not yet known, so the image should be loaded before painting. A null
     * stretchMode fails in the switch.
     */
    public static void paintImage(Graphics g, JComponent c, Image image, StretchMode stretchMode,
                                  float horizontalAlignment, float verticalAlignment, boolean useCaching) {

        int compWidth = c.getWidth();
        int compHeight = c.getHeight();
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        int dWidth;
        int dHeight;

        // determine the image dWidth and dHeight
        switch (stretchMode) {
            case FILL:
                dWidth = compWidth;
                dHeight = compHeight;
                break;
            case FIT:
            case FILL_PRESERVE_ASPECT:
                float imageAspectRatio = (float) imageWidth / imageHeight;
                float xImageScaleFactor = (float) compWidth / imageWidth;
                float yImageScaleFactor = (float) compHeight / imageHeight;
                // FIT takes the smaller factor so the whole image fits. FILL_PRESERVE_ASPECT takes
                // the larger factor so the image covers the component. Example: an 800x600
                // component and a 400x400 image give factors 2.0 and 1.5, so FIT draws 600x600 and
                // FILL_PRESERVE_ASPECT draws 800x800. Float division means a zero image dimension
                // gives infinity or NaN, not an exception.
                float imageScaleFactor = stretchMode == StretchMode.FIT ? Math.min(xImageScaleFactor, yImageScaleFactor)
                        : Math.max(xImageScaleFactor, yImageScaleFactor);
                dWidth = (int) (imageScaleFactor * imageWidth);
                dHeight = (int) (imageScaleFactor * imageHeight);
                break;
            default:
                throw new RuntimeException("unknown stretchMode");
        }

        // figure out the x1, y1 ... coordinates
        int dx1 = (int) ((compWidth - dWidth) * horizontalAlignment);
        // Offset is the free space times the alignment. For example, FIT at 600x600 in 800x600
        // with alignment 0.5 gives dx1 = 100, dy1 = 0. With FILL_PRESERVE_ASPECT the free space is
        // negative, so the image starts left of or above the component and is clipped.
        int dy1 = (int) ((compHeight - dHeight) * verticalAlignment);
        int dx2 = dx1 + dWidth;
        int dy2 = dy1 + dHeight;

        if (useCaching) {
            Image cachedImage = (Image) c.getClientProperty("CachedImage");

            // The cache is stored as a client property on the component and is compared only by
            // drawn size, so it is rebuilt when the component is resized.
            if (cachedImage == null || cachedImage.getWidth(null) != dWidth
                    || cachedImage.getHeight(null) != dHeight) {
                cachedImage = new BufferedImage(dWidth, dHeight, BufferedImage.TYPE_INT_RGB);
                Graphics imageGraphics = cachedImage.getGraphics();
                ((Graphics2D) imageGraphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                imageGraphics.drawImage(image, 0, 0, dWidth, dHeight, 0, 0, imageWidth, imageHeight, null);
                // This Graphics belongs to the off-screen image and not to a paint cycle, so it
                // must be disposed here.
                imageGraphics.dispose();
                c.putClientProperty("CachedImage", cachedImage);
            }

            g.drawImage(cachedImage, dx1, dy1, null);
        } else {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // paint the image
            g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, imageWidth, imageHeight, null);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
    }

    public enum StretchMode {
        /**
         * Stretches the image to fill the component
         */
        FILL,

        /**
         * Stretches the image to fill the component, preserving the image aspect
         * ratio. Some image sections are clipped if the container aspect ratio
         * differs from the image's.
         */
        FILL_PRESERVE_ASPECT,

        /**
         * Stretches the image so that it fits inside the component, preserving
         * aspect ratio. It is possible that some areas of the ImagePanel will not
         * be covered by the image.
         */
        FIT
    }

    /**
     * One shared instance is registered on every container in the tree that may be decorated, so
     * components added later at any depth are made transparent too.
     */
    private static class MyContainerListener implements ContainerListener {

        @Override
        public void componentAdded(ContainerEvent e) {
            // Both steps walk the whole added subtree, not just the direct child.
            addMeAsListenerToDescendants(e.getChild());
            decorateDescendants(e.getChild());
        }

        public void decorateDescendants(Component component) {
            if (component instanceof JComponent) {
                JComponent jComponent = (JComponent) component;
                // Returning before the recursion keeps the children of an opaque-required
                // component, such as the contents of a scroll pane or table, as they are.
                if (mustRemainOpaque(jComponent)) {
                    return;
                }

                if (component instanceof JLabel || component instanceof JRadioButton || component instanceof JCheckBox
                        || component instanceof JTextArea || component instanceof JTextPane) {
                    component.setForeground(Color.WHITE);
                    MgWidgetUtils.storeDefaultForegroundColor((JComponent) component);
                    // The font is derived from the current one, so family and size are kept and
                    // decorating twice does no harm.
                    component.setFont(component.getFont().deriveFont(Font.BOLD));
                }

                TitledBorder border = MgWidgetUtils.findTitledBorder(jComponent.getBorder());
                if (border != null) {
                    border.setTitleColor(Color.WHITE);
                    Font titleFont = border.getTitleFont();
                    // A border may have no title font set, so deriving is skipped in that case.
                    if (titleFont != null)
                        border.setTitleFont(titleFont.deriveFont(Font.BOLD));
                }

                // Turning opacity off lets the panel's background image show through this
                // component.
                jComponent.setOpaque(false);

                for (Component child : jComponent.getComponents())
                    decorateDescendants(child);
            }
        }

        public boolean mustRemainOpaque(Component component) {
            // && binds tighter than ||, so the JRadioButton and JCheckBox exclusions apply only to
            // the JToggleButton term. Anything with a JInternalFrame ancestor stays opaque.
            return component instanceof JButton
                    || component instanceof JToggleButton && !(component instanceof JRadioButton)
                    && !(component instanceof JCheckBox) || component instanceof JTextField
                    || component instanceof JComboBox || component instanceof JTable || component instanceof JToolBar
                    || component instanceof JTabbedPane || component instanceof JScrollBar
                    || component instanceof JScrollPane || component instanceof JProgressBar
                    || component instanceof JInternalFrame || component instanceof TotalPanel
                    || component instanceof OrderLinesTableHeaderPanel
                    || SwingUtilities.getAncestorOfClass(JInternalFrame.class, component.getParent()) != null
                    || component instanceof JComponent
                    && Boolean.TRUE.equals(((JComponent) component).getClientProperty(MUST_REMAIN_OPAQUE))
                    // translucent backgrounds are left untouched
                    || component.getBackground() != null && component.getBackground().getAlpha() != 255;
        }

        private void addMeAsListenerToDescendants(Component component) {
            if (component instanceof Container) {
                Container container = (Container) component;

                // Opaque-required containers get no listener, so children added to them later are
                // not decorated, matching decorateDescendants.
                if (!mustRemainOpaque(container)) {
                    container.addContainerListener(this);
                    Component[] descendants = container.getComponents();
                    for (Component child : descendants)
                        addMeAsListenerToDescendants(child);
                }
            }
        }

        /**
         * Unregisters from the whole subtree without checking mustRemainOpaque. Removing a
         * listener that was never added has no effect in AWT.
         */
        private void removeMeAsListenerToDescendants(Component component) {
            if (component instanceof Container) {
                Container container = (Container) component;
                container.removeContainerListener(this);
                Component[] descendants = container.getComponents();
                for (Component child : descendants)
                    removeMeAsListenerToDescendants(child);
            }
        }

        @Override
        public void componentRemoved(ContainerEvent e) {
            removeMeAsListenerToDescendants(e.getChild());
        }
    }
}
