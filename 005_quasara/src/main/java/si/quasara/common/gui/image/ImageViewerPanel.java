/*
 * Shows an image inside a scroll pane with a toolbar for choosing the zoom, either as a factor or
 * as the fit and fill modes. Every zoom change goes through setZoom or setImage to updateImage,
 * whether it comes from the buttons, the typed percentage, mouse clicks on the image or the public
 * setters. updateImage resolves the requested zoom to an actual factor, rescales the image once
 * and sizes the inner panel so the scroll pane can scroll it. Painting then only centers that
 * cached scaled copy and, while a mouse button is held, draws a dashed rectangle from the press
 * point.
 */
package si.quasara.common.gui.image;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.util.ImageUtils;

public class ImageViewerPanel extends JPanel {

  public final static float ZOOM_ACTUAL_PIXELS = 1.0f;
  /**
   * Negative values are mode markers rather than factors; calculateActualZoom turns them into a
   * factor from the current viewport size.
   */
  public final static float ZOOM_FIT_SCREEN = -1.0f;
  public final static float ZOOM_FILL_SCREEN = -2.0f;

  /**
   * Ascending factors that zoomIn and zoomOut step between; both loops rely on this order.
   */
  private final static float[] ZOOM_STOPS = new float[]{
      0.05f, 0.1f, 0.2f, 0.25f, 0.33f,
      0.5f, 0.66f, 1.0f, 2.0f
  };

  private JPanel imagePanel;
  private Image image;
  /**
   * Requested zoom, which may be a mode marker; actualZoom holds the resolved factor used for
   * scaling and for the field text.
   */
  private float zoom = ZOOM_ACTUAL_PIXELS;
  private float actualZoom = ZOOM_ACTUAL_PIXELS;
  private JScrollPane scrollPane;
  private JPanel mainPanel;
  private MgButton zoomInButton;
  private MgButton zoomOutButton;
  private MgButton actualPixelsButton;
  private MgButton fitScreenButton;
  private MgButton fillScreenButton;
  private JTextField zoomField;

  /**
   * Scaled copy cached by updateImage so painting never rescales; resizedImageSize is set together
   * with it.
   */
  private Image resizedImage;
  private Dimension resizedImageSize;

