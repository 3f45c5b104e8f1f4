/*
 * Transparent panel laid over other components. When shadingPainted is set, it fills its whole
 * area with a translucent colour. Its mouse listeners stop presses and motion from reaching what
 * lies beneath, and it beeps on each press while beepOnClick is set. When added to a parent, it
 * places itself at the origin and takes the parent's current size.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

/**
 * Transparent pane that optionally shades what lies below it and swallows mouse input.
 */
public class GlassPane extends JPanel {
	
	/**
	 * Alpha is 255 * 0.3 = 76.5, which the int cast truncates to 76.
	 */
	private final static Color SHADING_COLOR = new Color(0, 0, 0, (int) (255 * 0.3)); // 0.3 opacity
	
	private boolean shadingPainted;
	private Color shadingColor;
	private boolean beepOnClick;
	
	public GlassPane() {
		this(true);
	}
	
	public GlassPane(boolean shadingPainted) {
		this(shadingPainted, SHADING_COLOR);
	}
	
	public GlassPane(boolean shadingPainted, Color shadingColor) {
		this(shadingPainted, shadingColor, true);
	}
	
	public GlassPane(boolean shadingPainted, Color shadingColor, boolean beepOnClick) {
		super(null);
		this.shadingPainted = shadingPainted;
		this.shadingColor = shadingColor;
		this.beepOnClick = beepOnClick;
		
		setOpaque(false);
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if(GlassPane.this.beepOnClick) {
					Toolkit.getDefaultToolkit().beep();
				}
			}
		});
		
		// The empty motion adapter still turns on motion events for this pane, so moves and drags
		// stop here instead of going to components underneath.
		addMouseMotionListener(new MouseMotionAdapter() {
		});
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// The shade is drawn before super.paintComponent, and the previous colour is restored so
		// later painting with the same Graphics is unaffected. Because the pane is non-opaque,
		// super does not fill the background over the shade.
		if(shadingPainted) {
			Color prevColor = g.getColor();
			g.setColor(shadingColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(prevColor);
		}
		super.paintComponent(g);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		setLocation(0, 0);
		// This runs once the pane has a parent and copies the parent's size at that moment. This
		// method does not follow later resizes of the parent.
		setSize(getParent().getSize());
	}
	
	public boolean isShadingPainted() {
		return shadingPainted;
		
	}
	
	public void setShadingPainted(boolean shadingPainted) {
		this.shadingPainted = shadingPainted;
	}
	
	public Color getShadingColor() {
		return shadingColor;
	}
	
	public void setShadingColor(Color shadingColor) {
		this.shadingColor = shadingColor;
	}
	
}
