/*
 * Draws startup progress onto the native AWT splash image. The constructor paints the application
 * version in the left-hand area. Each showMessage appends a line to an off-screen text area,
 * paints it clipped into the region to the right and refreshes the splash. The field initialisers
 * dereference the splash screen, so canBeDisplayed must be true before constructing. There is no
 * frame or dialog owner to offer, so both getters return null.
 */
package si.quasara.blagajna.common.startup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JFrame;

import si.quasara.blagajna.common.Application;
import si.quasara.common.gui.MessageDisplay;
import si.quasara.common.gui.mgwidget.MgTextArea;

public class NewSplashScreen implements MessageDisplay{
    private static final int BLUE_WIDTH = 170;
    private static final int AVAILABLE_MESSAGE_WIDTH = 219;
    private static final int AVAILABLE_MESSAGE_HEIGHT = 210;

    private MgTextArea messageArea;

    private java.awt.SplashScreen splashScreen = java.awt.SplashScreen.getSplashScreen();
    /**
     * One Graphics2D is shared by the constructor and every later showMessage call.
     */
    private Graphics2D g = splashScreen.createGraphics();

    public NewSplashScreen() {
        // version
        Color color = g.getColor();
        Font font = g.getFont();
        g.setColor(new Color(255, 255, 255, 160));
        g.setFont(font.deriveFont(Font.PLAIN, 9f));
        int versionWidth = g.getFontMetrics().stringWidth(Application.VERSION.toString());
        // Right-aligned 3 px before the end of the 170 px blue area, with the baseline one line
        // height down; a 40 px wide version string starts at x = 170 - 40 - 3 = 127.
        g.drawString(Application.VERSION.toString(), BLUE_WIDTH - versionWidth - 3, g.getFontMetrics().getHeight());
        g.setColor(color);
        g.setFont(font);
        // message area
        messageArea = new MgTextArea();
        messageArea.setForeground(Color.GRAY);
        messageArea.setFont(messageArea.getFont().deriveFont(Font.PLAIN, 11f));
        messageArea.setDisabledTextColor(Color.GRAY);
        messageArea.setBackground(Color.WHITE);
        messageArea.setOpaque(true);
    }

    public void showMessage(String message) {
        // Runs on the event dispatch thread, which serializes the Swing text updates and the use
        // of the shared graphics.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                String currentMsg = messageArea.getText();
                // A newline is added only if the text doesn't already end with one, so the first
                // message on empty text starts after a blank line.
                messageArea.setText(currentMsg + (currentMsg.endsWith("\n") ? "" : "\n") + message);
                // The text area is never placed in a container, so its size is set by hand: a
                // fixed 219 px width and the preferred height for the current text.
                messageArea.setSize(new Dimension(AVAILABLE_MESSAGE_WIDTH, messageArea.getPreferredSize().height));
                messageArea.getPreferredSize();
                Shape clip = g.getClip();
                // Painting is clipped to the 219 x 210 message box that starts 5 px to the right
                // of the blue area.
                g.clip(new Rectangle(BLUE_WIDTH + 5, 1, AVAILABLE_MESSAGE_WIDTH, AVAILABLE_MESSAGE_HEIGHT));
                int translateX = BLUE_WIDTH + 5;
                // scroll up so that the latest lines stay visible
                int translateY = messageArea.getHeight() <= AVAILABLE_MESSAGE_HEIGHT ?
                        1 : 1 - (messageArea.getHeight() - AVAILABLE_MESSAGE_HEIGHT);
                // Text taller than 210 px is shifted up by the excess; a 250 px area is drawn at y
                // = 1 - 40 = -39, which leaves its last 210 px visible.
                g.translate(translateX, translateY);
                messageArea.paint(g);
                g.translate(-translateX, -translateY);
                // The translation and clip are undone because the same graphics serve later
                // messages.
                g.setClip(clip);
                splashScreen.update();
            }
        });
    }

    public JFrame getFrame() {
        return null;
    }

    public JComponent getDialogOwner() {
        return null;
    }

    public void close() {
        if(splashScreen.isVisible()) {
            splashScreen.close();
        }
    }

    public static boolean canBeDisplayed() {
        return java.awt.SplashScreen.getSplashScreen() != null;
    }
}
