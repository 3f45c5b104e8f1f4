/*
 * Icon that paints a fixed analog clock for one TimeOfDay in the component's foreground colour. It
 * draws a circle plus hour, minute and second hands, each with a thinner stroke than the one
 * before. The size is set once and serves as both width and height. main shows a 20-pixel icon for
 * the current time through ComponentTester.
 */
package si.quasara.common.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.joda.time.TimeOfDay;

import si.quasara.tools.gui.ComponentTester;

public class AnalogClockIcon implements Icon {
	private int size;
	private TimeOfDay time;

	public AnalogClockIcon(int size, TimeOfDay time) {
		// The size is rounded down to an even number, so the centre falls on a whole pixel: 21
		// becomes 20.
		this.size = size - size % 2;
		this.time = time;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Drawing on a copy keeps the antialiasing hint and colour from leaking into the caller's
		// Graphics, and the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(c.getForeground());

		Stroke stroke = g2.getStroke();
		g2.setStroke(new BasicStroke(size / 8f));
		g2.drawOval(x, y, size, size);

		int half = size / 2;
		// The hour hand is half length, and its position counts minutes on a 12-hour dial: 15:30
		// gives 3*60+30 = 210 of 720.
		drawHand(g2, x, y, half / 2, time.getHourOfDay() % 12 * 60 + time.getMinuteOfHour(), 12 * 60);
		g2.setStroke(new BasicStroke(size / 12f));
		drawHand(g2, x, y, half, time.getMinuteOfHour(), 60);

		g2.setStroke(new BasicStroke(size / 16f));
		drawHand(g2, x, y, half, time.getSecondOfMinute(), 60);

		//restore the original stroke
		g2.setStroke(stroke);
		g2.dispose();

	}

	private void drawHand(Graphics2D g2, int x, int y, int length, int minute, int maxMinute) {
		// The angle starts at 12 o'clock (π/2) and subtracting moves it clockwise: minute 15 of 60
		// gives 0, pointing right. The sine is subtracted from y because screen y grows downward.
		double fi = Math.PI / 2 - minute * ((2 * Math.PI) / maxMinute);

		int half = size / 2;
		int xCenter = x + half;
		int yCenter = y + half;

		g2.drawLine(xCenter, yCenter, xCenter + (int) (Math.cos(fi) * length),
				yCenter - (int) (Math.sin(fi) * length));
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	public static void main(String[] args) {
		JLabel label = new JLabel(new AnalogClockIcon(20, TimeOfDay.fromDateFields(new Date())));
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		new ComponentTester(label);
	}
}
