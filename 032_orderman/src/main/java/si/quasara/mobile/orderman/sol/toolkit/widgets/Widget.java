/*
 * Base for widgets that mirror a control on the mobile unit. Each setter stores its value locally
 * where there is a field for it, then sends a matching FrontendCommand tagged with the widget's
 * address. Commands go through getStream, which uses the stream given to setStream or, while none
 * is set, the output stream of the OrdermanSolStateMachine singleton. setAddress must run before
 * any command is sent or register is called, because both use the address as the key. Listeners
 * share one list and are filtered by type in getListeners; subclasses decode incoming events in
 * parseEvent.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.HermesOutputStream;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.commands.HermesCommand;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;

/**
 * Top of widget type hierarchy.
 */
public abstract class Widget {

    /**
     * Stays null until setStream is called; getStream then falls back to the state machine's
     * shared stream.
     */
    protected HermesOutputStream stream;

    protected WidgetType type;
    /**
     * Identifies this widget in every outgoing command and in the state machine's widget registry;
     * it is 0 until setAddress runs.
     */
    protected int address;

    /**
     * left, top, width, height and style hold the values last sent to the unit; they are written
     * by their setters before the command goes out.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    private String style;

    private CompositeWidget parent;

    /**
     * One list holds every listener kind. add does not check for duplicates, and remove drops only
     * the first equal entry, following ArrayList semantics.
     */
    protected List<HermesListener> listenerList = new ArrayList<>();

    protected Widget(WidgetType type) {
        this.type = type;
    }

    //------------------------------------------------------------------------------------------
    // Instance
    //------------------------------------------------------------------------------------------

    public abstract void parseEvent(ArgReader reader) throws EventParseException;

    //------------------------------------------------------------------------------------------
    // Generic
    //------------------------------------------------------------------------------------------

    public void setVisible(boolean show) {
        // Goes through the protected sendShowCommand, so a subclass that overrides it changes what
        // setVisible sends.
        sendShowCommand(show);
    }

    protected void sendShowCommand(boolean show) {
        sendCommand(FrontendCommand.show(address, show));
    }

    public void setEnabled(boolean enable) {
        sendCommand(FrontendCommand.enable(address, enable));
    }

    public CompositeWidget getParent() {
        return parent;
    }

    public void setParent(CompositeWidget parent) {
        this.parent = parent;
    }

    public void setSize(final int width, final int height) {
        // The fields are updated before sending, so they hold the new size even if sending throws.
        this.width = width;
        this.height = height;

        sendCommand(FrontendCommand.setSize(address, width, height));
    }

    public void setPosition(final int left, final int top) {
        this.left = left;
        this.top = top;

        sendCommand(FrontendCommand.setLocation(address, left, top));
    }

    public void setStyle(final String style) {
        this.style = style;

        sendCommand(FrontendCommand.setStyle(address, style));
    }

    public void destroy() {
        // Sends only the destroy command; it does not call unregister or clear the listeners.
        sendCommand(FrontendCommand.destroy(address));
    }

    //------------------------------------------------------------------------------------------
    // Callbacks
    //------------------------------------------------------------------------------------------

    public void removeAllListeners() {
        listenerList.clear();
    }

    public void addListener(HermesListener listener) {
        listenerList.add(listener);
    }

    public void removeListener(HermesListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Builds a new list of the listeners that are instances of listenerClass, in insertion order,
     * and returns it read-only. For example, with listeners [A, B, C] where A and C implement the
     * requested type, the result is [A, C]. The isInstance test is what makes the unchecked cast
     * hold. Later add or remove calls do not change a list already returned.
     */
    protected <L> List<L> getListeners(Class<? extends L> listenerClass) {
        List<L> list = new ArrayList<L>();
        for (HermesListener listener : listenerList) {
            if (listenerClass.isInstance(listener)) {
                list.add((L)listener);
            }
        }
        return Collections.unmodifiableList(list);
    }

    //------------------------------------------------------------------------------------------
    // Utils
    //------------------------------------------------------------------------------------------

    public void setAddress(int address) {
        this.address = address;
    }

    //------------------------------------------------------------------------------------------
    // Sending to mobile unit
    //------------------------------------------------------------------------------------------

    protected void setStream(HermesOutputStream stream) {
        this.stream = stream;
    }

    protected void sendCommand(HermesCommand command) {
        // The stream is resolved on every call, so commands sent before setStream go to the state
        // machine's shared stream.
        getStream().send(command);
    }

    protected void register() {
        // Registers under the current address, so setAddress must come first; unregister removes
        // by that same address.
        OrdermanSolStateMachine.getInstance().registerWidget(address, this);
    }

    protected void unregister() {
        OrdermanSolStateMachine.getInstance().unregisterWidget(address);
    }

    public void attach() {
        //default no implementation necessary
    }

    //------------------------------------------------------------------------------------------
    // Internal interface
    //------------------------------------------------------------------------------------------

    protected void flush() {
        // Flushes the same stream that getStream resolves at this moment.
        getStream().flush();
    }

    //------------------------------------------------------------------------------------------

    public HermesOutputStream getStream() {
        // A null stream means no stream of this widget's own was set, so the singleton's output
        // stream is used.
        if (stream == null) {
            return OrdermanSolStateMachine.getInstance().getOutputStream();
        } else {
            return stream;
        }
    }
    //------------------------------------------------------------------------------------------

    public int getId() {
        return address;
    }

    public WidgetType getType() {
        return type;
    }

}
