/*
 * Ellipse filling its bounding box with its color and outlined in black. Point hits and
 * rubber-band tests use the true ellipse, so the corners of the box miss.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

public class EllipseShape extends AbstractShape {
	
	public EllipseShape() {
		super();
	}

	public EllipseShape( int x, int y ) {
		super( x, y );
	}
	
	@Override
	public boolean contains( Point point ) {
		return getEllipse().contains( point );
	}
	
	/**
	 * Built fresh from the inherited x, y and current size on each call, so hit tests follow moves
	 * and resizes.
	 */
	private Ellipse2D.Float getEllipse() {
		return new Ellipse2D.Float( x, y, getWidth() , getHeight() );
	}
	
	@Override
	public boolean intersects( Rectangle rectangle ) {
		return getEllipse().intersects( rectangle );
	}
	
	@Override
	public void draw( Graphics g ) {
		g.setColor( color );
		g.fillArc( x, y, getWidth(), getHeight(), 0, 360);
		g.setColor( Color.BLACK );
		g.drawArc( x, y, getWidth(), getHeight(), 0, 360);
	}

}
