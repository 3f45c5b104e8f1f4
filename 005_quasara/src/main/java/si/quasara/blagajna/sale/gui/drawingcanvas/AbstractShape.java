/*
 * Holds the position, size and fill color of a canvas shape behind the Shape accessors; subclasses
 * read x, y, color and the size getters to paint and hit-test.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A shape kept as its bounds and fill color; subclasses draw it and hit-test it.
 */
public abstract class AbstractShape implements Shape {
	/**
	 * Width and height both start at 50, so either constructor yields a 50 by 50 shape until
	 * setBounds resizes it.
	 */
	private static final int DEFAULT_SIZE = 50;

	protected int x;
	protected int y;
	private int width = DEFAULT_SIZE;
	private int height = DEFAULT_SIZE;
	protected Color color = Color.WHITE;

	public AbstractShape() {
	}

	public AbstractShape( int x, int y ) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public Point getPosition() {
		// Returns a new Point on each call, so changing it does not move the shape.
		return new Point( x, y );
	}

	@Override
	public void setPosition( Point position ) {
		x = position.x;
		y = position.y;
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle( x, y, width, height );
	}

	@Override
	public void setBounds( Rectangle bounds ) {
		// Unlike setPosition, this also replaces the size.
		x = bounds.x;
		y = bounds.y;
		width = bounds.width;
		height = bounds.height;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor( Color color ) {
		this.color = color;
	}
}
