/*
 * Interactive canvas that paints a list of shapes, keeps a selected subset and lets the user
 * change it with the mouse. setEditable installs one of two inner listeners. The selecting one
 * replaces the selection on each press and fires a selectedShapes property change. The editing one
 * supports ctrl toggling, rubber-band selection, dragging the selection and resizing it by its
 * edges. The listeners and paintComponent share pressPoint, mousePoint, selectedShapes and
 * initialBounds, so a press must come before the drag and release that read them, and print sends
 * the painted component to a printer on one landscape page.
 */
package si.quasara.blagajna.sale.gui.drawingcanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.util.ReverseList;

public class DrawingCanvas extends JComponent {
	
	private final static Logger LOG=Logger.getLogger(DrawingCanvas.class);
	
	/**
	 * Paint order: later shapes are drawn over earlier ones, and mouseReleased walks this same
	 * order when it collects rubber-band hits.
	 */
	private List<Shape> shapes=new ArrayList<Shape>();
	/**
	 * Built over shapes and read only by getShapeAt for hit testing; nothing is ever added to it
	 * directly.
	 */
	private List<Shape> reverseShapes=new ReverseList<Shape>(shapes);  
	/**
	 * Unordered set, so the border painting and the move and resize loops visit shapes in no fixed
	 * order; a shape appears at most once.
	 */
	private Set<Shape> selectedShapes=new HashSet<Shape>();
	/**
	 * Bounds of each selected shape as captured by rememberInitialBounds. resizeShape scales from
	 * these snapshots, not from the current bounds, so repeated drag events do not compound the
	 * scaling.
	 */
	private Map<Shape,Rectangle> initialBounds=new HashMap<Shape,Rectangle>();
	private boolean editable;
	/**
	 * The one listener registered for both mouse and motion events, kept so setEditable can
	 * unregister it before installing the other kind.
	 */
	private FullMouseListener mouseListener;

	// the following two points define the rectangle being drawn for multiple selection
	private Point pressPoint;	
	private Point mousePoint;

	/**
	 * Lets a single object be passed to both addMouseListener and addMouseMotionListener.
	 */
	public interface FullMouseListener extends MouseListener, MouseMotionListener {	}
	
	public DrawingCanvas( boolean editable ) {
		// Installs the first listener; mouseListener is still null here, so nothing is removed.
		this.setEditable( editable );
	}
	
	public void addShape(Shape shape) {
		// Appended last, so it is painted over every existing shape; the selection is left
		// unchanged.
		shapes.add(shape);
		repaint();
	}

