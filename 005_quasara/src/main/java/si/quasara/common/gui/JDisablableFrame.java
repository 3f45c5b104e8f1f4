package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.border.Border;

import si.quasara.common.gui.mgwidget.GlassPane;

/**
 * Layered pane holding one content component under a glass pane. Disabling shows the glass pane
 * over the content, unless the content implements HasSetEnabled.
 */
public class JDisablableFrame extends JLayeredPane  {

	private GlassPane glassPane = new GlassPane(true, Color.GRAY, false);
	private JComponent content;
	private HasSetEnabled hasSetEnabledImplementation;
	
	
	public JDisablableFrame() {
		this(null);
	}
	
	public JDisablableFrame(JComponent content) {
		super();
		setLayout(new LayeredPaneLayout());
		// The glass pane sits on layer 200, above the content on layer 100, so it covers the
		// content whenever it is visible.
		super.add(glassPane, new Integer(200));
		
		if( content != null ) {
			add(content);
		}
	}


	public void setHasSetEnabledImplementation(HasSetEnabled hasSetEnabledImplementation) {
		this.hasSetEnabledImplementation = hasSetEnabledImplementation;
	}


	@Override
	public Component add(Component content) {
		
		// Only one content component is held; remove it first to put in another.
		if( this.content != null ) {
			throw new IllegalStateException("You cannot call add() more than once!");
		}
		
		// A component that is not a JComponent fails here with ClassCastException.
		this.content = (JComponent) content;
		
		if( content instanceof HasSetEnabled ) setHasSetEnabledImplementation((HasSetEnabled) content);
		else setHasSetEnabledImplementation(null);
		

		// update the default shading color on glassPane to follow the background color
		// of this frame's content component, but with about 40 percent opacity,
		// so underlying components will be partly visible
		glassPane.setShadingColor(new Color(0x66000000 | (content.getBackground().getRGB() & 0x00FFFFFF), true));
		
		// Layer 100 keeps the content below the glass pane.
		super.add(content, new Integer(100));
		
		// enabled by default
		setEnabled(true);
		
		return content;
	}

	
	@Override
	public void setBorder(Border border) {
		// Borders go to the content, so add() must have been called first.
		content.setBorder(border);
	}
	
	
	@Override
	public void add(Component comp, Object constraints) {
		// Every other add form throws, so content only enters through add(Component), which sets
		// its layer and tracks it.
		throw new UnsupportedOperationException("You should only call add(Component) on a JDisablableFrame!");
	}


	@Override
	public void add(Component comp, Object constraints, int index) {
		throw new UnsupportedOperationException("You should only call add(Component) on a JDisablableFrame!");
	}


	@Override
	public Component add(Component comp, int index) {
		throw new UnsupportedOperationException("You should only call add(Component) on a JDisablableFrame!");
	}


	@Override
	public Component add(String name, Component comp) {
		throw new UnsupportedOperationException("You should only call add(Component) on a JDisablableFrame!");
	}


	@Override
	public void remove(Component comp) {
		// The glass pane is never removed and stays for the frame's lifetime.
		if( comp != glassPane ) {
			super.remove(comp);
		}
		
		// Clearing the reference allows add() to be called again.
		if( comp == content ) {
			content = null;
		}
	}


	@Override
	public void remove(int index) {
		Component removedComponent = getComponent(index);
		
		if( removedComponent != glassPane ) {
			super.remove(index);
		}
		
		if( removedComponent == content ) {
			content = null;
		}
	}


	@Override
	public void removeAll() {
		for(Component component : getComponents()) {
			if( component != glassPane ) {
				super.remove(component);
			}
		}
	}


	/**
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if( hasSetEnabledImplementation != null ) {
			// the content handles its own disabled state, so the glassPane
			// is not needed and is kept invisible to save a repaint
			hasSetEnabledImplementation.setEnabled(enabled);
			glassPane.setVisible(false);
		}
		else {
			// cover the content with the glassPane only while disabled
			glassPane.setVisible(!enabled);
		}
	}
	
	
	
	/**
	 * While disabled this frame is a focus cycle root with an empty
	 * traversal policy, so the focus cannot move into its content.
	 */
	public boolean isFocusCycleRoot() {
		return !isEnabled();
	}
	
	
	
	public FocusTraversalPolicy getFocusTraversalPolicy() {
		// Only takes effect while disabled, when isFocusCycleRoot() returns true.
		return EmptyFocusTraversalPolicy.INSTANCE;
	}
	
	
	
	/**
	 * Focus traversal policy that never returns a component.
	 */
	private static class EmptyFocusTraversalPolicy extends FocusTraversalPolicy {

		public static final FocusTraversalPolicy INSTANCE = new EmptyFocusTraversalPolicy();

		@Override
		public Component getComponentAfter(Container aContainer, Component aComponent) {
			return null;
		}

		@Override
		public Component getComponentBefore(Container aContainer, Component aComponent) {
			return null;
		}

		@Override
		public Component getFirstComponent(Container aContainer) {
			return null;
		}

		@Override
		public Component getLastComponent(Container aContainer) {
			return null;
		}

		@Override
		public Component getDefaultComponent(Container aContainer) {
			return null;
		}

	}

	

	
	
}