  /**
   * Instantiates a new image viewer panel.
   */
  public ImageViewerPanel() {
    // BorderLayout lets mainPanel, added in the center, fill the whole panel.
    super(new BorderLayout());
    $$$setupUI$$$();
    add(mainPanel);
    // Typing "150" or "150%" and pressing Enter gives 1.5, while "-100" gives -1 and so selects
    // fit mode; text that is not an integer, such as "33.3", is ignored.
    zoomField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // the field shows the zoom as a percentage
          setZoom(Integer.parseInt(zoomField.getText().replace("%", "").trim()) / 100.0F);
        } catch (NumberFormatException e1) {
        }
      }
    });
    zoomInButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomIn();
      }
    });
    zoomOutButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomOut();
      }
    });
    actualPixelsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setZoom(ZOOM_ACTUAL_PIXELS);
      }
    });
    fitScreenButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setZoom(ZOOM_FIT_SCREEN);
      }
    });
    fillScreenButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setZoom(ZOOM_FILL_SCREEN);
      }
    });
  }

  /**
   * Instantiates a new image viewer panel.
   *
   * @param image the image
   */
  public ImageViewerPanel(Image image) {
    this();
    setImage(image);
    setZoom(ZOOM_ACTUAL_PIXELS);
  }

  private void createUIComponents() {
    imagePanel = new JPanel() {

      // Press point and drag extent in panel coordinates, null when no button is held.
      private Rectangle zoomRectangle;

      @Override
      protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        if (resizedImage != null) {
          // Centers the scaled image; with a 1000-pixel-wide panel and a 600-pixel-wide image it
          // is drawn at x = 200.
          g.drawImage(resizedImage,
              (getWidth()-resizedImageSize.width) / 2,
              (getHeight()-resizedImageSize.height) / 2, null);
        }

        if (zoomRectangle != null) {
          Graphics2D g2 = (Graphics2D)g;
          // XOR drawing makes the outline show against whatever image colors lie beneath it; the
          // old stroke and paint mode are restored afterwards so later painting is unaffected.
          g2.setXORMode(Color.black);
          Stroke stroke = g2.getStroke();
          g2.setStroke(new BasicStroke(1F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0F, new float[]{3, 3}, 0.0F));
          g2.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
          g2.setStroke(stroke);
          g2.setPaintMode();
        }
      }

      @Override
      protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        // A click, which follows a press and release, zooms one stop in, or one stop out with Alt
        // held.
        if (e.getID() == MouseEvent.MOUSE_CLICKED) {
          if (e.isAltDown()) {
            zoomOut();
          } else {
            zoomIn();
          }
        } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
          // Zero-size rectangle at the press point that later drags grow.
          zoomRectangle = new Rectangle(e.getPoint());
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
          zoomRectangle = null;
        }
      }

      @Override
      protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
          // Size is the offset from the press point, so dragging up or left gives a negative width
          // or height.
          zoomRectangle.setSize(e.getPoint().x-zoomRectangle.x, e.getPoint().y-zoomRectangle.y);
        }
      }
    };
  }

  /**
   * Only the two modes depend on the viewport. Example: a viewport of 800x600 and an image of
   * 1600x900 give 0.5 and about 0.667. Fit takes 0.5 so the whole image shows; fill takes 0.667 so
   * one side fills the view and the other overflows and scrolls. Without an image the requested
   * value, even a marker, is returned unchanged.
   */
  private float calculateActualZoom() {
    if (image != null) {
      if (zoom == ZOOM_FIT_SCREEN || zoom == ZOOM_FILL_SCREEN) {
        Dimension viewSize = scrollPane.getViewport().getSize();
        Dimension imageSize = new Dimension(image.getWidth(null), image.getHeight(null));
        float zoomX = (float)viewSize.width / (float)imageSize.width;
        float zoomY = (float)viewSize.height / (float)imageSize.height;
        return zoom == ZOOM_FIT_SCREEN ? Math.min(zoomX, zoomY) : Math.max(zoomX, zoomY);
      }
    }
    return zoom;
  }

  public void setImage(Image image) {
    this.image = image;
    updateImage();
  }

  public float getZoom() {
    return zoom;
  }

  public float getActualZoom() {
    return actualZoom;
  }

  public void setZoom(float zoom) {
    this.zoom = zoom;
    updateImage();
  }

  /**
   * The field shows the truncated percentage, so 0.666 appears as 66%. With zero zoom or no image,
   * the cached copy and the panel size are left as they were.
   */
  private void updateImage() {
    actualZoom = calculateActualZoom();
    zoomField.setText(((int)(getActualZoom()*100)) + "%");
    if (actualZoom != 0 && image != null) {
      resizedImageSize = new Dimension(
          (int)(actualZoom * image.getWidth(null)),
          (int)(actualZoom * image.getHeight(null)));
      resizedImage = ImageUtils.resizeImage(image, resizedImageSize);
      // The preferred size sets the scroll range; revalidate applies it and repaint draws the new
      // copy.
      imagePanel.setPreferredSize(resizedImageSize);
      imagePanel.revalidate();
      imagePanel.repaint();
    }
  }

  /**
   * Moves to the first stop strictly above the actual zoom, so 0.4, or a fit result of 0.45,
   * becomes 0.5; at 2.0 or more nothing changes.
   */
  public void zoomIn() {
    float actualZoom = getActualZoom();
    for (float zoomStop : ZOOM_STOPS) {
      if (actualZoom < zoomStop) {
        setZoom(zoomStop);
        return;
      }
    }
  }

  /**
   * Moves to the largest stop strictly below the actual zoom, so 0.4 becomes 0.33; at 0.05 or less
   * nothing changes.
   */
  public void zoomOut() {
    float actualZoom = getActualZoom();
    for (int i = ZOOM_STOPS.length - 1; i >= 0; i--) {
      float zoomStop = ZOOM_STOPS[i];
      if (actualZoom > zoomStop) {
        setZoom(zoomStop);
        return;
      }
    }
  }

  /**
   * Builds the toolbar and the scrollable image area of the panel.
   */
  private void $$$setupUI$$$() {
    // Must run first, since it creates imagePanel, which is placed in the scroll pane at the end.
    createUIComponents();
    mainPanel = new JPanel();
    // Two rows and one column, with the toolbar on top and the scroll pane below.
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JToolBar toolBar1 = new JToolBar();
    toolBar1.setFloatable(false);
    // The toolbar row stays 20 pixels high and is anchored to the left.
    mainPanel.add(toolBar1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_WANT_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null, 0, false));
    zoomField = new JTextField();
    zoomField.setColumns(3);
    toolBar1.add(zoomField);
    zoomInButton = new MgButton();
    zoomInButton.setText("+");
    zoomInButton.setZz_i18n("ImageViewerPanel.ZoomInButton");
    toolBar1.add(zoomInButton);
    zoomOutButton = new MgButton();
    zoomOutButton.setText("-");
    zoomOutButton.setZz_i18n("ImageViewerPanel.ZoomOutButton");
    toolBar1.add(zoomOutButton);
    final JToolBar.Separator toolBar$Separator1 = new JToolBar.Separator();
    toolBar1.add(toolBar$Separator1);
    actualPixelsButton = new MgButton();
    actualPixelsButton.setText("Actual pixels");
    actualPixelsButton.setZz_i18n("ImageViewerPanel.ActualPixelsButton");
    toolBar1.add(actualPixelsButton);
    fitScreenButton = new MgButton();
    fitScreenButton.setText("Fit screen");
    fitScreenButton.setZz_i18n("ImageViewerPanel.FitScreenButton");
    toolBar1.add(fitScreenButton);
    fillScreenButton = new MgButton();
    fillScreenButton.setText("Fill screen");
    fillScreenButton.setZz_i18n("ImageViewerPanel.FillScreenButton");
    toolBar1.add(fillScreenButton);
    scrollPane = new JScrollPane();
    scrollPane.setHorizontalScrollBarPolicy(32);
    scrollPane.setVerticalScrollBarPolicy(22);
    // The scroll pane takes all remaining space and shrinks or grows with the panel.
    mainPanel.add(scrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    scrollPane.setViewportView(imagePanel);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel that the constructor adds to this component.
    return mainPanel;
  }
}
