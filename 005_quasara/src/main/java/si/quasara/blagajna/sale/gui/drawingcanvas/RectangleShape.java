/*
 * Rectangle that paints and hit-tests over the bounds AbstractShape keeps.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Rectangle filling the shape's bounds.
 */
public class RectangleShape extends AbstractShape {

	public RectangleShape() {
		super();
	}

	public RectangleShape( int x, int y ) {
		super( x, y );
	}

	@Override
	public boolean contains( Point point ) {
		// Uses Rectangle.contains, so points on the right and bottom edges count as outside.
		return getBounds().contains( point );
	}

	@Override
	public boolean intersects( Rectangle rectangle ) {
		return getBounds().intersects( rectangle );
	}

	@Override
	public void draw( Graphics g ) {
		g.setColor( color );
		g.fillRect( x, y, getWidth(), getHeight() );
		// The black outline goes on after the fill, so the edge shows on the default white shape.
		g.setColor( Color.BLACK );
		g.drawRect( x, y, getWidth(), getHeight() );
	}
}
