/*
 * A Dissolver variant whose paint slides the frame image left while shrinking and spinning it,
 * instead of fading it. The animation still runs inside the superclass constructor, so paint runs
 * before this constructor's body does.
 */
package si.quasara.common.gui.eyecandy;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JFrame;

public class SpinDissolver extends Dissolver
{
    public SpinDissolver(JFrame frame)
    {
        super(frame);
    }



    public void paint(Graphics g)
    {
        System.out.println("SpinDissolver.paint");
        Graphics2D g2 = (Graphics2D) g;

        // draw screen
        g.drawImage(screenBuffer, -fullScreen.getX(), -fullScreen.getY(), null);

        AffineTransform oldTrans = g2.getTransform();
        g2.translate(frame.getX(), frame.getY());
        // The shift grows with count: with x 200 and width 400, count 49 gives 50*600/100 = 300 px
        // left, and count 99 gives the full 600.
        g2.translate(-((count+1)*(frame.getX() + frame.getWidth())/MAX_COUNT), 0);
        float scale = 1f/(count+1f);
        g2.scale(scale, scale);
        g2.rotate(((float)count)/3.14/1.3, frame.getWidth()/2, frame.getHeight()/2);
        g2.drawImage(frameBuffer, 0, 0, null);
        g2.setTransform(oldTrans);
    }



    public static void dissolve(JFrame frame) {
        new SpinDissolver(frame);
    }

    public static void spinDissolve(JFrame frame) {
        new SpinDissolver(frame);
    }
}
