/*
 * Provides a frame that switches between a normal window and a screen-filling one, plus static
 * helpers for screen size and font scaling. setFullScreen chooses the mode and fires a fullScreen
 * property change when the requested state differs from the previous one. Real full screen makes
 * the frame undecorated and sizes it to the screen. Emulated full screen, chosen by
 * Application.isFullScreenEmulated, only packs the frame around a 1024x768 content pane. close
 * undoes either mode and restores the size saved on entry.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;

public class FullScreenFrame extends JFrame {

  public final static Logger LOG = Logger.getLogger(FullScreenFrame.class);

  /**
   * Content size used when full screen is emulated. getFullScreenSize also reports it in that
   * case.
   */
  private final static Dimension EMULATED_FULL_SCREEN_SIZE = new Dimension(1024, 768);
  public static final boolean USE_EXCLUSIVE_MODE_IF_AVAILABLE = false;

  private GraphicsDevice device;
  private DisplayMode dm;
  private boolean fullScreen;
  /**
   * Frame size captured on entering full screen and restored by close.
   */
  private Dimension windowedSize;

  public FullScreenFrame() throws HeadlessException {
    this(null);
  }

  public FullScreenFrame(String title) throws HeadlessException {
    super(title);
    setupGraphics();
  }

  public DisplayMode[] getDisplayModes() {
    return device.getDisplayModes();
  }
                                                                                                                              
  public void setDisplayMode(DisplayMode displayMode) {
    dm = displayMode;
  }
  
  public void setFullScreen(boolean fullScreen) {
    boolean oldValue = this.fullScreen;
    if (fullScreen) {
      enterFullScreenMode();
    } else {
      enterWindowedMode();
    }
    // Compares against the state before the switch, so repeated calls with the same value fire
    // nothing.
    if (oldValue != fullScreen) {
      firePropertyChange("fullScreen", oldValue, fullScreen);
    }
  }
  
  private void enterWindowedMode() {

    // Does nothing when the frame is already windowed.
    if (fullScreen) {
      close();
      setVisible(true);
      requestFocus();
    }
  }

  /**
   * Unlike setFullScreen(false), this fires no property change and leaves the frame disposed and
   * not shown again.
   */
  public void close() {
    device.setFullScreenWindow(null);
    // Frame.setUndecorated throws IllegalComponentStateException on a displayable frame, so
    // dispose must come before it.
    dispose();
    setUndecorated(false);
    setResizable(true);
    if (windowedSize != null) {
      setSize(windowedSize);
    }
    fullScreen = false;
  }

  private void enterFullScreenMode() {

    if (!fullScreen) {
      // Saved before either branch changes the size.
      windowedSize = getSize();
      // In emulated mode the frame keeps its decorations and position. pack sizes it around the
      // 1024x768 content.
      if (Application.isFullScreenEmulated()) {
        getContentPane().setPreferredSize(EMULATED_FULL_SCREEN_SIZE);
        pack();
        fullScreen = true;
      } else {
        // Disposed first so that setUndecorated does not throw on a displayable frame.
        dispose();
        setUndecorated(true);
        setResizable(false);
        if (device == null) {
          throw new RuntimeException("No suitable graphics device available.");
        }
        // Covers the default toolkit's screen size from the top-left corner. The device is not put
        // into exclusive full-screen mode.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds(0, 0, screenSize.width, screenSize.height);
        setVisible(true);
        fullScreen = true;
      }
    }
  }

  /**
   * Sets up the graphics device that will be used.
   */
  private void setupGraphics() {
    
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    try {

      GraphicsDevice[] devices = env.getScreenDevices();
      // Uses the first screen device the environment reports.
      device = devices[0];
    } catch (HeadlessException he) {
      // Rethrown as an unchecked RuntimeException, so callers see that type rather than
      // HeadlessException.
      throw new RuntimeException(he);
    }
  }

  public boolean isFullScreen() {
    return fullScreen;
  }
  public static Dimension getFullScreenSize() {
    return Application.isFullScreenEmulated() ? EMULATED_FULL_SCREEN_SIZE : Toolkit.getDefaultToolkit().getScreenSize();
  }

  public static double getScreenRatio() {
    Dimension size = getFullScreenSize();
    return size.getWidth() / size.getHeight();
  }

  /**
   * Returns 1.2 only on a wide screen whose current workstation asks for font adjustment, and 1
   * otherwise. Emulated full screen is 4:3 and never counts as wide.
   */
  public static float getWideScreenFontScalingRatio() {
    if (!isWideScreen()) {
      return 1;
    }

    if (Workstation.currentWorkstation() != null && Workstation.currentWorkstation().isAdjustFontsForWideScreen()) {
      return 1.2f;
    } else {
      return 1;
    }
  }

  private static boolean isWideScreen() {
    float WIDSCREEN_RATIO_TRESHOLD = 4f / 3;
    float WIDSCREEN_ERROR_TRESHOLD = 0.05f;
    // A screen is wide when its ratio minus 0.05 exceeds 4/3, i.e. the ratio is above about 1.383.
    // 1920x1080 gives 1.778 and is wide; 1280x1024 gives 1.25 and 1024x768 gives 1.333, and
    // neither is wide.
    return (float) getScreenRatio() - WIDSCREEN_ERROR_TRESHOLD > WIDSCREEN_RATIO_TRESHOLD;
  }
}
