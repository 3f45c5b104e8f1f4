/*
 * Plays a fade-out of a frame. It captures the frame's pixels and then the whole screen with
 * Robot, hides the frame, and covers the screen with a window whose painting blends the frame
 * image over the screen image at falling opacity. A background thread advances count and requests
 * repaints. The constructor blocks until that thread sets dissolveFinished and notifies, then
 * disposes the cover window and its owner.
 */
package si.quasara.common.gui.eyecandy;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Dissolver extends JComponent implements Runnable
{
    /**
     * The effect lasts MAX_COUNT steps of REFRESH_INTERVAL milliseconds plus one initial pause:
     * 101 × 500 ms, about 50.5 seconds per dissolve.
     */
    protected static final int MAX_COUNT = 100;
    protected static final int REFRESH_INTERVAL = 500;

    protected JFrame frame;
    protected Window fullScreen;
    protected int count;
    protected BufferedImage frameBuffer;
    protected BufferedImage screenBuffer;

    private volatile boolean dissolveFinished;



    public Dissolver(JFrame frame) {
        this.frame = frame;
        dissolve();
    }

    public static void dissolve(JFrame frame) {
        new Dissolver(frame);
    }



    private void dissolve() {
        try {
            Robot robot = new Robot();
            // The frame must be captured before it is hidden and the screen after, so the screen
            // image shows what lies beneath the frame.
            frameBuffer = robot.createScreenCapture(frame.getBounds());

            frame.setVisible(false);

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            screenBuffer = robot.createScreenCapture(new Rectangle(0, 0, screenSize.width, screenSize.height));

            // full screen window
            fullScreen = new Window(new JFrame());
            fullScreen.setSize(screenSize);
            fullScreen.add(this);
            setSize(screenSize);
            fullScreen.setVisible(true);

            dissolveFinished = false;
            // The animation thread drives the repaints while this thread waits; run sets the flag
            // in finally, so an interrupt also releases the wait.
            new Thread(this).start();
            // The loop rechecks the flag, so a wakeup that comes before run has set it goes back
            // to waiting.
            synchronized (this) {
                while (!dissolveFinished) {
                    System.out.println("waiting for dissolve to finish");
                    wait();
                }
            }
            fullScreen.getOwner().dispose();
            fullScreen.dispose();
        }
        catch (Exception ex) {
            throw new RuntimeException("Cannot dissolve", ex);
        }
    }



    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        // draw screen
        g.drawImage(screenBuffer, -fullScreen.getX(), -fullScreen.getY(), null);

        Composite oldComp = g2.getComposite();
        // Opacity falls linearly: count 25 gives 1 - 25/100 = 0.75, and count 99 gives 0.01.
        Composite fade = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f - ((float)count/MAX_COUNT));
        g2.setComposite(fade);
        g2.drawImage(frameBuffer, frame.getX(), frame.getY(), null);
        g2.setComposite(oldComp);
    }


    public void run() {
        try {
            Thread.sleep(REFRESH_INTERVAL);
            for (count=0; count<MAX_COUNT; count++) {
                System.out.println("Calling repaint!");
                fullScreen.repaint();
                Thread.sleep(REFRESH_INTERVAL);
            }
        } catch (InterruptedException e) {
            // nothing to do!
        } finally {
            dissolveFinished = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }

}