	@Override
	protected void paintComponent( Graphics g ) {
		super.paintComponent( g );
		Graphics2D g2 = (Graphics2D) g;
		// Set before any shape draws, so all shape edges are smoothed.
		g2.setRenderingHint( 
				RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		for (Shape shape : shapes) {
			shape.draw(g);
		}
		
		// draw borders around individual selected shapes
		for( Shape selectedShape : selectedShapes ) {
			g.setColor( Color.GRAY );
			final Rectangle bounds = selectedShape.getBounds();
			g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
			drawSelectionHolders(g, bounds);
		}

		// Only the editing listener sets mousePoint, and only while dragging from a press that hit
		// no shape or edge band, so the black rubber band replaces the group outline during that
		// drag.
		if( isSelecting() ) { // we are selecting with mouse 
			final Rectangle selection = getSelectionRectangle();
			g.setColor( Color.BLACK );
			g.drawRect( 
					selection.x, selection.y, 
					selection.width, selection.height );
		} else if( !selectedShapes.isEmpty() ) {
			final Rectangle selectionBounds = calculateSelectionBounds();
			g.setColor( Color.BLACK );
			drawSelectionHolders( g, selectionBounds );
			// XOR mode combines the outline's pixels with what is already painted instead of
			// overwriting them; the black handles are drawn before the mode switch.
			g.setXORMode( Color.GRAY );
			g.drawRect(
					selectionBounds.x, selectionBounds.y, 
					selectionBounds.width, selectionBounds.height );
		}
	}
	
	/**
	 * Draws 5x5 squares centred on the four corners; the offset of 2 makes each square span from
	 * corner-2 to corner+2. Example: a corner at (100,50) gets a square covering x 98..102 and y
	 * 48..52.
	 */
	private void drawSelectionHolders( Graphics g, Rectangle rectangle ) {
		// top left
		g.fillRect( rectangle.x - 2, rectangle.y - 2, 5, 5);
		// bottom left
		g.fillRect( rectangle.x - 2, rectangle.y + rectangle.height - 2, 5, 5);
		// top right
		g.fillRect( rectangle.x + rectangle.width - 2, rectangle.y - 2, 5, 5);
		// bottom right
		g.fillRect( 
				rectangle.x + rectangle.width - 2, rectangle.y + rectangle.height - 2, 
				5, 5);
	}
	
	/**
	 * mousePressed clears mousePoint, mouseDragged sets it, and mouseReleased clears pressPoint,
	 * so this is true only during a rubber-band drag.
	 */
	private boolean isSelecting() {
		return pressPoint != null && mousePoint != null;
	}

	/**
	 * Returns the first shape in reverseShapes whose contains accepts the point, or null when none
	 * does; callers treat null as a press on empty space.
	 */
	public Shape getShapeAt(Point point) {
		for( Shape shape : reverseShapes ) {
			if (shape.contains( point )) {
				return shape;
			}
		}
		return null;
	}

	/**
	 * Re-snapshotting from the now empty selection also empties initialBounds.
	 */
	public void clear() {
		shapes.clear();
		selectedShapes.clear();
		rememberInitialBounds();
		repaint();
	}

	/**
	 * Read-only view: callers cannot add or remove shapes through it, but it reflects later
	 * changes on the canvas.
	 */
	public List<Shape> getShapes() {
		return Collections.unmodifiableList( shapes );
	}

	/**
	 * Swaps the interaction mode. The previous listener is unregistered first so only one is
	 * attached at a time; the current selection and drag state are kept.
	 */
	public void setEditable(boolean editable) {
		if( mouseListener != null ) {
			removeMouseListener( mouseListener );
			removeMouseMotionListener( mouseListener );
		}
		this.editable = editable;
		if( editable ) {
			mouseListener = new EditingMouseListener();
		} else {
			mouseListener = new SelectingMouseListener();
		}
		addMouseListener( mouseListener );
		addMouseMotionListener( mouseListener );
	}
	
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Read-only live view that changes as the selection changes; copy it to keep a snapshot.
	 */
	public Set<Shape> getSelectedShapes() {
		return Collections.unmodifiableSet( selectedShapes );
	}
	
	/**
	 * Used when the canvas is not editable. Every press replaces the selection with the shape
	 * under the pointer, or empties it; no dragging or resizing happens.
	 */
	private class SelectingMouseListener implements FullMouseListener {

	    @Override
	    public void mouseClicked(MouseEvent e) {
	    }

	    @Override
	    public void mousePressed(MouseEvent e) {
	    	// Copied because getSelectedShapes is a live view. Without the copy the old and new
	    	// values would always be equal, and firePropertyChange does nothing when both values
	    	// are non-null and equal. For the same reason, pressing the already selected shape
	    	// fires no event.
	    	Set<Shape> oldSelectedShapes = Collections.unmodifiableSet( 
	        		new HashSet<Shape>( getSelectedShapes() ) );
	    	selectedShapes.clear();
	        final Shape shape = getShapeAt( e.getPoint() );
	        addShapeToSelection( shape );
	    	firePropertyChange( "selectedShapes", oldSelectedShapes, getSelectedShapes() );
	    	repaint();
	    }

	    @Override
	    public void mouseReleased(MouseEvent e) {
	    }

	    @Override
	    public void mouseEntered(MouseEvent e) {
	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
	    }

	    @Override
	    public void mouseDragged(MouseEvent e) {
	    }

	    @Override
	    public void mouseMoved(MouseEvent e) {
	    }
	};

	/**
	 * Used when the canvas is editable. A press picks one of three gestures: resize when it lands
	 * on an edge band of the selection bounds, move when it lands on a shape, and rubber-band
	 * selection otherwise. The drags and the release that follow act on that gesture.
	 */
	private class EditingMouseListener implements FullMouseListener {

		/**
		 * Position of mainSelectedShape at press time; doMove measures the total drag from it.
		 */
		private Point mainSelectedShapeStartPosition;
		/**
		 * Selection bounds at the start of a resize; doResize always derives the new bounds from
		 * these plus the total drag.
		 */
		private Rectangle startBounds;
		/**
		 * Non-null while a resize is under way; its cursor type names the edge or corner being
		 * dragged.
		 */
		private Cursor resizeCursor;
		/**
		 * Shape under the pointer at the last non-resize press, or null. A non-null value with no
		 * resizeCursor means a drag moves the selection.
		 */
		private Shape mainSelectedShape;
		
	    @Override
	    public void mouseClicked(MouseEvent e) {
	    }

	    @Override
	    public void mousePressed(MouseEvent e) {
	        // mousePoint is reset so that a rubber band left from an earlier gesture is not
	        // painted before a new drag.
	        pressPoint = e.getPoint();
	        mousePoint = null;
	        
	        // Resize is checked before hit testing, so a press on an edge band resizes even when a
	        // shape lies under the pointer.
	        if( selectedShapes.isEmpty() == false ) {
		        final Rectangle selectionBounds = calculateSelectionBounds();
		        resizeCursor = getResizeCursor( e.getPoint(), selectionBounds );
		        if( isResizing() ) {
		        	startBounds = selectionBounds;
		        	// The selection and its bounds are snapshotted here, and every later drag
		        	// event scales from these fixed starting values.
		        	rememberInitialBounds();
		        	return;
		        }
	        }
	        
	        mainSelectedShape = getShapeAt( e.getPoint() );
	        if( mainSelectedShape != null ) {
	        	mainSelectedShapeStartPosition = mainSelectedShape.getPosition();
	            // A plain press on an unselected shape starts a new selection. A plain press on a
	            // shape that is already selected keeps the group, so the whole group can be
	            // dragged.
	            if( e.isControlDown() == false && !selectedShapes.contains( mainSelectedShape ) ) {
	            	selectedShapes.clear();
	            }
	            if( e.isControlDown() == true && selectedShapes.contains( mainSelectedShape ) ) {
	            	// having ctrl pressed toggles the selection
	            	selectedShapes.remove( mainSelectedShape );
	            } else {
	            	addShapeToSelection( mainSelectedShape );
	            }
	            // Keeps initialBounds in step with the selection that was just changed.
	            rememberInitialBounds();
	        }
	        repaint();
	    }


	    @Override
	    public void mouseDragged(MouseEvent e) {
	    	// The mode comes from the state mousePressed left. A rubber-band drag only records
	    	// mousePoint; the selection itself is applied at release.
	    	if( isResizing() ) {
	    		doResize( e );
	    	} else if( isMoving() ) {
	    		doMove( e );
	    	} else {
	    		mousePoint = e.getPoint();
	    	}
	    	repaint();
	    }

	    private boolean isMoving() {
	        return mainSelectedShape != null && resizeCursor == null;
		}

	    /**
	     * A non-empty selection is also required, so a leftover cursor alone does not count as a
	     * resize.
	     */
	    private boolean isResizing() {		
			return !selectedShapes.isEmpty() && resizeCursor != null;
		}

		/**
		 * Example: startBounds (100,100,200,100) dragged by the SE handle with dx=100 and dy=50
		 * gives newBounds (100,100,300,150), and every selected shape is scaled by 1.5 about the
		 * group's top-left corner.
		 */
		private void doResize( MouseEvent e ) {
	        Point point = e.getPoint();
            int dx = getDx( point );
            int dy = getDy( point );
            Rectangle newBounds = new Rectangle( startBounds );
        	resizeBounds( newBounds, dx, dy );
        	ensureMinimumSize(newBounds);
        	for( Shape shape : selectedShapes ) {
        		resizeShape(shape, startBounds, newBounds);
        	}
        }

        /**
         * Maps a shape's snapshot bounds from the old group box to the new one, keeping its
         * relative place and size. Example: old (100,100,200,100), new (100,100,300,150) and
         * snapshot (150,120,40,20) give factors of 1.5, so x=100+1.5*50=175, y=100+1.5*20=130 and
         * the size is 60 by 30. The casts truncate toward zero. A negative factor mirrors the
         * shape, and its negative size is then normalised.
         */
        private void resizeShape(
        		Shape shape, 
        		Rectangle oldBounds, 
        		Rectangle newBounds) {
        	float factorX = (float) newBounds.width / oldBounds.width;
        	float factorY = (float) newBounds.height / oldBounds.height;
        	Rectangle shapeBounds = initialBounds.get( shape );
			Rectangle newShapeBounds = new Rectangle( 
					(int) (newBounds.x + factorX * (shapeBounds.x - oldBounds.x)), 
					(int) (newBounds.y + factorY * (shapeBounds.y - oldBounds.y)), 
					(int) (shapeBounds.width * factorX), 
					(int) (shapeBounds.height * factorY) );
			fixNegativeWidthOrHeight(newShapeBounds);
			shape.setBounds(newShapeBounds);
		}

		@SuppressWarnings("unused")
		private void doResize_old( MouseEvent e ) {
	        Point point = e.getPoint();
            int dx = getDx( point );
            int dy = getDy( point );
            Rectangle newBounds = new Rectangle( startBounds );
        	resizeBounds( newBounds, dx, dy );
        	ensureMinimumSize(newBounds);
        	fixNegativeWidthOrHeight(newBounds);
        	mainSelectedShape.setBounds(newBounds);
        }

	    /**
	     * Offsets are measured from the press point, so they are totals for the whole drag, not
	     * steps between events; with no press point the raw coordinate is returned.
	     */
	    private int getDy( Point point ) {
	    	return pressPoint == null ? point.y : point.y - pressPoint.y;
	    }

	    private int getDx( Point point ) {
	    	return pressPoint == null ? point.x : point.x - pressPoint.x;
	    }

		/**
		 * Top handles move y and shrink height by the same amount, so the bottom edge stays put;
		 * bottom handles change only the height. The second switch does the same for left and
		 * right. Side cursors such as E pass the first switch unchanged, and N and S pass the
		 * second. Example: NW with dx=20 and dy=10 turns (100,100,200,100) into (120,110,180,90).
		 */
		private void resizeBounds( Rectangle newBounds, int dx, int dy ) {
			final int resizeType = resizeCursor.getType();
			switch( resizeType ) {
			case Cursor.NW_RESIZE_CURSOR: 
			case Cursor.N_RESIZE_CURSOR:
			case Cursor.NE_RESIZE_CURSOR:
				newBounds.y += dy;
				newBounds.height -= dy;
				break;
			case Cursor.SW_RESIZE_CURSOR:
			case Cursor.S_RESIZE_CURSOR:
			case Cursor.SE_RESIZE_CURSOR:
				newBounds.height += dy;
				break;
			}
			switch( resizeType ) {
			case Cursor.NW_RESIZE_CURSOR: 
			case Cursor.W_RESIZE_CURSOR:
			case Cursor.SW_RESIZE_CURSOR:
	            newBounds.x += dx;
	            newBounds.width -= dx;
				break;
			case Cursor.NE_RESIZE_CURSOR:
			case Cursor.E_RESIZE_CURSOR:
			case Cursor.SE_RESIZE_CURSOR:
				newBounds.width += dx;
				break;
			}
		}

		/**
		 * Turns a rectangle with a negative width or height into the same area with a positive
		 * size. Example: x=200 with width -30 becomes x=170 with width 30.
		 */
		private void fixNegativeWidthOrHeight( Rectangle newBounds ) {
        	if( newBounds.width < 0 ) {
        		newBounds.x += newBounds.width;
        		newBounds.width *= -1;
        	}
        	if( newBounds.height < 0 ) {
        		newBounds.y += newBounds.height;
        		newBounds.height *= -1;
        	}
		}

		/**
		 * Gives each side a magnitude of at least 10 while keeping its sign, so a box dragged past
		 * its opposite edge stays flipped and the factors in resizeShape never reach zero.
		 * Examples: width 4 becomes 10, width -4 becomes -10, and width -25 is kept.
		 */
		private void ensureMinimumSize(Rectangle newBounds) {
			final int MIN_SIZE = 10;
        	if( -MIN_SIZE < newBounds.width && newBounds.width < 0 ) {
        		newBounds.width = -MIN_SIZE;
        	} else if( 0 <= newBounds.width && newBounds.width < MIN_SIZE ) {
        		newBounds.width = MIN_SIZE;
        	}
        	if( -MIN_SIZE < newBounds.height && newBounds.height < 0 ) {
        		newBounds.height = -MIN_SIZE;
        	} else if( 0 <= newBounds.height && newBounds.height < MIN_SIZE ) {
        		newBounds.height = MIN_SIZE;
        	}
		}
		/**
		 * Every selected shape moves by the step that brings mainSelectedShape to its start
		 * position plus the total drag, so the shapes keep their layout and repeated events do not
		 * add up error. Example: start (50,60), drag so far (10,5) and current position (55,62)
		 * give a step of (5,3).
		 */
		private void doMove( MouseEvent e ) {
			final Point point = e.getPoint();
			int dxStep = mainSelectedShapeStartPosition.x + getDx( point ) 
					- mainSelectedShape.getPosition().x;
			int dyStep = mainSelectedShapeStartPosition.y + getDy( point ) 
					- mainSelectedShape.getPosition().y;
            
	        for( Shape shape : selectedShapes ) {
	            shape.setPosition( new Point( shape.getPosition().x + dxStep, shape.getPosition().y + dyStep ) );
	        }
		}

		@Override
	    public void mouseReleased(MouseEvent e) {
			// This also covers a plain click on empty space: mousePoint is still null there, so
			// the rectangle has zero size at the press point.
			if( !isResizing() && !isMoving() ) { // we were selecting with mouse
				// Without ctrl the rubber band replaces the selection; with ctrl it toggles each
				// shape it touches.
				if( e.isControlDown() == false ) {
					selectedShapes.clear();
				}
				Rectangle selectionRectangle = getSelectionRectangle();
				for (Shape shape : shapes) {
		            if (shape.intersects( selectionRectangle )) {
		                if (e.isControlDown() == true && selectedShapes.contains( shape ) ) {
		                	// having ctrl pressed toggles the selection
		                	selectedShapes.remove( shape );
		                } else {
		                	addShapeToSelection( shape );
		                }
		            }
		        }
				repaint();
			}
			// Clearing pressPoint ends isSelecting and clearing resizeCursor ends the resize;
			// mainSelectedShape keeps its value until a later press reassigns it.
			pressPoint = null;
			resizeCursor = null;
	    }

	    @Override
	    public void mouseEntered(MouseEvent e) {
	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
	    }

	    /**
	     * Only updates the hover cursor, showing where a press would start a resize; it shows the
	     * default cursor when nothing is selected or the pointer is away from the edges.
	     */
	    @Override
	    public void mouseMoved(MouseEvent e) {
	    	Rectangle selectionBounds = calculateSelectionBounds();
			if( selectionBounds == null ) {
	    		setCursor( Cursor.getDefaultCursor() );
	    	} else {
	    		Cursor resizeCursor = getResizeCursor( e.getPoint(), selectionBounds );
	    		setCursor( resizeCursor == null ? Cursor.getDefaultCursor() : resizeCursor );
	    	}
	    }


	    /**
	     * Each edge has a band 3 pixels to either side. Where two bands meet the result is a
	     * diagonal cursor, a band strictly between the corner zones gives a side cursor, and any
	     * other point gives null. Example: bounds (100,100,200,100) and point (101,150) is atLeft
	     * and between top and bottom, giving W_RESIZE. When the box is 6 or fewer pixels tall the
	     * top and bottom bands overlap, and top wins because it is tested first.
	     */
	    private Cursor getResizeCursor( Point point, Rectangle selectionBounds ) {
	        final Rectangle rect = selectionBounds;
	        final int TOLERANCE = 3;
	        boolean atTop = rect.y - TOLERANCE <= point.y && point.y <= rect.y + TOLERANCE;
	        boolean betweenTopAndBottom = rect.y + TOLERANCE < point.y && point.y < rect.y + rect.height - TOLERANCE;
	        boolean atBottom = rect.y + rect.height - TOLERANCE <= point.y && point.y <= rect.y + rect.height + TOLERANCE;
	        
	        boolean atLeft = rect.x - TOLERANCE <= point.x && point.x <= rect.x + TOLERANCE;
	        boolean betweenLeftAndRight = rect.x + TOLERANCE < point.x && point.x < rect.x + rect.width - TOLERANCE;
	        boolean atRight = rect.x + rect.width - TOLERANCE <= point.x && point.x <= rect.x + rect.width + TOLERANCE;
	        
	        if( atTop ) {
		        if( atLeft ) {
		        	return Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR );
		        } 
		        if( betweenLeftAndRight ) {
		        	return Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
		        } 
		        if( atRight ) {
		        	return Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR );
		        }
	        } else if( betweenTopAndBottom ) {
		        if( atLeft ) {
		        	return Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
		        } 
		        if( atRight ) {
		        	return Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
		        }
	        } else if( atBottom ) {
		        if( atLeft ) {
		        	return Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
		        } 
		        if( betweenLeftAndRight ) {
		        	return Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
		        } 
		        if( atRight ) {
		        	return Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR );
		        }
	        }
			return null;
	    }
	
	}

	/**
	 * Smallest rectangle holding the bounds of every selected shape, or null for an empty
	 * selection. Example: (10,10,20,20) and (40,5,10,10) give (10,5,40,25).
	 */
	private Rectangle calculateSelectionBounds() {
		if( selectedShapes.isEmpty() ) {
			return null;
		}
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (Shape shape : selectedShapes) {
			Rectangle shapeBounds = shape.getBounds();
			minX = Math.min(minX, shapeBounds.x);
			minY = Math.min(minY, shapeBounds.y);
			maxX = Math.max(maxX, shapeBounds.x + shapeBounds.width);
			maxY = Math.max(maxY, shapeBounds.y + shapeBounds.height);
		}
		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}
	
	/**
	 * Normalises the press point and the current point into a rectangle of non-negative size,
	 * whichever way the drag went; with no press point it is empty at the origin. Example: press
	 * (50,40) and mouse (20,70) give (20,40,30,30).
	 */
	private Rectangle getSelectionRectangle() {
		Point mouse = mousePoint==null ? pressPoint : mousePoint;
		if( pressPoint == null ) {
			return new Rectangle( 0, 0, 0, 0);
		}
		int x1=Math.min(pressPoint.x, mouse.x); 
		int x2=Math.max(pressPoint.x, mouse.x); 
		int y1=Math.min(pressPoint.y, mouse.y); 
		int y2=Math.max(pressPoint.y, mouse.y); 
		return new Rectangle(x1,y1,x2-x1,y2-y1);
	}

	/**
	 * Must run after each selection change and before a resize starts, because resizeShape looks
	 * up every selected shape here.
	 */
	private void rememberInitialBounds() {
		initialBounds.clear();
		for( Shape shape : selectedShapes ) {
			initialBounds.put( shape, shape.getBounds() );
		}
	}

	/**
	 * Null, which comes from a press on empty space, leaves the selection unchanged.
	 */
	private void addShapeToSelection(Shape shape) {
	    if( shape != null ) {
	    	selectedShapes.add(shape);
	    }
    }

	/**
	 * Prints the canvas on one landscape page, scaled to the printable width; nothing is printed
	 * unless the user confirms the print dialog.
	 */
	public void print() {
		final Component component=this;
	    boolean fitToPaperWidth=true;
		Printable painter = new Printable() {
			
			@Override
			public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
				// we can print only one page as of now
	            if (pageIndex > 0) {
	                return (NO_SUCH_PAGE);
	            } else {
	                Graphics2D g2d = (Graphics2D) g;
	                // PageFormat reports the width after applying orientation, so in landscape it
	                // is the paper's imageable height, 813 units. Example: a canvas 1000 pixels
	                // wide prints at scale 0.813.
	                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
	                double scaleFactor = pageFormat.getImageableWidth() / component.getSize().width;
	                g2d.scale(scaleFactor, scaleFactor);

	                // Double buffering is off while painting into the printer graphics, and the
	                // previous flag is restored afterwards.
	                boolean oldDoubleBuffered_ = disableDoubleBuffering(component);
	                // Calling paint, and so paintComponent, means any selection borders and
	                // handles appear on paper as they do on screen.
	                component.paint(g2d);
	                restoreDoubleBuffering(component, oldDoubleBuffered_);
	                return (Printable.PAGE_EXISTS);
	            }
			}

		    private boolean disableDoubleBuffering(Component c) {
		        if (!(c instanceof JComponent)) {
		            return (false);
		        }
		        JComponent JC = (JComponent) c;
		        boolean oldDoubleBufferedFlag = JC.isDoubleBuffered();
		        JC.setDoubleBuffered(false);
		        return (oldDoubleBufferedFlag);
		    }

		    private void restoreDoubleBuffering(Component c, boolean oldDoubleBuffered) {
		        if (c instanceof JComponent) {
		            ((JComponent) c).setDoubleBuffered(oldDoubleBuffered);
		        }
		    }

		};
		// Paper sizes are in 1/72-inch units; insetting the imageable area by 14 on each side
		// leaves 567 by 813.
		int a4width=595;
		int a4height=841;
		int fiveMm=14;
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		// The page format is requested for a printable area inset 5 mm; the Paper set below then
		// overrides its size and margins.
		pras.add(new MediaPrintableArea(5, 5, 200, 287, MediaPrintableArea.MM));
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat mpf = pj.getPageFormat(pras);
		mpf.setOrientation(PageFormat.LANDSCAPE);
		Paper p=mpf.getPaper();
		p.setSize(a4width, a4height);
		p.setImageableArea(fiveMm, fiveMm, a4width-2*fiveMm, a4height-2*fiveMm);
		mpf.setPaper(p);
		pj.setPrintable(painter, mpf);
	    if (pj.printDialog()) {
	        try {
	            pj.print();
	        } catch (PrinterException e) {
				// The failure is logged with its stack trace and rethrown as a UserException whose
				// localised text carries the printer message as its argument.
				LOG.error("Printing failed", e);
	            throw new UserException(I18n.i18n(
	            	"FloorPlanForm.PrintingFailed","Printing was not successful: {0}",new Object[]{e.getMessage()}));
	        }
	    }
	}
	
}
