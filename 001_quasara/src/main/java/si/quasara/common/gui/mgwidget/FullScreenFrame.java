/*
 * JFrame that switches between a normal window and full screen. Full screen is either emulated as
 * a fixed 1024x768 content area or real, as an undecorated frame covering the screen.
 * setFullScreen dispatches to enterFullScreenMode or enterWindowedMode. The fullScreen flag turns
 * each of these into a no-op when the frame is already in that state, and windowedSize lets close
 * restore the earlier size. Static helpers derive the screen size, the aspect ratio and a font
 * scale for wide screens.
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
import si.quasara.blagajna.common.workstation.data.Workstation;

/**
 * A JFrame that can switch between windowed mode and a real or emulated full-screen mode.
 */
public class FullScreenFrame extends JFrame {

    public static final Logger LOG = Logger.getLogger(FullScreenFrame.class);
    private static final Dimension EMULATED_FULL_SCREEN_SIZE = new Dimension(1024, 768);
    public static final boolean USE_EXCLUSIVE_MODE_IF_AVAILABLE = false;
    // Graphics device information
    private GraphicsDevice device;
    // DisplayMode chosen via setDisplayMode()
    private DisplayMode dm;
    private boolean fullScreen;
    private Dimension windowedSize;

    public FullScreenFrame() throws HeadlessException {
        this(null);
    }

    public FullScreenFrame(String title) throws HeadlessException {
        super(title);
        setupGraphics();
    }

    /**
     * get the possible DisplayMode's. Use this method to find out which DisplayMode's your hardware setup supports
     *
     * @return array of DisplayMode s
     */
    public DisplayMode[] getDisplayModes() {
        return device.getDisplayModes();
    }

    /**
     * Stores the chosen DisplayMode.
     *
     * @param displayMode the display mode
     */
    public void setDisplayMode(DisplayMode displayMode) {
        dm = displayMode;
    }

    /**
     * Listeners hear of 'fullScreen' only when the requested state differs from the one held
     * before the call.
     */
    public void setFullScreen(boolean fullScreen) {
        boolean oldValue = this.fullScreen;
        if (fullScreen) {
            enterFullScreenMode();
        } else {
            enterWindowedMode();
        }
        if (oldValue != fullScreen) {
            firePropertyChange("fullScreen", oldValue, fullScreen);
        }
    }

    private void enterWindowedMode() {
        if (fullScreen) {
            close();
            this.setVisible(true);
            requestFocus();
        }
    }

    /**
     * Releases the device's full-screen window and disposes the frame, so decoration may be
     * changed again, then restores the size saved on entry.
     */
    public void close() {
        device.setFullScreenWindow(null);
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
            // Saved before any resizing so that close can put it back.
            windowedSize = getSize();

            if (Application.isFullScreenEmulated()) {
                // Emulated mode keeps the window decorated and only sizes the content to 1024x768
                // through pack.
                getContentPane().setPreferredSize(EMULATED_FULL_SCREEN_SIZE);
                pack();

                fullScreen = true;
            } else {
                // Decoration can be changed only while the frame is undisplayable, hence dispose
                // first and setVisible after the bounds are set.
                dispose();
                setUndecorated(true);
                setResizable(false);

                if (device == null) {
                    throw new RuntimeException("No suitable graphics device available.");
                }
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                setBounds(0, 0, screenSize.width, screenSize.height);
                setVisible(true);
                fullScreen = true;
            }
        }
    }

    private void setupGraphics() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();

        try {
            GraphicsDevice[] devices = env.getScreenDevices();
            // Uses the first screen device; in a headless environment getScreenDevices throws, and
            // construction fails with a RuntimeException.
            device = devices[0];
        } catch (HeadlessException he) {
            throw new RuntimeException(he);
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Emulated mode reports the fixed 1024x768 size rather than the real screen.
     */
    public static Dimension getFullScreenSize() {
        return Application.isFullScreenEmulated() ? EMULATED_FULL_SCREEN_SIZE : Toolkit.getDefaultToolkit().getScreenSize();
    }

    public static double getScreenRatio() {
        Dimension fullScreenSize = getFullScreenSize();
        return fullScreenSize.getWidth() / fullScreenSize.getHeight();
    }

    public static float getWideScreenFontScalingRatio() {
        // Scales by 1.2 only on a wide screen with a current workstation that asks for wide-screen
        // font adjustment; otherwise returns 1.
        if (isWideScreen() && Workstation.currentWorkstation() != null
                && Workstation.currentWorkstation().isAdjustFontsForWideScreen()) {
            return 1.2f;
        } else {
            return 1f;
        }
    }

    private static boolean isWideScreen() {
        float deviation = 0.05f;
        // For 1024x768 the ratio is 1.333, and minus 0.05 gives 1.283, so not wide; for 1920x1080,
        // 1.778 minus 0.05 gives 1.728, which is above 1.333, so wide.
        return (float) getScreenRatio() - deviation > 4f / 3f; //wide if ratio is larger than ratio of 4:3 std screens
    }
}
