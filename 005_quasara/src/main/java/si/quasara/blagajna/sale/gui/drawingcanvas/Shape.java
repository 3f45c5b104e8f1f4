/*
 * Contract the canvas relies on for every shape: painting, point and rectangle hit tests, and
 * reading or changing position, bounds and color.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public interface Shape {

	public void draw( Graphics g );

	public Point getPosition();

	public void setPosition( Point position );

	public boolean contains( Point point );
	
	public Rectangle getBounds();
	
	public void setBounds( Rectangle bounds );
	
	public Color getColor(); 
	
	public void setColor( Color color );

	public boolean intersects( Rectangle selection );
	
}
