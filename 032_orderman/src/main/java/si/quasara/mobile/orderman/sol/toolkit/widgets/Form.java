/*
 * Base for forms: a form is written out as a file, loaded on the device, and then shown or hidden
 * while the form tracks its own visibility. The constructor hands the form to the Preloader.
 * loadForm sends the load command, runs the subclass's initFormAndComponents and registers the
 * widgets. getFile writes the form by pointing the widget tree's stream at the file, running
 * createFormAndComponents, and then detaching the stream. setVisible ignores requests that change
 * nothing, registers the form and calls onShow before showing it, and reports each change to the
 * state machine.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import org.hibernate.Session;

import si.quasara.mobile.orderman.sol.File;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.preloader.Preloader;
import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.HermesOutputStream;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.commands.ResourceCommand;
import si.quasara.mobile.orderman.sol.protocol.types.FileType;
import si.quasara.mobile.orderman.sol.protocol.types.FormType;
import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.toolkit.listeners.FormListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;

/**
 * The super class of each form.
 * 
 */
public abstract class Form extends CompositeWidget {

	/**
     * Postback completed event.
     */
	private static final int POSTBACK_COMPLETE = 0x50;
	/**
	 * True while the form is on screen; setVisible uses it to drop repeated requests, and loadForm
	 * resets it to false.
	 */
	boolean shown;

	/**
	 * Creates a new form. Note that this method calls
	 * {@link Preloader#initialize(Form)}.
	 */
	public Form() {
		// A form has no widget type, so null is passed up.
		super(null);
		// The Preloader receives the form from inside this superclass constructor, so the
		// subclass's own fields are not yet initialised at that point.
		Preloader.initialize(this);
		shown = false;
	}

	@Override
	public void parseEvent(ArgReader reader) {
		// Only the postback-complete byte 0x50 is acted on; any other event byte is read and
		// dropped.
		int command = reader.readByte();
		if(command == POSTBACK_COMPLETE) {
			firePostbackComplete();
		}
	}

	@Override
	public void setParent(CompositeWidget parent) {
		// Forms sit at the top level, so attaching one to a parent throws unconditionally.
		throw new IllegalStateException("Form cannot have a parent");
	}

	/**
	 * Sends the postback command for this form to the client.
	 */
	public void doPostback() {
		sendCommand(FrontendCommand.doPostback(this.address));
	}

	/**
	 * Fires the postback complete event.
	 */
	private void firePostbackComplete() {
		for(HermesListener listener: this.listenerList) {
			if(listener instanceof FormListener) {
				FormListener formListener = (FormListener)listener;
				formListener.postbackComplete();
			}
		}
	}

	/**
	 * Returns the form type; for a single form it is FORM.
	 */
	@Override
	protected FormType getFormType() {
		return FormType.FORM;
	}

	/**
	 * Shows this form. No transition is applied.
	 */
	public void showOnly() {
		// Registers first so the form can receive events once it appears; unlike setVisible, this
		// skips onShow and the state machine notification.
		register();
		sendShowCommand(true);
		shown = true;
	}

	@Override
	public void setVisible(boolean visible) {
		// Repeated requests return early, so onShow and the state machine only see real changes;
		// for example, calling show() on a shown form does nothing.
		if (visible == this.shown) {
			return;
		}
		// Registration and onShow run before super.setVisible, so the form is ready before its
		// visibility changes.
		if (visible) {
			register();
			onShow();
		}
		super.setVisible(visible);
		if (visible) {
			OrdermanSolStateMachine.getInstance().formShown(getClass());
		} else {
			OrdermanSolStateMachine.getInstance().formHidden(getClass());
		}
		// The flag is updated last, after the state machine has been notified.
		this.shown = visible;
	}

	/**
	 * Called when form is about to be shown. To be overridden.
	 */
	public void onShow() {};

	/**
	 * Before the form can be used, {@link #loadForm()} must be called.
	 * This method loads the form into resources (booting up), initializes the
	 * form using {@link #initFormAndComponents()} and finally
	 * register the form.
	 */
	public void loadForm() {
		// The order matters: the load command goes out first, then the subclass wires up its
		// components, then registration follows. shown is reset because a freshly loaded form is
		// not on screen.
		sendCommand(ResourceCommand.loadForm(this.address));
		initFormAndComponents();
		register();
		this.shown = false;
	}

	/**
	 * Initializes the form and all its components. Does not write anything into
	 * resources, only sets the form to SOL.
	 */
	protected abstract void initFormAndComponents();

