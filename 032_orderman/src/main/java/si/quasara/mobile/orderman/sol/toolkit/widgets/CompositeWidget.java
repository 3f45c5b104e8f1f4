package si.quasara.mobile.orderman.sol.toolkit.widgets;

import java.util.HashSet;
import java.util.Set;

import si.quasara.mobile.orderman.sol.protocol.HermesOutputStream;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.FormType;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

/**
 * Abstract superclass for forms and widgets containing other widgets.
 * 
 * 
 */
public abstract class CompositeWidget extends Widget {

	/**
	 * A HashSet, so duplicates are dropped and the order children are visited in is unspecified.
	 */
	private Set<Widget> components;

	/**
	 * Creates the composite widget of supplied type. Initiates an empty set of
	 * components. The type is not used for forms.
	 * 
	 * @param type
	 */
	protected CompositeWidget(WidgetType type) {
		super(type);
		this.components = new HashSet<Widget>();
	}

	/**
	 * Adds the widget into the parent.
	 * 
	 * @param widget
	 * @return true
	 */
	public boolean add(Widget widget) {
		// Children share the parent's stream, and a later setStream on the parent is passed down
		// to them.
		widget.setStream(stream);
		widget.setParent(this);
		return components.add(widget);
	}

	/**
	 * Adds the widget into the parent and creates it on client.
	 * 
	 * @param widget
	 */
	public void createChild(Widget widget) {
		// The create command goes out before the child is added. The child's listeners are then
		// cleared, so listeners must be attached after this call.
		this.sendCommand(FrontendCommand.createWidget(this.address,
				widget.address, widget.type, null));
		this.add(widget);
		widget.listenerList.clear();
	}

	/**
	 * Creates a composite widget form (forms can have all widgets as children).
	 * 
	 */
	public void create() {
		// Also clears this widget's own listeners.
		sendCommand(FrontendCommand.createForm(this.address, this.getFormType(),
				this.getClass().getSimpleName()));
		this.listenerList.clear();
	}

	/**
	 * Returns the form type for the composite widget.
	 * 
	 * @return
	 */
	protected abstract FormType getFormType();

	@Override
	public void destroy() {
		// Children are destroyed before the parent.
		for (Widget widget : components) {
			widget.destroy();
		}
		super.destroy();
	}

	@Override
	protected void setStream(HermesOutputStream stream) {
		super.setStream(stream);
		for (Widget widget : components) {
			widget.setStream(stream);
		}
	}

	@Override
	protected void register() {
		super.register();
		for (Widget widget : components) {
			widget.register();
		}

	}

	@Override
	public void unregister() {
		super.unregister();
		for (Widget widget : components) {
			widget.unregister();
		}

	}

	@Override
	public void attach() {
		for (Widget widget : components) {
			widget.attach();
		}
	}
}
