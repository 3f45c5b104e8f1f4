package si.quasara.blagajna.common.exception;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.util.TouchScreenUtils;

/**
 * A user message whose owner has the touch-screen look but is in no window, as the POS's panel
 * after it left the main window. The dialog needs a display (as under Xvfb); where there is none,
 * the test does not run.
 */
public class UserExceptionDialogTest {

    @Test
    public void aMessageShowsWhenItsOwnerIsInNoWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JPanel owner = new JPanel();
        TouchScreenUtils.decorate(owner);
        boolean[] shown = new boolean[1];
        ProgramDatabase.onEventThread(() -> {
            // Closes the message once it shows.
            Timer user = new Timer(300, e -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        shown[0] = true;
                        window.dispose();
                    }
                }
            });
            user.start();
            try {
                UserExceptionDialog.showError(owner, "Enter a name.");
            } finally {
                user.stop();
            }
        });
        assertTrue(shown[0]);
    }
}