	/**
	 * Returns this form packaged as a
	 * CFF file.
	 * 
	 * @return {@link File} object
	 */
	public File getFile() {
		// The path is the default forms folder plus the address as four upper-case hex digits; for
		// example, address 26 gives res/forms/(default)/001A.
		File file = new File(FileType.FORM, String.format("%s%04X", "res/forms/(default)/", this.address));
		writeTo(file.getStream());
		return file;
	}

	/**
	 * Writes this form in CFF format to supplied stream
	 * 
	 * @param stream
	 *            the {@link HermesOutputStream} to write to
	 */
	protected void writeTo(HermesOutputStream stream) {
		// Setting the stream here reaches the form and, through CompositeWidget, every child
		// already added, so the create commands go into the file. The stream is detached
		// afterwards so later commands do not go there.
		this.setStream(stream);
		createFormAndComponents();
		this.setStream(null);
	}

	/**
	 * Implemented by the inheriting class in order to create the form and its
	 * components.
	 */
	protected abstract void createFormAndComponents();
	
	protected Session getSession() {
		// The session comes from the shared state machine singleton.
		return OrdermanSolStateMachine.getInstance().getSession();
	}
	
	public void show() {
		this.setVisible(true);
	}

	public void hide() {
		this.setVisible(false);
	}
	
	/**
	 * Other forms are looked up by class through the state machine.
	 */
	protected <F extends Form> F getForm(Class<F> formClass) {
		return OrdermanSolStateMachine.getInstance().getForm(formClass);
	}

	/**
	 * Lays out a 272x40 bar at y 440 with four buttons 30 high, placed 5 below the bar's top. The
	 * x positions 6, 78, 138 and 198 with widths 69, 57, 57 and 69 leave 3-pixel gaps; for
	 * example, 6+69 = 75, then the next button starts at 78.
	 */
	protected void create4ButtonActionBar(Panel panel, Button button1, Button button2, Button button3, Button button4) {
		int y = 440;
		int pad = 5;
		int buttonHeight = 30;
		this.createChild(panel);
		panel.setStyle("ActionBar_Default");
		panel.setPosition(0, y);
		panel.setSize(272, 40);

		this.createChild(button1);
		button1.setStyle("ActionBar_Default_1");
		button1.setPosition(6, y+pad);
		button1.setSize(69, buttonHeight);
		
		this.createChild(button2);
		button2.setStyle("ActionBar_Default_2");
		button2.setPosition(78, y+pad);
		button2.setSize(57, buttonHeight);
		
		this.createChild(button3);
		button3.setStyle("ActionBar_Default_3");
		button3.setPosition(138, y+pad);
		button3.setSize(57, buttonHeight);
		
		this.createChild(button4);
		button4.setStyle("ActionBar_Default_4");
		button4.setPosition(198, y+pad);
		button4.setSize(69, buttonHeight);
	}
	

	protected void create2ButtonActionBar(Panel panel, Button button1, Button button2) {
		// The default y of 440 puts the 40-high bar at the bottom of the 480-high screen.
		create2ButtonActionBar(440, panel, button1, button2);
	}
	
	/**
	 * Two 130-wide buttons at x 5 and 138 leave a 3-pixel gap (5+130 = 135) and end at 268.
	 */
	protected void create2ButtonActionBar(int y, Panel panel, Button button1, Button button2) {
		this.createChild(panel);
		panel.setStyle("ActionBar_x2");
		panel.setPosition(0, y);
		panel.setSize(272, 40);

		this.createChild(button1);
		button1.setStyle("ActionBar_x2_1");
		button1.setPosition(5, y+5);
		button1.setSize(130, 30);
			
		this.createChild(button2);
		button2.setStyle("ActionBar_x2_2");
		button2.setPosition(138, y+5);
		button2.setSize(130, 30);
	}
	
	
	
	protected void create2ButtonMenuBar(Panel panel, Widget widget1, Widget widget2) {
		// The default y of 30 places the bar directly under the 30-high title made by createTitle.
		create2ButtonMenuBar(30, panel, widget1, widget2);
	}
	
	/**
	 * The bar is 30 high and the widgets are 18 high at y+6, leaving 6 pixels above and below
	 * them.
	 */
	protected void create2ButtonMenuBar(int y, Panel panel, Widget widget1, Widget widget2) {
		int pad = 6;
		int buttonHeight = 18;
		this.createChild(panel);
		panel.setStyle("MenuBar_x2_DeepBlue");
		panel.setPosition(0, y);
		panel.setSize(272, 30);

		this.createChild(widget1);
		widget1.setStyle("MenuBar_x2_1");
		widget1.setPosition(5, y+pad);
		widget1.setSize(130, buttonHeight);
		
		this.createChild(widget2);
		widget2.setStyle("MenuBar_x2_2");
		widget2.setPosition(138, y+pad);
		widget2.setSize(130, buttonHeight);
	}
	
	

