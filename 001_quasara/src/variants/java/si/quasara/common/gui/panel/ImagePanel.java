/*
 * Provides a BorderLayout panel that paints a background image, scaled by a stretch mode and
 * placed by fractional alignment, or a plain background colour when no image is shown. A single
 * shared container listener is registered on every panel. When a child is added, the listener
 * attaches itself to each descendant container and makes descendant components transparent,
 * turning labels, radio buttons, check boxes, text areas, text panes and titled-border titles
 * white and bold so they stay readable over the image. Components that must stay opaque, and their
 * whole subtrees, are skipped by both the decoration and the listener registration. When a child
 * is removed, the listener detaches itself from that subtree.
 */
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

public class ImagePanel extends JPanel {
	/**
	 * When false, each paint scales the image directly instead of drawing a pre-scaled copy stored
	 * on the component.
	 */
	public static final boolean USE_CACHING = false;

	/**
	 * A component whose client property under this key is Boolean.TRUE stays opaque and
	 * undecorated, and so does its subtree.
	 */
	public static final String MUST_REMAIN_OPAQUE = "MustRemainOpaque";

	/**
	 * It holds no per-panel state, so one instance serves all panels and all their descendants.
	 */
	private static final ContainerListener TRANSPARENCY_SETTING_LISTENER = new MyContainerListener();

	private Image backgroundImage;
	private StretchMode stretchMode;
	/**
	 * 0 places the image at the left edge, 1 at the right edge and 0.5 in the centre, because it
	 * multiplies the leftover width in paintImage. verticalAlignment works the same way from top
	 * to bottom.
	 */
	private float horizontalAlignment;
	private float verticalAlignment;

	private static boolean showBackground = false;

	public ImagePanel(Image backgroundImage, Color backgroundColor) {
		this(backgroundImage, backgroundColor, null);
	}

	public ImagePanel(Image backgroundImage, Color backgroundColor, JComponent mainComponent) {
		this(backgroundImage, backgroundColor, mainComponent, StretchMode.FILL);
	}

	public ImagePanel(Image backgroundImage, Color backgroundColor, JComponent mainComponent, StretchMode stretchMode) {
		this(backgroundImage, backgroundColor, mainComponent, stretchMode, 0f, 0f);
	}

	public ImagePanel(Image backgroundImage, Color backgroundColor, JComponent mainComponent,
					  StretchMode stretchMode, float horizontalAlignment, float verticalAlignment) {
		super(new BorderLayout());
		this.stretchMode = stretchMode;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
		// The listener is registered before mainComponent is added below, so adding it fires
		// componentAdded and the main component is decorated.
		addContainerListener(TRANSPARENCY_SETTING_LISTENER);

		Workstation workstation = Workstation.currentWorkstation();
		// With no current workstation, the image is shown whenever one is given.
		showBackground = backgroundImage != null && (workstation == null || workstation.isShowBackgroundImage());
		if (showBackground) {
			setBackgroundImage(backgroundImage);
		} else {
			// backgroundImage stays null in this branch, so paintComponent falls back to the plain
			// colour fill.
			setBackground(backgroundColor);
		}
		if (mainComponent != null) {
			this.add(mainComponent);
		}
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A null image lets the JPanel paint its background colour.
		if (getBackgroundImage() != null) {
			paintImage(g, this, backgroundImage, stretchMode, horizontalAlignment, verticalAlignment, USE_CACHING);
		} else {
			super.paintComponent(g);
		}
	}

