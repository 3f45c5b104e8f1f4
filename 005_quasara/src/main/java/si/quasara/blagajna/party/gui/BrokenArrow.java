package si.quasara.blagajna.party.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/** Component for drawing a broken arrow.
 * When instantiated, it needs to know the edges at which the
 * line starts and ends. Each half of the line runs from its edge
 * to the center of the component, and the arrow head is drawn at the end edge. */
public class BrokenArrow extends JComponent {

	private Edge startEdge;
	private Edge endEdge;
	private static final int ARROW_SIZE = 5;

	public BrokenArrow(Edge startEdge, Edge endEdge) {
		this.startEdge = startEdge;
		this.endEdge = endEdge;
	}

	@Override protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// Both halves end at the centre, so together they form one bent line. If startEdge equals
		// endEdge, the same half is drawn twice.
		drawHalfOfLine(startEdge, g2);
		drawHalfOfLine(endEdge, g2);
		// paint the arrow head
		int deltaX = ARROW_SIZE;
		switch (endEdge) {
		case TOP: {
			int x = getWidth()/2;
			int y = 0;
			g2.drawPolyline(new int[] { x + deltaX, x, x - deltaX },
							new int[] { y + deltaX, y, y + deltaX }, 3);
		} break;
		case BOTTOM: {
			int x = getWidth()/2;
			int y = getHeight();
			g2.drawPolyline(new int[] { x + deltaX, x, x - deltaX },
							new int[] { y - deltaX, y, y - deltaX }, 3);
		} break;
		case LEFT: {
			int x = 0;
			int y = getHeight()/2;
			g2.drawPolyline(new int[] { x + deltaX, x, x + deltaX },
							new int[] { y + deltaX, y, y - deltaX }, 3);
		} break;
		case RIGHT: {
			int x = getWidth();
			int y = getHeight()/2;
			g2.drawPolyline(new int[] { x - deltaX, x, x - deltaX },
							new int[] { y + deltaX, y, y - deltaX }, 3);
		} break;
		}
	}

	private void drawHalfOfLine(Edge edge, Graphics2D g2) {
		switch (edge) {
			// Integer division rounds the centre down. A width of 11 puts it at x = 5.
			case TOP : { g2.drawLine(getWidth()/2, 0, getWidth()/2, getHeight()/2); break; }
			case BOTTOM : { g2.drawLine(getWidth()/2, getHeight(), getWidth()/2, getHeight()/2); break; }
			case LEFT : { g2.drawLine(0, getHeight()/2, getWidth()/2, getHeight()/2); break; }
			case RIGHT : { g2.drawLine(getWidth(), getHeight()/2, getWidth()/2, getHeight()/2); break; }
		}
	}

	public enum Edge {
		TOP, RIGHT, BOTTOM, LEFT
	}
}
