/*
 * Keeps a single copy of the application running by binding a server socket on the loopback
 * interface at a fixed port. The process that binds first owns the port and runs a listener thread
 * for commands. A later process fails to bind and shows a modal dialog. It can either ask the
 * owner to come to the front and then exit, or tell the owner to exit, wait for the port to free
 * and run the same check again. The processes talk only through one-line text messages over that
 * socket, and start() is the subclass hook run once the check passes.
 */
package si.quasara.blagajna.common;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Prevents multiple instances of an application if allowMultipleInstances is set to false.
 * If an instance of the application is launched while another one is already running, the user
 * is given an option to toFront the other instance or kill it and then start a new one.
 */
public abstract class SingleInstanceApplication {

    private static final String TO_FRONT_MESSAGE = "toFront!";
    private static final String DIE_MESSAGE = "die!";

    private int port;
    private boolean allowMultipleInstances;
    /**
     * Stays open for the life of the owning process; its bound port is the lock that makes a
     * second instance fail to bind.
     */
    public ServerSocket server;

    public SingleInstanceApplication(int port, boolean allowMultipleInstances) {
        this.port = port;
        this.allowMultipleInstances = allowMultipleInstances;
        // start() is reached from here, during construction, so it runs before the subclass's
        // field initializers and constructor body.
        checkAndStart(port);
    }

    protected void checkAndStart(final int port) {
        // Runs on every pass, including the retry after a kill, so the hook may run more than
        // once.
        setSystemProperties();
        if (allowMultipleInstances) {       // Skip all the checking, just start the application.
            start();                        // TODO Socket cleanup first?
            return;
        }
        try {
            // Binding is the test: any IOException, such as the port already being held by another
            // process, sends control to the dialog below.
            server = new ServerSocket(port, 50, InetAddress.getByName(null));
            // The listener starts before start() so that commands from later instances are
            // accepted while the application is still starting.
            new MyServerThread().start();
            start();
        } catch (IOException ex) {
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            // Modal with no owner, so setVisible(true) below blocks until a button or the close
            // box disposes it; closing it returns without calling start().
            final JDialog dialog = new JDialog((Frame) null, I18n.i18n("ApplicationAlreadyRunningDialog.Title", "Application already running"), true);
            dialog.setContentPane(panel);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            panel.add(new MgLabel(I18n.widgetI18n("ApplicationAlreadyRunningDialog.MessageLabel", "<html>Another instance of the application is already running.<br>Would you like to switch to the other application instance or kill it and start a new one?")),
                    BorderLayout.NORTH);
            MgButton switchToButton = new MgButton(I18n.widgetI18n("ApplicationAlreadyRunningDialog.SwitchToButton", "<html><center>Switch to other<br>instance", "Switches to the other application instance (brings the window to the foreground."));
            switchToButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Exits with status 0 whether or not the message arrived, because send errors
                    // are swallowed.
                    notifyAlreadyRunningApplication();
                    System.exit(0);
                }
            });
            MgButton killButton = new MgButton(I18n.widgetI18n("ApplicationAlreadyRunningDialog.KillButton", "<html><center>Kill other<br>instance", "Kills the other application instance and start a new one."));
            killButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    killAlreadyRunningApplication();
                    // Retries the whole check: if the port is free now, this process binds it and
                    // starts; if it is still held, the dialog appears again.
                    checkAndStart(port);
                }
            });
            JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
            buttonPanel.add(switchToButton);
            buttonPanel.add(killButton);
            panel.add(buttonPanel, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }
    }

    protected void setSystemProperties() {}

    protected abstract void start();

    private void notifyAlreadyRunningApplication() {
        sendMessageToRunningApplication(TO_FRONT_MESSAGE);
    }

    /**
     * Polls up to 20 times at 500 ms intervals, about 10 seconds at most. It returns once a test
     * bind succeeds, and closes the test socket at once so checkAndStart can bind the port.
     */
    private void killAlreadyRunningApplication() {
        sendMessageToRunningApplication(DIE_MESSAGE);
        // Wait until its dead, for a limited time; checkAndStart asks again if the port is still held.
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            try {
                ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(null));
                socket.close();
                return;
            } catch (IOException e) {
                // TODO Log exception!
            }
        }
    }

    /**
     * Opens a new loopback connection per message and writes it as one line, so each connection
     * carries exactly one command; any IOException, such as nothing listening, is ignored.
     */
    private void sendMessageToRunningApplication(String message) {
        try {
            Socket socket = new Socket(InetAddress.getByName(null), port);
            try {
                PrintWriter out = new PrintWriter(socket.getOutputStream());
                try {
                    out.println(message);
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            // TODO Log exception!
        }
    }

    /**
     * Serves one connection at a time, reading lines until the sender closes; unknown lines are
     * ignored, and an IOException drops only that connection so accepting continues.
     */
    private class MyServerThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    Socket socket = server.accept();
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            if (line.equals(TO_FRONT_MESSAGE)) {
                                // Posted to the Swing event thread because it touches a window;
                                // nothing happens if no visible frame is found.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Frame frame = MgWidgetUtils.findVisibleFrame();
                                        if (frame != null) {
                                            frame.toFront();
                                        }
                                    }
                                });
                            } else if (line.equals(DIE_MESSAGE)) {
                                // Ends the process with status 300, which frees the port that the
                                // killing instance polls for.
                                System.exit(300);
                            }
                        }
                    } finally {
                        socket.close();
                    }
                } catch (IOException e) {
                    // TODO Log the exceptions!!!
                }
            }
        }
    }

    public int getPort() {
        return port;
    }
}
