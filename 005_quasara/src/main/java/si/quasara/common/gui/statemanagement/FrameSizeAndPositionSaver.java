/*
 * Saves and restores the size, position and maximized state of Swing windows and internal frames
 * in the current user's internal properties. The single instance listens to AWT window and
 * component events. Opening a JFrame or JDialog restores its stored geometry, and closing, moving
 * or resizing a visible one writes it back. Internal frames are handled only through the public
 * JInternalFrame overloads. Each window gets a property prefix built from its type and its title
 * up to the first colon, and a window is saved only after a load has registered its name.
 */
package si.quasara.common.gui.statemanagement;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.gui.JSuperDesktopPane;
import si.quasara.blagajna.common.mainwindow.MainWindow;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.collection.WeakHashSet;
import si.quasara.common.gui.mgwidget.FullScreenDialog;
import si.quasara.common.gui.mgwidget.FullScreenFrame;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class FrameSizeAndPositionSaver implements AWTEventListener {

	/**
	 * Created when the class is initialized; its constructor registers it with the default
	 * Toolkit, so loading this class starts the listening.
	 */
	public static final FrameSizeAndPositionSaver INSTANCE = new FrameSizeAndPositionSaver();;

	/**
	 * Names of windows whose settings were loaded; keyed by Component.getName, so windows with the
	 * same name share one entry.
	 */
	private Set<String> loadedFrames = new HashSet<String>();

	public static final Logger LOG = Logger.getLogger(FrameSizeAndPositionSaver.class);
	/**
	 * Windows and internal frames excluded from both loading and saving; static, so one set serves
	 * the whole application, and changed through setSaveable.
	 */
	private static WeakHashSet notSaveableFrames = new WeakHashSet();


	private FrameSizeAndPositionSaver() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
        toolkit.addAWTEventListener(this, AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
    }

	/**
	 * Only JFrame and JDialog sources are handled; move and resize events are saved only while the
	 * window is visible, so geometry changes of hidden windows are ignored.
	 */
	public void eventDispatched(AWTEvent event) {
		if (event.getSource() instanceof JFrame || event.getSource() instanceof JDialog) {
			int id = event.getID();
			Window window = (Window) event.getSource();

			if (id == WindowEvent.WINDOW_OPENED) {
				LOG.debug("received WINDOW_OPENED event");
				loadSettings(window);
			} else if (id == WindowEvent.WINDOW_CLOSED) {
				LOG.debug("received WINDOW_CLOSED event");
				saveSettings(window);
			} else if ((id == ComponentEvent.COMPONENT_MOVED
					|| id == ComponentEvent.COMPONENT_RESIZED)

					&& window.isVisible()) {

				LOG.debug("received COMPONENT_RESIZED or COMPONENT_MOVED event (" + id + ")");
				saveSettings(window);
			}
		}
	}

	/**
	 * Restores a window once: the first call registers its name and later calls return early. A
	 * FullScreenFrame that is in full screen is not sized now; a listener waits for its fullScreen
	 * property to turn false, removes itself and then applies the stored geometry to the windowed
	 * state.
	 */
	public void loadSettings(Window window) {
		if (!isSavingSettings(window))
			return;

		if (hasBeenLoaded(window))
			return;

		registerLoadedWindow(window);

		boolean isFullScreen = window instanceof FullScreenFrame && ((FullScreenFrame) window).isFullScreen();

		if (isFullScreen) {
			window.addPropertyChangeListener("fullScreen", new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent evt) {
					if (Boolean.FALSE.equals(evt.getNewValue())) {
						JFrame frame = (JFrame) evt.getSource();
						frame.removePropertyChangeListener("fullScreen", this);
						setFrameSizeAndPosition(frame);
					}
				}
			});
		} else
			setFrameSizeAndPosition(window);
	}

	/**
	 * Unlike the Window overload, this restores on every call with no hasBeenLoaded check, and
	 * registers the frame only afterwards, which lets its later saves go through.
	 */
	public void loadSettings(JInternalFrame frame) {
		if (!isSavingSettings(frame))
			return;

		setInternalFrameSize(frame);

		registerLoadedWindow(frame);
	}

	private void setInternalFrameSize(JInternalFrame frame) {
		String componentKey = getComponentKey(frame);

		LOG.debug("loading settings for frame " + componentKey + " (" + frame + ")");

		InternalUserProperties internalProperties = User.currentUser().getInternalProperties();

		// Stored sizes are used only when both are positive, and they are clamped to the enclosing
		// JSuperDesktopPane, e.g. stored 1200x900 in a 1000x700 desktop gives 1000x700; the frame
		// must sit inside such a pane when a size is stored.
		if (frame.isResizable()) {
			int width = internalProperties.getIntProperty(componentKey + ".width", -1);
			int height = internalProperties.getIntProperty(componentKey + ".height", -1);

			if (width > 0 && height > 0) {
				JSuperDesktopPane desktopPane = (JSuperDesktopPane) SwingUtilities.getAncestorOfClass(JSuperDesktopPane.class, frame);

				width = Math.min(width, desktopPane.getWidth());
				height = Math.min(height, desktopPane.getHeight());

				LOG.debug("setting size of " + componentKey + " to " + width + ", " + height);

				frame.setSize(width, height);
			}
		}

		// With no stored flag, a frame whose content pane MgWidgetUtils.isBigForm accepts is
		// maximized by default; the Boolean is unboxed in the test below.
		Boolean isMaximized = internalProperties.getBooleanProperty(componentKey + ".maximized");
		if (isMaximized == null)
			isMaximized = MgWidgetUtils.isBigForm(frame.getContentPane());

		if (frame.isMaximizable() && isMaximized) {
			LOG.debug("maximizing frame " + componentKey);
			try {
				frame.setMaximum(true);
			} catch (PropertyVetoException e) { // se ne more maksimirati
			}
		}
	}

	/**
	 * Non-resizable frames and dialogs are left as they are, location included. Location is
	 * restored only for JFrames; dialogs are only shifted after a resize.
	 */
	public void setFrameSizeAndPosition(Window window) {
		if (window instanceof JDialog) {
			JDialog d = (JDialog) window;
			if (!d.isResizable())
				return;
		} else if (window instanceof JFrame) {
			JFrame f = (JFrame) window;
			if (!f.isResizable())
				return;
		}

		String componentKey = getComponentKey(window);

		LOG.debug("loading settings for " + componentKey + " (" + window + ")");

		InternalUserProperties internalProperties = User.currentUser().getInternalProperties();

		if (window instanceof JFrame) {
			int x = internalProperties.getIntProperty(componentKey + ".x", -1);
			int y = internalProperties.getIntProperty(componentKey + ".y", -1);

			// -1 is the missing-value default, so a stored coordinate of -1 also leads to
			// centering.
			if (x != -1 && y != -1) {
				LOG.debug("setting location of " + componentKey + " to " + x + ", " + y);
				window.setLocation(x, y);
			} else {
				LOG.debug("centering on screen, because " + componentKey + ".x and .y gui properties do not exist!");
				window.setLocationRelativeTo(null);
			}
		}

		int width = internalProperties.getIntProperty(componentKey + ".width", -1);
		int height = internalProperties.getIntProperty(componentKey + ".height", -1);

		if (width != -1 && height != -1) {
			Dimension minimumSize = window.getMinimumSize();
			LOG.debug("setting size of " + componentKey + " to " + width + ", " + height);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension oldSize = window.getSize();
			// The stored size goes through MgWidgetUtils.min with the screen size and then
			// MgWidgetUtils.max with the window's minimum size before it is applied.
			Dimension newSize = MgWidgetUtils.max(minimumSize, MgWidgetUtils.min(screenSize, new Dimension(width, height)));
			window.setSize(newSize);

			// Shifts the dialog by half the size change so it stays centered where it was, never
			// past the top-left corner: x 100 with width growing from 400 to 600 gives max(0, 100
			// - 100) = 0.
			if (window instanceof JDialog)
				window.setLocation(Math.max(0, window.getLocation().x - (newSize.width - oldSize.width) / 2),
						Math.max(0, window.getLocation().y - (newSize.height - oldSize.height) / 2));
		}

		if (window instanceof JFrame) {
			JFrame frame = (JFrame) window;

			// Maximizing comes after the normal bounds are set, so those bounds stay as the size
			// to return to when the frame is restored.
			boolean isMaximized = internalProperties.getBooleanProperty(componentKey + ".maximized", false);
			if (isMaximized) {
				LOG.debug("maximizing frame " + componentKey);
				frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			}
		}
	}

	/**
	 * A FullScreenDialog with a big content pane is never loaded or saved; for every other object
	 * only membership in notSaveableFrames decides.
	 */
	private boolean isSavingSettings(Object frame) {
		if (frame instanceof FullScreenDialog) {
			FullScreenDialog fullScreenDialog = (FullScreenDialog) frame;

			if (fullScreenDialog.isContentPaneBig())
				return false;
		}

		return !notSaveableFrames.contains(frame);
	}

	private String getComponentKey(JInternalFrame frame) {
		return "internalFrame." + extractMainTitle(frame.getTitle());
	}

	/**
	 * Keeps the title up to the first colon, e.g. "Orders: 42" becomes "Orders", so titles that
	 * differ after a colon share one entry; a null title ends up as the text null in the key.
	 */
	private String extractMainTitle(String title) {
		if (title != null) {
			int idx = title.indexOf(':');
			if (idx != -1)
				title = title.substring(0, idx);
		}

		return title;
	}

	/**
	 * A MainWindow outside manager menu mode and full screen uses the fixed key frame.posInWindow.
	 * FullScreenDialog is tested before JDialog, so it gets the dialog.fullscreen prefix rather
	 * than dialog.windowed.
	 */
	private String getComponentKey(Window window) {
		if (window instanceof JFrame) {
			JFrame jFrame = (JFrame) window;

			if (window instanceof MainWindow) {
				MainWindow mainWindow = (MainWindow) window;

				if (!mainWindow.isManagerMenuMode() && !mainWindow.isFullScreen())
					return "frame.posInWindow";
			}

			return "frame." + extractMainTitle(jFrame.getTitle());
		} else if (window instanceof FullScreenDialog) {
			FullScreenDialog fullScreenDialog = (FullScreenDialog) window;
			return "dialog.fullscreen." + extractMainTitle(fullScreenDialog.getTitle());
		} else if (window instanceof JDialog) {
			JDialog dialog = (JDialog) window;
			return "dialog.windowed." + extractMainTitle(dialog.getTitle());
		}

		throw new IllegalArgumentException("window should be a JFrame or a JDialog (was: " + window + ")");
	}

	/**
	 * Writes only after a load registered the frame's name. When maximized, only the flag is
	 * written, and the earlier x, y, width and height stay as the bounds for the non-maximized
	 * state.
	 */
	public void saveSettings(JInternalFrame frame) {
		if (!isSavingSettings(frame))
			return;

		if (hasBeenLoaded(frame)) {
			String componentKey = getComponentKey(frame);

			LOG.debug("saving settings for frame " + componentKey + " (" + frame + ")");

			boolean isMaximized = frame.isMaximum();

			InternalUserProperties internalProperties = User.currentUser().getInternalProperties();

			internalProperties.setProperty(componentKey + ".maximized", isMaximized);

			if (!isMaximized) {
				internalProperties.setProperty(componentKey + ".x", frame.getX());
				internalProperties.setProperty(componentKey + ".y", frame.getY());
				internalProperties.setProperty(componentKey + ".width", frame.getWidth());
				internalProperties.setProperty(componentKey + ".height", frame.getHeight());
			}
		}
	}

	public void saveSettings(Window window) {
		if (!isSavingSettings(window))
			return;

		if (hasBeenLoaded(window)) {
			// A FullScreenFrame in full screen is not saved, so its full-screen bounds never
			// replace the stored windowed ones.
			if (window instanceof FullScreenFrame && ((FullScreenFrame) window).isFullScreen())
				return;

			String componentKey = getComponentKey(window);

			LOG.debug("saving settings for window " + componentKey + " (" + window + ")");

			// Only JFrames are checked for maximization; dialogs always store false.
			boolean isMaximized = window instanceof JFrame && isFrameMaximized((JFrame) window);

			InternalUserProperties internalProperties = User.currentUser().getInternalProperties();

			internalProperties.setProperty(componentKey + ".maximized", isMaximized);

			if (!isMaximized) {
				internalProperties.setProperty(componentKey + ".x", window.getX());
				internalProperties.setProperty(componentKey + ".y", window.getY());
				internalProperties.setProperty(componentKey + ".width", window.getWidth());
				internalProperties.setProperty(componentKey + ".height", window.getHeight());
			}
		}
	}

	private void registerLoadedWindow(Window window) {
		loadedFrames.add(window.getName());
	}

	private void registerLoadedWindow(JInternalFrame window) {
		loadedFrames.add(window.getName());
	}

	private boolean hasBeenLoaded(Window window) {
		return loadedFrames.contains(window.getName());
	}

	private boolean hasBeenLoaded(JInternalFrame window) {
		return loadedFrames.contains(window.getName());
	}

	private boolean isFrameMaximized(Frame frame) {
		// Nonzero when either the horizontal or the vertical bit is set, because MAXIMIZED_BOTH
		// combines both.
		return (frame.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) != 0; // preverjenje, ali je frame polno vecji
	}

	public static void registerNotSaveableFrame(Window window) {
		setSaveable(window, false);
	}

	public static void setSaveable(JInternalFrame frame, boolean saveable) {
		if (saveable) {
			notSaveableFrames.remove(frame);
		} else
			notSaveableFrames.add(frame);
	}

	/**
	 * true removes the window from the excluded set and false adds it.
	 */
	public static void setSaveable(Window window, boolean saveable) {
		if (saveable) {
			notSaveableFrames.remove(window);
		} else
			notSaveableFrames.add(window);
	}
}
