/*
 * Shows the command-line arguments, joined by single spaces, as centred white HTML text under a
 * fixed white title on a black panel, in a borderless, always-on-top, toolkit-modal dialog that
 * fills the first screen device. main builds the panel, then enlargeFonts walks the whole
 * component tree and doubles every font before pack, so the packed size matches the larger text.
 * setFullScreen then hands the packed window to the screen device. With no arguments main returns
 * before any window is created.
 */
package si.quasara.processmanager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class FullScreenMessageDialog {

	public static void main(String[] args) {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Each argument is prefixed with a space, e.g. args "Update" and "running" give " Update
		// running", and substring(1) later drops the leading space to give "Update running".
		StringBuilder message = new StringBuilder();
		for (String arg : args) {
			message.append(" ").append(arg);
		}
		// No arguments means nothing to show, so no dialog is created.
		if (message.length() == 0) {
			return;
		}

		JLabel titleLabel = new JLabel("Sistemsko sporočilo");
		titleLabel.setForeground(Color.WHITE);
		panel.add(titleLabel, BorderLayout.PAGE_START);

		// Wrapping the text in html tags makes the label render markup such as <br> line breaks
		// instead of showing it literally.
		JLabel messageLabel = new JLabel("<html>" + message.substring(1) + "</html>", SwingConstants.CENTER);
		messageLabel.setForeground(Color.WHITE);
		panel.add(messageLabel);
		panel.setBackground(Color.BLACK);

		JDialog dialog = new JDialog();
		dialog.setContentPane(panel);
		// Close requests from the window system are ignored, so the user cannot dismiss the
		// message.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setAlwaysOnTop(true); // On top of other applications
		dialog.setUndecorated(true); // Removes title bars and borders
		dialog.setResizable(true);
		dialog.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL); // Blocks all other windows of the toolkit

		// Fonts must be enlarged before pack, otherwise the preferred sizes would still be
		// computed for the original fonts.
		enlargeFonts(dialog, 2f);
		dialog.pack();

		setFullScreen(dialog);
	}

	/**
	 * Only the first device returned by the local graphics environment is used, and the window
	 * becomes its full-screen window.
	 */
	private static void setFullScreen(Window window) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			GraphicsDevice[] devices = env.getScreenDevices();
			GraphicsDevice device = devices[0];
			device.setFullScreenWindow(window);
		} catch (HeadlessException he) {
			// Without a display the graphics environment throws HeadlessException, which is
			// rethrown wrapped in a RuntimeException.
			throw new RuntimeException(he);
		}
	}

	/**
	 * Multiplies each component's font size by ratio and recurses into containers, e.g. a 12-point
	 * font with ratio 2f becomes 24f through deriveFont(float). A component without a font is left
	 * unchanged, but its children are still visited.
	 */
	private static void enlargeFonts(Component component, float ratio) {
		Font font = component.getFont();
		if (font != null) {
			// In case of JComponent - make sure to repaint
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;
				component.setFont(font.deriveFont(font.getSize() * ratio));
				jComponent.repaint();
			} else {
				// Otherwise -- just resize the font
				component.setFont(font.deriveFont(font.getSize() * ratio));
				component.repaint();
			}
		}

		// Go deep down until there are no children
		if (component instanceof Container) {
			Container container = (Container) component;
			for (Component childComponent : container.getComponents()) {
				enlargeFonts(childComponent, ratio);
			}
		}
	}

}
