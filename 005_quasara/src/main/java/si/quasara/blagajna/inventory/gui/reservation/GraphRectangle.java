/*
 * Provides the base for coloured rectangles drawn in the reservation graph. Subclasses supply text
 * drawing, and this class adds an overlap-or-touch test and a search match that by default accepts
 * only an empty search.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public abstract class GraphRectangle extends Rectangle {
	protected static Font NORMAL_FONT = new Font("Dialog", Font.BOLD, 16);
	protected static Font SMALL_FONT = new Font("Dialog", Font.BOLD, 11);
    private Color color;
	
	public GraphRectangle(Point p, Dimension d) {
		super(p, d);
	}
	
	public GraphRectangle(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

    abstract void drawText(Graphics g, int maxNumberOfLines, Color color);

    // Returns true if this rectangle intersects or touches other rectangle
    public boolean intersectsOrTouches(GraphRectangle rectangle) {
    	// These are the other rectangle's inner corner pixels, offset by width-1 and height-1. For
    	// (0,0) at 10x5 they are (0,0), (9,0), (0,4) and (9,4).
    	Point rectLeftTopBound = new Point(rectangle.x, rectangle.y);
    	Point rectRightTopBound = new Point(rectangle.x + (rectangle.width - 1), rectangle.y);
    	Point rectLeftBottomBound = new Point(rectangle.x, rectangle.y + (rectangle.height - 1));
    	Point rectRightBottomBound = new Point(rectangle.x + (rectangle.width - 1), rectangle.y + (rectangle.height - 1));
    	// A hit is either overlap found by Rectangle.intersects or this rectangle containing any
    	// of the four corner points.
    	return this.intersects(rectangle) 
    			|| this.contains(rectLeftTopBound)
    			|| this.contains(rectRightTopBound)
    			|| this.contains(rectLeftBottomBound)
    			|| this.contains(rectRightBottomBound);
    }
    
    /**
     * Only a null or empty search string matches here. Any other text returns false.
     */
    public boolean matches(String searchString) {
    	if (searchString == null || searchString.length() == 0) {
    		return true;
    	}
    	return false;
    }
}