	public static void paintImage(Graphics g, JComponent c, Image backgroundImage, StretchMode stretchMode,
								  float horizontalAlignment, float verticalAlignment, boolean useCaching) {

		int compWidth = c.getWidth();
		int compHeight = c.getHeight();
		int imageWidth = backgroundImage.getWidth(null);
		int imageHeight = backgroundImage.getHeight(null);
		int dWidth;
		int dHeight;
		// For example, with a 400x300 component and a 200x200 image, FIT takes min(2, 1.5) to get
		// 300x300, and FILL_PRESERVE_ASPECT takes max(2, 1.5) to get 400x400. FILL ignores the
		// aspect ratio and uses 400x300.
		switch (stretchMode) {
			case FILL:
				dWidth = compWidth;
				dHeight = compHeight;
				break;
			case FIT:
			case FILL_PRESERVE_ASPECT:
				float imageAspectRatio = 1f * imageWidth / imageHeight;
				float xImageScaleFactor = 1f * compWidth / imageWidth;
				float yImageScaleFactor = 1f * compHeight / imageHeight;
				float imageScaleFactor = (stretchMode == StretchMode.FIT) ?
						Math.min(xImageScaleFactor, yImageScaleFactor) :
						Math.max(xImageScaleFactor, yImageScaleFactor);
				dWidth = (int) (imageScaleFactor * imageWidth);
				dHeight = (int) (imageScaleFactor * imageHeight);
				break;
			default:
				throw new RuntimeException("unknown stretchMode");
		}

		// A negative leftover crops the image. In the 400x400-on-400x300 case, a vertical
		// alignment of 0.5 gives dy1 = -50, trimming 50 pixels from the top and 50 from the
		// bottom.
		int dx1 = (int) ((compWidth - dWidth) * horizontalAlignment);
		int dy1 = (int) ((compHeight - dHeight) * verticalAlignment);
		int dx2 = dx1 + dWidth;
		int dy2 = dy1 + dHeight;

		// The scaled copy is kept under the "CachedImage" client property and rebuilt only when
		// the target size changes. TYPE_INT_RGB has no alpha channel, so transparent parts of the
		// image become opaque.
		if (useCaching) {
			Image cachedImage = (Image) c.getClientProperty("CachedImage");
			if (cachedImage == null ||
					cachedImage.getWidth(null) != dWidth ||
					cachedImage.getHeight(null) != dHeight) {
				cachedImage = new BufferedImage(dWidth, dHeight, BufferedImage.TYPE_INT_RGB);
				Graphics imageGraphics = cachedImage.getGraphics();
				((Graphics2D) imageGraphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				imageGraphics.drawImage(backgroundImage, 0, 0, dWidth, dHeight,
						0, 0, imageWidth, imageHeight, null);
				imageGraphics.dispose();
				c.putClientProperty("CachedImage", cachedImage);
			}
			// The copy is already at the final size, so it is drawn unscaled at the aligned
			// origin.
			g.drawImage(cachedImage, dx1, dy1, null);
		} else {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The full source image is mapped onto the destination rectangle, using the bilinear
			// hint set just before.
			g.drawImage(backgroundImage, dx1, dy1, dx2, dy2,
					0, 0, imageWidth, imageHeight, null);
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
	}

	/**
	 * FIT keeps the whole image visible and may leave margins. FILL_PRESERVE_ASPECT covers the
	 * component and may crop the image. FILL stretches the image to the exact size.
	 */
	public static enum StretchMode {
		FILL,
		FILL_PRESERVE_ASPECT,
		FIT
	}

	private static class MyContainerListener implements ContainerListener {

		@Override
		public void componentAdded(ContainerEvent e) {
			// Listening on the nested containers means components added to them later are
			// decorated as well.
			addMeAsListenerToDescendants(e.getChild());
			decorateDescendants(e.getChild());
		}

		public void decorateDescendants(Component component) {
			if (component instanceof JComponent) {

				JComponent jComponent = (JComponent) component;
				// Returning early also skips the children, so nothing inside an opaque component
				// is recoloured or made transparent.
				if (!mustRemainOpaque(jComponent)) {

					if (component instanceof JLabel ||
							component instanceof JRadioButton ||
							component instanceof JCheckBox ||
							component instanceof JTextArea ||
							component instanceof JTextPane) {
						component.setForeground(Color.WHITE);
						// Records the white just applied through MgWidgetUtils.
						MgWidgetUtils.storeDefaultForegroundColor((JComponent) component);
						component.setFont(component.getFont().deriveFont(Font.BOLD));
					}
					TitledBorder titledBorder = MgWidgetUtils.findTitledBorder(jComponent.getBorder());
					if (titledBorder != null) {
						titledBorder.setTitleColor(Color.WHITE);
						Font titleFont = titledBorder.getTitleFont();
						if (titleFont != null) {
							titledBorder.setTitleFont(titleFont.deriveFont(Font.BOLD));
						}
					}
					// Transparency lets the panel's painted image show through this component.
					jComponent.setOpaque(false);
					for (Component childComponent : jComponent.getComponents()) {
						decorateDescendants(childComponent);
					}
				}
			}
		}

		public boolean mustRemainOpaque(Component c) {
			// Radio buttons and check boxes are excluded from the toggle-button rule because they
			// extend JToggleButton, and they are decorated instead. Anything with a JInternalFrame
			// ancestor, or with a background colour that is not fully opaque, is also left alone.
			return c instanceof JButton || (c instanceof JToggleButton &&
					!(c instanceof JRadioButton) && !(c instanceof JCheckBox)) ||
					c instanceof JTextField ||
					c instanceof JComboBox ||
					c instanceof JTable ||
					c instanceof JToolBar ||
					c instanceof JTabbedPane ||
					c instanceof JScrollBar ||
					c instanceof JScrollPane ||
					c instanceof JProgressBar ||
					c instanceof JInternalFrame ||
					c instanceof TotalPanel ||
					c instanceof OrderLinesTableHeaderPanel ||
					SwingUtilities.getAncestorOfClass(JInternalFrame.class, c.getParent()) != null ||
					(c instanceof JComponent && Boolean.TRUE.equals(((JComponent) c).getClientProperty(MUST_REMAIN_OPAQUE))) ||
					c.getBackground() != null && c.getBackground().getAlpha() != 0xff;
		}

		private void addMeAsListenerToDescendants(Component component) {
			if (component instanceof Container) {
				Container container = (Container) component;
				// Opaque containers get no listener, which matches decorateDescendants skipping
				// their subtrees.
				if (!mustRemainOpaque(container)) {
					container.addContainerListener(this);
					for (Component childComponent : container.getComponents()) {
						addMeAsListenerToDescendants(childComponent);
					}
				}
			}
		}

		private void removeMeAsListenerToDescendants(Component component) {
			if (component instanceof Container) {
				Container container = (Container) component;
				// Removal runs on every container without checking, including ones that never got
				// the listener. Removing an absent listener has no effect in AWT.
				container.removeContainerListener(this);
				for (Component childComponent : container.getComponents()) {
					removeMeAsListenerToDescendants(childComponent);
				}
			}
		}

		@Override
		public void componentRemoved(ContainerEvent e) {
			removeMeAsListenerToDescendants(e.getChild());
		}
	}

}