	protected void create4ButtonMenuBar(Panel panel, Widget widget1, Widget widget2, Widget widget3, Widget widget4) {
		create4ButtonMenuBar(30, panel, widget1, widget2, widget3, widget4);
	}
	
	/**
	 * Widths 70, 57, 57 and 70 at x 5, 78, 138 and 198 keep 3-pixel gaps, and the last widget ends
	 * at 268.
	 */
	protected void create4ButtonMenuBar(int y, Panel panel, Widget widget1, Widget widget2, Widget widget3, Widget widget4) {
		int pad = 6;
		int buttonHeight = 18;
		this.createChild(panel);
		panel.setStyle("MenuBar_DeepBlue");
		panel.setPosition(0, y);
		panel.setSize(272,30);

		this.createChild(widget1);
		widget1.setStyle("MenuBar_Default_1");
		widget1.setPosition(5, y+pad);
		widget1.setSize(70, buttonHeight);
		
		this.createChild(widget2);
		widget2.setStyle("MenuBar_Default_2");
		widget2.setPosition(78, y+pad);
		widget2.setSize(57, buttonHeight);
		
		this.createChild(widget3);
		widget3.setStyle("MenuBar_Default_3");
		widget3.setPosition(138, y+pad);
		widget3.setSize(57, buttonHeight);
		
		this.createChild(widget4);
		widget4.setStyle("MenuBar_Default_4");
		widget4.setPosition(198, y+pad);
		widget4.setSize(70, buttonHeight);
	}
	

	/**
	 * The bar is fixed at y 218 and is 32 high, with widgets 20 high at y+7. A narrow 21-wide
	 * widget sits at each end (x 5 and 247), with two 106-wide widgets between them.
	 */
	protected void create4ButtonSplitBar(Panel panel, Widget button1, Widget button2, Widget button3, Widget dropDownMenu) {
		int y = 218;
		int pad = 7;
		int buttonHeight = 20;
		this.createChild(panel);
		panel.setStyle("SplitScreenBar_DeepBlue");
		panel.setPosition(0, y);
		panel.setSize(272, 32);

		this.createChild(button1);
		button1.setStyle("SplitScreenBar_Default_1");
		button1.setPosition(5, y+pad);
		button1.setSize(21, buttonHeight);
		
		this.createChild(button2);
		button2.setStyle("SplitScreenBar_Default_2");
		button2.setPosition(29, y+pad);
		button2.setSize(106, buttonHeight);
		
		this.createChild(button3);
		button3.setStyle("SplitScreenBar_Default_3");
		button3.setPosition(138, y+pad);
		button3.setSize(106, buttonHeight);
		
		this.createChild(dropDownMenu);
		dropDownMenu.setStyle("SplitScreenBar_Default_4");
		dropDownMenu.setPosition(247, y+pad);
		dropDownMenu.setSize(21, buttonHeight);
	}
	
	
	/**
	 * The title spans the full width at the top, 30 high, with centred text.
	 */
	protected void createTitle(Label label) {
		this.createChild(label);
		label.setPosition(0, 0);
		label.setSize(272, 30);
		label.setTextAlignment(TextAlignment.CENTER);
	}
	

	/**
	 * Without a menu bar the list runs from y 45 to 435, ending 5 pixels above an action bar at
	 * 440.
	 */
	protected void createFullScreenListWithoutMenuBar(ListBox list) {
		this.createChild(list);
		list.setPosition(5, 45);
		list.setSize(262, 390);
	}
	
	protected void createFullScreenForm() {
		// create must come first, so that the createForm command is sent before the position and
		// size commands for this form.
		create();
		setPosition(0,0);
		setSize(272,480);
	}
	
	/**
	 * The list starts at y 60, just below a menu bar at 30, and with a height of 370 it ends at
	 * 430, above an action bar at 440.
	 */
	protected void createFullScreenList(ListBox list) {
		this.createChild(list);
		list.setPosition(5, 60);
		list.setSize(267, 370);
	}
	
	/**
	 * Same position as the full-screen list, but only 160 high, so it ends at y 220.
	 */
	protected void createTopList(ListBox list) {
		this.createChild(list);
		list.setPosition(5, 60);
		list.setSize(267, 160);
	}
}
