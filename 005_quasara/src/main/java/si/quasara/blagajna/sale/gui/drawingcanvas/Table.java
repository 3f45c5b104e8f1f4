/*
 * Service-point table shape: its geometry and drawing come from a delegate rectangle or ellipse,
 * with the service point's name drawn centred on top in bold. setType swaps the delegate while
 * keeping the bounds and color.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import si.quasara.blagajna.sale.data.ServicePoint;

public class Table extends DelegatingShape {
	
	public enum Type {
		RECTANGLE,
		ELLIPSE;
	}
	
	private ServicePoint servicePoint;
	
	public Table(ServicePoint servicePoint, int x, int y) {
		super(new RectangleShape(x, y));
		this.servicePoint=servicePoint;
	}
	
	@Override
	public void draw( Graphics g ) {
		super.draw(g);
		Font font = g.getFont();
		g.setColor( Color.BLACK );
		g.setFont( g.getFont().deriveFont( Font.BOLD ) );
		FontMetrics fm = g.getFontMetrics();
		int stringWidth = fm.stringWidth( servicePoint.getName() );
		// The font size stands in for the text height, so the baseline sits half a size below the
		// centre line. Example: bounds (10,20,100,40), size 12 and text width 30 give x=45 and
		// y=46.
		int stringHeight = g.getFont().getSize(); 
		Rectangle bounds = getBounds();
		g.drawString(servicePoint.getName(), 
				bounds.x + (bounds.width - stringWidth) / 2, 
				bounds.y + (bounds.height + stringHeight) / 2 );
		g.setFont( font );
	}

	public void setType( Type type ) {
		Rectangle bounds = getBounds();
		Shape shape = createShape(type);
		shape.setBounds( bounds );
		shape.setColor( getColor() );
		setDelegate( shape );
	}
	
	public Type getType() {
		// Any delegate other than an ellipse reports RECTANGLE.
		return getDelegate() instanceof EllipseShape ? Type.ELLIPSE : Type.RECTANGLE;
	}

	private Shape createShape( Type type ) {
		switch( type ) {
		case ELLIPSE: return new EllipseShape();
		case RECTANGLE: return new RectangleShape();
		}
		throw new IllegalArgumentException("Unsupported table type: " +type);
	}

	
	public ServicePoint getServicePoint() {
		return servicePoint;
	}
	
}
