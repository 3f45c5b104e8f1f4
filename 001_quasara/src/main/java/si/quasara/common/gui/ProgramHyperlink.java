/*
 * Makes a label act as a link: setCmd stores a command line, enables the label and shows its text
 * as an HTML link. A click while enabled runs that command as a separate process through
 * executeCommand, which can also be called on its own.
 */
package si.quasara.common.gui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

import si.quasara.common.UserException;

/**
 * A link that runs an outside program (a VNC, SSH or remote support client) with the command line
 * set through setCmd. Without a command it is shown disabled.
 */
public class ProgramHyperlink extends JLabel {

    private static final Logger LOG = Logger.getLogger(ProgramHyperlink.class);

    private final String text;
    private String cmd;

    public ProgramHyperlink(String text) {
        this.text = text;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    // The command is read at click time, so a later setCmd changes what the same
                    // label runs.
                    executeCommand(cmd);
                }
            }
        });
        // Starts with no command, so the label begins disabled and shows plain text.
        setCmd(null);
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
        setEnabled(cmd != null);
        setText(cmd == null ? text : "<html><a href=\"\">" + text + "</a></html>");
        // The tool tip shows the command itself; with null it is cleared.
        setToolTipText(cmd);
    }

    public static void executeCommand(String cmd) {
        if (cmd == null) {
            return;
        }
        try {
            LOG.info("Executing " + cmd);
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ex) {
            // A failure to start the process is rethrown as a UserException carrying the I/O
            // message.
            throw new UserException(ex, ex.getLocalizedMessage());
        }
    }
}
