/*
 * Drives a running Swing application through java.awt.Robot so that subclasses can script a
 * session in start(), using click, key and wait helpers. runMainClass can launch an application's
 * main method on its own thread. Components are found by polling GuiRunnerUtils.findComponent;
 * after a timeout a dialog asks the user to navigate to the missing screen, and polling then
 * continues with no limit. Every timed step goes through sleep, which first blocks while a
 * PAUSE-key dialog is open, but only on the thread that built the script. iButton attach and
 * detach are simulated by replaying the reader's wedge activation key events and then typing
 * command keys.
 */
package si.quasara.guirunner;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public abstract class GuiScript {

	public final static Logger LOG=Logger.getLogger(GuiScript.class);
	
	/**
	 * Used as the initial findButtonTime and as the lead-in delay of keyTypeString(String).
	 */
	private static final long DEFAULT_SLEEP=100;
	
	private Robot robot;
	
	/**
	 * Milliseconds spent gliding the pointer to a found component before pressing the mouse
	 * button.
	 */
	private long findButtonTime=DEFAULT_SLEEP;
	
	/**
	 * How long a key is held between press and release.
	 */
	private long keyPressTime=50;
	
	/**
	 * Delay before each key press in keyTypeString.
	 */
	private long keyFindTime=70;

	/**
	 * How long the mouse button is held between press and release in mouseClick.
	 */
	private long mousePressTime=50;
	
	/**
	 * Captured at construction; awaitResume blocks only this thread, so the script must run on the
	 * thread that created it for PAUSE to take effect.
	 */
	private Thread scriptThread=Thread.currentThread();
	
	/**
	 * Milliseconds waitForComponent polls before showing the missing-component dialog.
	 */
	private long DEFAULT_TIMEOUT=30000;
	
	private final Object pauseLock=new Object();
	
	/**
	 * Guarded by pauseLock; written by the event listener and read by awaitResume.
	 */
	private boolean paused;
	
	public GuiScript() {
		try {
			// Robot's constructor throws AWTException when the platform does not allow low-level
			// input control; it is rethrown unchecked so subclasses need not declare it.
			robot=new Robot();
		} catch (AWTException e) {
			throw new RuntimeException(e);
		}
		
		// The PAUSE key suspends the script thread until the dialog is confirmed.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				if (event instanceof KeyEvent) {
					// Only KEY_PRESSED is handled, so one PAUSE press opens a single dialog rather
					// than one per event type.
					if (event.getID()==KeyEvent.KEY_PRESSED && ((KeyEvent)event).getKeyCode()==KeyEvent.VK_PAUSE) {
						System.out.println("PAUSING SCRIPT EXECUTION!");
						synchronized (pauseLock) {
							paused=true;
						}
						// The modal dialog blocks here until OK, so paused stays true for exactly
						// that span.
						JOptionPane.showMessageDialog(Frame.getFrames()[0], "Script execution paused. Click OK to resume execution!", "Paused", JOptionPane.INFORMATION_MESSAGE);
						System.out.println("Resuming script execution!");
						synchronized (pauseLock) {
							paused=false;
							// Wakes the script thread waiting in awaitResume.
							pauseLock.notifyAll();
						}
					}
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);
		
	}
	
	public long getFindButtonTime() {
		return findButtonTime;
	}

	public void setFindButtonTime(long findButtonTime) {
		this.findButtonTime=findButtonTime;
	}

	public long getKeyPressTime() {
		return keyPressTime;
	}

	public void setKeyPressTime(long keyPressTime) {
		this.keyPressTime=keyPressTime;
	}

	public long getKeyFindTime() {
		return keyFindTime;
	}

	public void setKeyFindTime(long keyFindTime) {
		this.keyFindTime=keyFindTime;
	}

	public long getMousePressTime() {
		return mousePressTime;
	}

	public void setMousePressTime(long mousePressTime) {
		this.mousePressTime=mousePressTime;
	}

	protected abstract void start() throws Exception;
	
	protected void mouseMove(long sleep, int x, int y) {
		sleep(sleep);
		robot.mouseMove(x, y);
	}
	
	/**
	 * Splits the move into time/10 steps of 10 ms each, then lands exactly on the target. Example:
	 * time 100 from (0,0) to (200,100) gives 10 steps through (0,0), (20,10) … (180,90), then
	 * (200,100). Any time under 10 gives zero steps and a plain jump.
	 */
	private void gradualMouseMove(long time, int x, int y) {
		if (time>0) {
			Point startPoint=MouseInfo.getPointerInfo().getLocation();
			int startX=startPoint.x;
			int startY=startPoint.y;
			int deltaX=x-startX;
			int deltaY=y-startY;
			
			long STEP_TIME=10;
			int steps=(int)(time/STEP_TIME);
			for (int i=0;i<steps;i++) {
				mouseMove(STEP_TIME, startX+deltaX*i/steps, startY+deltaY*i/steps);
			}
		}
		mouseMove(0, x, y);
	}

	protected void buttonClick(String buttonText) {
		LOG.info("buttonClick("+buttonText+")");
		buttonClick(null, buttonText);
	}
	
	protected void clickIntoFieldLabeled(String labelText) {
		JLabel label=waitForComponent(JLabel.class, "text", labelText);
		waitForIdle();
		// If the label has no labelFor component, clickCenterOfComponent fails and reports
		// "component null".
		Component field=label.getLabelFor();
		clickCenterOfComponent(field);
	}
	
	protected void tabClick(String tabText) {
		// Tabs are located as JLabels by their text, so the click lands on the label's center.
		JComponent tab=waitForComponent(JLabel.class, "text", tabText);
		waitForIdle();
		clickCenterOfComponent(tab);
	}

	protected void buttonClick(String windowTitle, String buttonText) {
		AbstractButton button=waitForButton(buttonText);
		// Lets pending events settle so the button's screen position is current before it is
		// measured.
		waitForIdle();

		clickCenterOfComponent(button);
	}

	private void clickCenterOfComponent(Component compnent) {
		Point point;
		try {
			// getLocationOnScreen throws when the component is not showing; the failure is
			// rewrapped with the component in the message.
			point=compnent.getLocationOnScreen();
		} catch (Exception ex) {
			throw new RuntimeException("Cannot determine location for component "+compnent, ex);
		}
		// Example: a component at (100,200) sized 80x30 is clicked at (140,215).
		point.x+=compnent.getWidth()/2;
		point.y+=compnent.getHeight()/2;
		
		mouseClick(findButtonTime, point.x, point.y, InputEvent.BUTTON1_MASK);
	}
	
	protected void clickTableCell(String tableName, int row, int col) {
		clickTableCell(tableName, row, col, null);
	}
	
	protected void clickTableCell(String tableName, int row, int col, Point pointInCell) {
		clickTableCell(tableName, row, col, pointInCell, 1);
	}


	protected void clickTableCell(String tableName, int row, int col, Point pointInCell, int clickCount) {
		JTable table=waitForComponent(JTable.class, "name", tableName);
		waitForIdle();
		Point clickPoint=table.getLocationOnScreen();
		Rectangle cellRect=table.getCellRect(row, col, false);
		if (pointInCell==null) {
			clickPoint.x+=cellRect.x+cellRect.width/2;
			clickPoint.y+=cellRect.y+cellRect.height/2;
		} else {
			// Negative offsets count back from the right or bottom edge: a cell 100 wide with x=-5
			// is clicked 95 pixels in.
			clickPoint.x+=cellRect.x+(pointInCell.x>=0?pointInCell.x:cellRect.width+pointInCell.x);
			clickPoint.y+=cellRect.y+(pointInCell.y>=0?pointInCell.y:cellRect.height+pointInCell.y);
		}
		
		// Each repetition is a full press and release, each preceded by its own findButtonTime
		// glide.
		for (int i=0;i<clickCount;i++) {
			mouseClick(findButtonTime, clickPoint.x, clickPoint.y, InputEvent.BUTTON1_MASK);
		}
	}
	
	
	protected void waitForArmedComponent(String buttonText) {
		// Returns at once if no such button exists; otherwise spins every 10 ms with no timeout
		// until the button is no longer armed.
		AbstractButton component=findComponent(AbstractButton.class, "text", buttonText);
		if (component!=null) {
			boolean isArmed=true;
			while (isArmed) {
				isArmed=component.getModel().isArmed();
				sleep(10);
			}
		}
	}

	protected void mouseClick(long sleep, int x, int y, int buttons) {
		mouseClick(sleep, x, y, buttons, mousePressTime);
	}
	
	/**
	 * Glides to the point over sleep ms, presses, holds clickTime ms, and releases without moving
	 * again.
	 */
	protected void mouseClick(long sleep, int x, int y, int buttons, long clickTime) {
		mousePress(sleep, x, y, buttons);
		sleep(clickTime);
		mouseRelease(0, x, y, buttons);
	}
	
	protected void mousePress(long sleep, int x, int y, int buttons) {
		gradualMouseMove(sleep, x, y);
		robot.mousePress(buttons);
	}
	
	protected void mouseRelease(long sleep, int x, int y, int buttons) {
		gradualMouseMove(sleep, x, y);
		robot.mouseRelease(buttons);
	}
	
	protected void mouseWheel(long sleep, int x, int y, int wheelAmount) {
		gradualMouseMove(sleep, x, y);
		robot.mouseWheel(wheelAmount);
	}
	
	protected void keyPressAndRelease(long sleep, int keyCode) {
		keyPressAndRelease(sleep, keyCode, keyPressTime);
	}
	
	/**
	 * The pressTime is spent as the delay before the release, so it is the hold duration.
	 */
	protected void keyPressAndRelease(long sleep, int keyCode, long pressTime) {
		keyPress(sleep, keyCode);
		keyRelease(pressTime, keyCode);
	}

	private static final int IBUTTON_INTER_KEY_DELAY=8;
	
	/**
	 * Types the activation sequence, then "1", then the code one key per character, then ENTER,
	 * with 8 ms between every step.
	 */
	protected void attachIButton(String code) {
		waitForActiveWindow();
		sendIButtonPluginActivationSequence();
		keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_1, IBUTTON_INTER_KEY_DELAY);
		for (int i=0;i<code.length();i++) {
			char ch=code.charAt(i);
			// KeyStroke.getKeyStroke returns null for text it cannot parse, which then fails at
			// getKeyCode.
			KeyStroke keyStroke=KeyStroke.getKeyStroke("pressed "+ch);
			keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, keyStroke.getKeyCode(), IBUTTON_INTER_KEY_DELAY);
		}
		keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_ENTER, IBUTTON_INTER_KEY_DELAY);
	}

	/**
	 * Wait for any active window.
	 */
	private void waitForActiveWindow() {
		// Polls every 10 ms with no timeout.
		while (true) {
			Window activeFrame=MgWidgetUtils.findActiveWindow();
			if (activeFrame!=null) {
				return;
			}
			sleep(10);
		}
	}
	
	protected void detachIButton() {
		waitForActiveWindow();
		// A fixed 300 ms pause precedes the sequence; the command is "2" then ENTER.
		sleep(300);
		sendIButtonPluginActivationSequence();
		keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_2, IBUTTON_INTER_KEY_DELAY);
		keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_ENTER, IBUTTON_INTER_KEY_DELAY);
	}

	/**
	 * Sends the iButton reader's wedge activation sequence.
	 */
	private void sendIButtonPluginActivationSequence() {
		KeyEvent[] wedgeActivationSequences=IButtonReader.WEDGE_ACTIVATION_SEQUENCES;
		for (KeyEvent event:wedgeActivationSequences) {
			// Only press and release events are replayed; any other event ID in the sequence is
			// skipped.
			if (event.getID()==KeyEvent.KEY_PRESSED) {
				keyPress(IBUTTON_INTER_KEY_DELAY, event.getKeyCode());
			} else if (event.getID()==KeyEvent.KEY_RELEASED) {
				keyRelease(IBUTTON_INTER_KEY_DELAY, event.getKeyCode());
			}
		}
	}

	protected void keyTypeString(String str) {
		keyTypeString(DEFAULT_SLEEP, str);
	}

	/**
	 * Very primitive key type string. 
	 * 
	 * Just presses each key. Letters, digits and ENTER are recognized; upper case letters are typed with SHIFT held.
	 */
	protected void keyTypeString(long sleep, String str) {
		sleep(sleep);
		StringCharacterIterator iter=new StringCharacterIterator(str);
		
		boolean isShiftPressed=false;
		for (char c=iter.first();c!=CharacterIterator.DONE;c=iter.next()) {
			// SHIFT is toggled only when the case changes. For "AbC" the order is SHIFT down, A,
			// SHIFT up, b, SHIFT down, C, and SHIFT up after the loop. Non-letters count as not
			// upper case, so SHIFT is released before them.
			if (Character.isUpperCase(c)!=isShiftPressed) {
				if (isShiftPressed) {
					keyRelease(0, KeyEvent.VK_SHIFT);
				} else {
					keyPress(0, KeyEvent.VK_SHIFT);
				}
				isShiftPressed=!isShiftPressed;
			}
			int keyCode=getKeyCode(c);
			keyPressAndRelease(keyFindTime, keyCode, keyPressTime);
		}
		if (isShiftPressed) {
			keyRelease(0, KeyEvent.VK_SHIFT);
		}
	}

	private int getKeyCode(char ch) {
		try {
			String str;
			if (ch=='\n') {
				str="ENTER";
			} else {
				str=String.valueOf(Character.toUpperCase(ch));
			}
			// Maps by reflection to the KeyEvent constant VK_<upper-cased char>: 'a' becomes VK_A,
			// '5' becomes VK_5 and '\n' becomes VK_ENTER. Characters with no such constant, such
			// as ' ' or '.', raise the RuntimeException.
			Field field=KeyEvent.class.getField("VK_"+str);
			return (Integer)field.get(null);
		} catch (Exception ex) {
			throw new RuntimeException("not implemented: character to keycode for character '"+ch+"'");
		}
	}

	protected void keyPress(long sleep, int keyCode) {
		sleep(sleep);
		robot.keyPress(keyCode);
	}
	
	protected void keyRelease(long sleep, int keyCode) {
		sleep(sleep);
		robot.keyRelease(keyCode);
	}

	protected void sleep(long millis) {
		// Runs even when millis is 0, so zero-delay steps still honor a pause.
		awaitResume();
		if (millis>0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void awaitResume() {
		// Other threads, including the event dispatch thread that shows the pause dialog, never
		// block here; otherwise that thread would wait on itself.
		if (Thread.currentThread()!=scriptThread) {
			return;
		}
		synchronized (pauseLock) {
			while (paused) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Find button on current GUI or null.
	 */
	protected AbstractButton findButton(String buttonText) {
		// Returns null at once when no matching button is present; there is no polling.
		waitForIdle();
		return findComponent(AbstractButton.class, "text", buttonText);
	}

	protected AbstractButton waitForButton(String buttonText) {
		return waitForButton(buttonText, DEFAULT_TIMEOUT);
	}

	protected AbstractButton waitForButton(String buttonText, long timeout) {
		return waitForComponent(AbstractButton.class, "text", buttonText, timeout);
	}

	protected <COMP extends Component> COMP findComponent(Class<COMP> componentClass, String propertyName, String propertyValue) {
		return GuiRunnerUtils.findComponent(componentClass, propertyName, propertyValue);
	}
	
	/**
	 * Wait for component to appear on screen.
	 * 
	 * If components does not become visible in a particular timeout, user is notified and script is stoped
	 * until missing component becomes visible.
	 */
	protected <COMP extends Component> COMP waitForComponent(Class<COMP> componentClass, String propertyName, String propertyValue) {
		return waitForComponent(componentClass, propertyName, propertyValue, DEFAULT_TIMEOUT);
	}
	
	protected <COMP extends Component> COMP waitForComponent(Class<COMP> componentClass, String propertyName, String propertyValue, long timeout) {
		long startTime=System.currentTimeMillis();
		// Polls every 10 ms, each attempt also passing through sleep's pause check.
		while (System.currentTimeMillis()<startTime+timeout) {
			COMP component=findComponent(componentClass, propertyName, propertyValue);
			if (component!=null) {
				return component;
			}
			sleep(10);
		}
		
		JOptionPane.showMessageDialog(Frame.getFrames()[0], 
				"Cannot find component with "+propertyName+" \""+propertyValue+"\".\n\n" +
				"Click OK and then manually find the screen with the missing component.\nThe script will resume execution automatically when it sees the component in question!",
				"Error",  
				JOptionPane.ERROR_MESSAGE);
		// After the dialog is dismissed, the search repeats with no timeout until the component
		// appears.
		while (true) {
			COMP component=GuiRunnerUtils.findComponent(componentClass, propertyName, propertyValue);
			if (component!=null) {
				return component;
			}
			sleep(10);
		}
	}
	
	protected void waitForIdle() {
		// Robot.waitForIdle blocks until the event queue is drained and throws if called on the
		// event dispatch thread.
		robot.waitForIdle();
	}

	protected void runMainClass(final Class mainAppClass) throws Exception{
		// Returns right after starting the thread, without waiting for the application to come up.
		Thread thread=new Thread() {
			public void run() {
				try {
					Method mainMethod=mainAppClass.getMethod("main", String[].class);
					// The cast makes the empty array the single String[] argument instead of
					// spreading it as varargs; exceptions end the new thread rather than reaching
					// the caller.
					mainMethod.invoke(null, (Object)new String[0]);
				} catch (RuntimeException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};

		thread.start();
	}
}
