/*
 * JFrame that switches between windowed and full screen modes and fires a "fullScreen" property
 * change when setFullScreen changes the flag. Under emulation, full screen only fixes the
 * content's preferred size at 1024x768 and packs. Otherwise the frame is disposed, made
 * undecorated and non-resizable, and stretched over the screen. The windowed size is saved on
 * entry and restored by close. The first screen device is captured at construction and used for
 * display modes and for leaving full screen mode.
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

public class FullScreenFrame extends JFrame {
	
	public final static Logger LOG = Logger.getLogger(FullScreenFrame.class);
	
	private final static Dimension EMULATED_FULL_SCREEN_SIZE = new Dimension(1024,768);
	
	public final static boolean USE_EXCLUSIVE_MODE_IF_AVAILABLE = false;
	
	private GraphicsDevice device;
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

	public DisplayMode[] getDisplayModes() {
		return device.getDisplayModes();
	}

	public void setDisplayMode(DisplayMode displayMode) {
		dm = displayMode;
	}

	public void setFullScreen(boolean fullScreen) {
		// The old value is read first because the enter methods change the flag. Those methods do
		// nothing when the frame is already in the requested mode.
		boolean oldValue = this.fullScreen;
		if(fullScreen) {
			enterFullScreenMode();
		} else {
			enterWindowedMode();
		}
		if(oldValue != fullScreen) {
			firePropertyChange("fullScreen", oldValue, fullScreen);
		}
	}

	private void enterWindowedMode() {
		if(fullScreen) {
			
			close();
			
			// close disposed the frame, so it must be shown again to stay on screen in windowed
			// mode.
			setVisible(true);
			requestFocus();
		}
	}

	/**
	 * Calling close directly resets the flag but fires no property change.
	 */
	public void close() {
		device.setFullScreenWindow(null);
		// The frame must be disposed before setUndecorated, which AWT rejects on a displayable
		// frame.
		dispose();
		setUndecorated(false);
		setResizable(true);
		if(windowedSize != null) {
			setSize(windowedSize);
		}
		fullScreen = false;
	}

	private void enterFullScreenMode() {
		if(!fullScreen) {
			// The size is recorded before any change, so close can bring the window back to it.
			windowedSize = getSize();
			
			// emulate full screen with a fixed window size
			if(Application.isFullScreenEmulated()){
				getContentPane().setPreferredSize(EMULATED_FULL_SCREEN_SIZE);
				pack();
				
				fullScreen = true;
			}else{
				// Undecorated window covering the whole screen
				dispose();
				setUndecorated(true);
				setResizable(false);
				if(device == null) {
					throw new RuntimeException("No suitable graphics device available.");
				}
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				setBounds(0,0, screenSize.width, screenSize.height);
				setVisible(true);
				fullScreen = true;
			}
		}
	}

	private void setupGraphics() {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try{
			GraphicsDevice devices[] = env.getScreenDevices();
			// The first screen device is used. A headless environment surfaces as an unchecked
			// exception from the constructor.
			device = devices[0];
		}catch(HeadlessException he){
			throw new RuntimeException(he);
		}
	}
	
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	public static Dimension getFullScreenSize(){
		// This reports the emulated 1024x768 size or the real screen size, without needing a frame
		// instance.
		return Application.isFullScreenEmulated() ? EMULATED_FULL_SCREEN_SIZE : Toolkit.getDefaultToolkit().getScreenSize();
	}
	
}
