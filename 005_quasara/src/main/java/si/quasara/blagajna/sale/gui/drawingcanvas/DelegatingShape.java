/*
 * Wraps a Shape and forwards every Shape call to a replaceable inner shape. Code holding the
 * wrapper therefore sees a different shape after setDelegate without its own reference changing.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class DelegatingShape implements Shape {

    /**
     * Read on every forwarded call, so a swap takes effect at once; while it is null, each Shape
     * method throws NullPointerException.
     */
    private Shape delegate;

    public DelegatingShape(Shape delegate) {
        this.delegate = delegate;
    }

    public Shape getDelegate() {
        return delegate;
    }

    public void setDelegate(Shape delegate) {
        this.delegate = delegate;
    }

    @Override
    public void draw(Graphics g) {
        delegate.draw(g);
    }

    @Override
    public Point getPosition() {
        return delegate.getPosition();
    }

    @Override
    public void setPosition(Point position) {
        delegate.setPosition(position);
    }

    @Override
    public boolean contains(Point p) {
        return delegate.contains(p);
    }

    @Override
    public Rectangle getBounds() {
        return delegate.getBounds();
    }

    @Override
    public void setBounds(Rectangle bounds) {
        delegate.setBounds(bounds);
    }

    @Override
    public Color getColor() {
        return delegate.getColor();
    }

    @Override
    public void setColor(Color color) {
        delegate.setColor(color);
    }

    @Override
    public boolean intersects(Rectangle selectionBox) {
        return delegate.intersects(selectionBox);
    }
}
