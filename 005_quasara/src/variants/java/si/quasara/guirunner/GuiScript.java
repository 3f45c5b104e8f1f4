/*
 * Base for scripted GUI runs: a subclass implements start() and drives the application with
 * synthetic mouse and keyboard input from a java.awt.Robot, finding targets through GuiRunnerUtils
 * by class and property value. Almost every action waits in sleep(), which also blocks while the
 * shared paused flag is set. Pressing Pause in the application sets that flag and shows a modal
 * dialog; dismissing it clears the flag and wakes the waiting script thread. Component waits poll
 * until a timeout, then ask the user to navigate by hand and keep polling with no limit.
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

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public abstract class GuiScript {
	public static final Logger LOG = Logger.getLogger(GuiScript.class);
		
	private static final long DEFAULT_SLEEP = 100;
	private Robot robot;
	/**
	 * Duration of the gradual pointer move before each component or table-cell click.
	 */
	private long findButtonTime = 100;
	/**
	 * Time a key is held between press and release.
	 */
	private long keyPressTime = 50;
	/**
	 * Delay before each key typed by keyTypeString.
	 */
	private long keyFindTime = 70;
	/**
	 * Time the mouse button is held between press and release.
	 */
	private long mousePressTime = 50;
	private Thread scriptThread = Thread.currentThread();
	/**
	 * Guards paused; sleep() waits on it and the Pause listener notifies it after clearing the
	 * flag.
	 */
	private final Object pauseLock = new Object();
	private volatile boolean paused;
	/**
	 * Thirty seconds, used by the waitForButton and waitForComponent overloads that take no
	 * timeout.
	 */
	private long DEFAULT_TIMEOUT = 30 * 1000;
	
	public GuiScript() {
		try {
			robot = new Robot();
		}
		catch (AWTException e) {
			throw new RuntimeException(e);
		}
		// The listener runs on the event dispatch thread, and the modal dialog keeps this call
		// from returning until OK is clicked, so paused stays true for exactly that span.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e instanceof KeyEvent && e.getID() == KeyEvent.KEY_PRESSED) {
					if (((KeyEvent)e).getKeyCode() == KeyEvent.VK_PAUSE) {
						System.out.println("PAUSING SCRIPT EXECUTION!");
						paused = true;
						JOptionPane.showMessageDialog(Frame.getFrames()[0], "Script execution paused. Click OK to resume execution!", "Paused",
								JOptionPane.INFORMATION_MESSAGE);
						System.out.println("Resuming script execution!");
						synchronized (pauseLock) {
							paused = false;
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
		this.findButtonTime = findButtonTime;
	}
	
	public long getKeyPressTime() {
		return keyPressTime;
	}
	
	public void setKeyPressTime(long keyPressTime) {
		this.keyPressTime = keyPressTime;
	}
	
	public long getKeyFindTime() {
		return keyFindTime;
	}
	
	public void setKeyFindTime(long keyFindTime) {
		this.keyFindTime = keyFindTime;
	}
	
	public long getMousePressTime() {
		return mousePressTime;
	}
	
	public void setMousePressTime(long mousePressTime) {
		this.mousePressTime = mousePressTime;
	}
	
	/**
	 * Entry point that subclasses implement with the script's steps.
	 */
	protected abstract void start() throws Exception;
	
	/**
	 * Waits first and then jumps the pointer straight to the target.
	 */
	protected void mouseMove(long sleep, final int x, final int y) {
		sleep(sleep);
		robot.mouseMove(x, y);
	}
	
	/**
	 * The move is split into 10 ms steps, one per tenth of the fraction covered. For example, time
	 * 100 from (0,0) to (200,100) gives 10 steps, and step 5 lands on (100,50). The last step
	 * reaches only 9/10, so the final jump puts the pointer exactly on target. Below 10 ms there
	 * are no steps, only the jump.
	 */
	private void gradualMouseMove(long time, final int x, final int y) {
		if (time>0) {
			java.awt.Point startPoint = java.awt.MouseInfo.getPointerInfo().getLocation();
			int startX = (int)startPoint.getX();
			int startY = (int)startPoint.getY();
			int deltaX = x - startX;
			int deltaY = y - startY;
			final long STEP_TIME=10;
			int steps = (int)(time / STEP_TIME);
			for (int i=0; i<steps; i++) {
				mouseMove(STEP_TIME, startX + deltaX*i/steps, startY + deltaY*i/steps);
			}
		}
		
		mouseMove(0, x, y);
	}
	
	protected void buttonClick(String buttonText) {
		LOG.info("buttonClick("+buttonText+")");
		buttonClick(null, buttonText);
	}
	
	/**
	 * Clicks the centre of the component the label was linked to with setLabelFor, not the label
	 * itself.
	 */
	protected void clickIntoFieldLabeled(String labelText) {
		JLabel label = waitForComponent(JLabel.class, "text", labelText);
		waitForIdle();
		Component field = label.getLabelFor();
		clickCenterOfComponent(field);
	}
	
	protected void tabClick(String tabText) {
		// The tab title must be drawn by a JLabel carrying that text, since only JLabels are
		// searched.
		JComponent tab = (JComponent)waitForComponent(JLabel.class, "text", tabText);
		
		waitForIdle();
		clickCenterOfComponent(tab);
	}
	
	/**
	 * The window title is not consulted; the search always starts at the active window.
	 */
	protected void buttonClick(String windowTitle, String buttonText) {
		AbstractButton button = (AbstractButton) waitForButton(buttonText);
		// Lets pending events settle so the on-screen location read next is current.
		waitForIdle();
		clickCenterOfComponent(button);
	}

	/**
	 * Fails with a message naming the component when its screen location cannot be read. For
	 * example, a component at (100,200) of size 80x30 is clicked at (140,215) after a
	 * findButtonTime move.
	 */
	private void clickCenterOfComponent(Component compnent) {
		Point point;
		try {
			point = compnent.getLocationOnScreen();
		}
		catch (Exception ex) {
			throw new RuntimeException("Cannot determine location for component " + compnent, ex);
		}
		point.x += compnent.getWidth()/2;
		point.y += compnent.getHeight()/2;
		
		mouseClick(findButtonTime, point.x, point.y, InputEvent.BUTTON1_MASK);
	}
	
	protected void clickTableCell(String tableName, int row, int col) {
		clickTableCell(tableName, row, col, null);
	}
	
	// if coordinates are negative, they are taken relative from bottom-right corner of cell (-1, -1) would be the lower right corner
	protected void clickTableCell(String tableName, int row, int col, Point pointInCell) {
		clickTableCell(tableName, row, col, pointInCell, 1);
	}

	protected void clickTableCell(String tableName, int row, int col, Point pointInCell, int clickCount) {
		JTable table = (JTable)waitForComponent(JTable.class, "name", tableName);
		
		waitForIdle();
		
		Point clickPoint = table.getLocationOnScreen();
		// The cell rectangle is relative to the table, so it is added to the table's screen
		// origin.
		Rectangle cellRect = table.getCellRect(row, col, false);
		if (pointInCell==null) {
			clickPoint.x += cellRect.x + cellRect.width/2;
			clickPoint.y += cellRect.y + cellRect.height/2;
		} else {
			// For a cell at x=0 with width 50, pointInCell.x = -1 clicks at offset 49 and 10
			// clicks at offset 10.
			clickPoint.x += cellRect.x + (pointInCell.x >= 0 ? pointInCell.x : (cellRect.width + pointInCell.x));
			clickPoint.y += cellRect.y + (pointInCell.y >= 0 ? pointInCell.y : (cellRect.height + pointInCell.y));
		}
		
		// Each click repeats the findButtonTime move delay, even though the pointer is already in
		// place.
		for (int i=0; i<clickCount; i++) {
			mouseClick(findButtonTime, clickPoint.x, clickPoint.y, InputEvent.BUTTON1_MASK);
		}
	}
	
	protected void waitForArmedComponent(String buttonText) {
		// Returns at once when no such button is showing; otherwise it polls every 10 ms, with no
		// timeout, until the button is no longer armed.
		AbstractButton component = findComponent(AbstractButton.class, "text", buttonText);
		
		if (component != null) {
			// wait for this button to disarm:
			boolean isArmed = true;
			while (isArmed) {
				isArmed = component.getModel().isArmed();
				sleep(10);
			}
		}
	}

	protected void mouseClick(long sleep, final int x, final int y, final int buttons) {
		mouseClick(sleep, x, y, buttons, mousePressTime);
	}
	
	/**
	 * The sleep value is the duration of the gradual move before the press. The release follows
	 * after clickTime with no further move.
	 */
	protected void mouseClick(long sleep, final int x, final int y, final int buttons, long clickTime) {
		mousePress(sleep, x, y, buttons);
		sleep(clickTime);
		mouseRelease(0, x, y, buttons);
	}
	
	protected void mousePress(long sleep, final int x, final int y, final int buttons) {
		gradualMouseMove(sleep, x, y);
		robot.mousePress(buttons);
	}
	
	protected void mouseRelease(long sleep, final int x, final int y, final int buttons) {
		gradualMouseMove(sleep, x, y);
		robot.mouseRelease(buttons);
	}
	
	/**
	 * The pointer moves over sleep ms before the wheel turns by wheelAmount notches.
	 */
	protected void mouseWheel(long sleep, final int x, final int y, final int wheelAmount) {
		gradualMouseMove(sleep, x, y);
		robot.mouseWheel(wheelAmount);
	}
	
	protected void keyPressAndRelease(long sleep, int keyCode) {
		keyPressAndRelease(sleep, keyCode, keyPressTime);
	}
	
	/**
	 * The release waits pressTime after the press, so pressTime is the hold duration.
	 */
	protected void keyPressAndRelease(long sleep, int keyCode, long pressTime) {
		keyPress(sleep, keyCode);
		keyRelease(pressTime, keyCode);
	}
	
	/**
	 * Replays the activation keys, then "1", each character of the code, and Enter, with 8 ms
	 * gaps. Each character must form a key name that KeyStroke can parse, such as a digit or an
	 * upper-case letter.
	 */
	protected void attachIButton(String code) {
		waitForActiveWindow();
		sendIButtonPluginActivationSequence();
	    keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_1, IBUTTON_INTER_KEY_DELAY);
	    for (int i=0; i<code.length(); i++) {
	        char ch = code.charAt(i);
	        KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed " + ch);
	        keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, keyStroke.getKeyCode(), IBUTTON_INTER_KEY_DELAY);
	    }
	    keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_ENTER, IBUTTON_INTER_KEY_DELAY);
	}

	/**
	 * Polls every 10 ms with no time limit.
	 */
	private void waitForActiveWindow() {
		while (true) {
			Window activeFrame = MgWidgetUtils.findActiveWindow();
			if (activeFrame != null) break;
			sleep(10);
		}
	}
	
	/**
	 * Waits 300 ms after a window becomes active, then sends the activation keys, "2" and Enter.
	 */
	protected void detachIButton() {
		waitForActiveWindow();
		sleep(300);
		sendIButtonPluginActivationSequence();
	    keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_2, IBUTTON_INTER_KEY_DELAY);
	    keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_ENTER, IBUTTON_INTER_KEY_DELAY);
	}

	private void sendIButtonPluginActivationSequence() {
		// The configuration property, defaulting to 0, selects which sequence is replayed. Only
		// press and release events are sent, and events with any other ID are skipped.
		for (KeyEvent event : IButtonReader.WEDGE_ACTIVATION_SEQUENCES[Configuration.getIntProperty("IButtonWedgeActivationSequenceVersion", 0)]) {
			if (event.getID() == KeyEvent.KEY_PRESSED) {
				keyPress(IBUTTON_INTER_KEY_DELAY, event.getKeyCode());
			} else if (event.getID() == KeyEvent.KEY_RELEASED) {
				keyRelease(IBUTTON_INTER_KEY_DELAY, event.getKeyCode());
			}
		}
	}
	private static final int IBUTTON_INTER_KEY_DELAY = 8;
	
	protected void keyTypeString(String str) {
		keyTypeString(DEFAULT_SLEEP, str);
	}
	
	/**
	 * Shift changes only when upper-case status differs from the previous character. For example,
	 * "AbC" gives Shift down, A, Shift up, B, Shift down, C, and a final Shift up. Non-letters
	 * count as not upper case.
	 */
	protected void keyTypeString(long sleep, String str) {
		sleep(sleep);
		
		StringCharacterIterator iter = new StringCharacterIterator(str);
		boolean isShiftPressed = false;
		for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
			if (Character.isUpperCase(c) != isShiftPressed) {
				if (isShiftPressed) {
					keyRelease(0, KeyEvent.VK_SHIFT);
				} else {
					keyPress(0, KeyEvent.VK_SHIFT);
				}
				isShiftPressed = !isShiftPressed;
			}
			
			int keyCode = getKeyCode(c);
			keyPressAndRelease(keyFindTime, keyCode, keyPressTime);
		}
		
		if (isShiftPressed) {
			keyRelease(0, KeyEvent.VK_SHIFT);
		}
	}

	/**
	 * Looks up the KeyEvent constant VK_ plus the upper-cased character, so 'q' maps to VK_Q and
	 * '5' to VK_5. A newline maps to VK_ENTER, and a character with no such constant, such as a
	 * space, throws.
	 */
	private int getKeyCode(char ch) {
		try {
			String str;
			if (ch == '\n') {
				str = "ENTER";
			} else {
				str = String.valueOf(Character.toUpperCase(ch));
			}
			Field field = KeyEvent.class.getField("VK_"+str);
			return (Integer)field.get(null);
		}
		catch (Exception ex) {
			throw new RuntimeException("not implemented: character to keycode for character '" + ch +"'");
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

	/**
	 * Pause is checked only after a positive delay, so zero-delay actions never block on it. An
	 * interrupt is rethrown unchecked.
	 */
	protected void sleep(long millis) {
		if (millis>0) {
			try {
				Thread.sleep(millis);
				synchronized (pauseLock) {
					while (paused) {
						pauseLock.wait();
					}
				}
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A single immediate search; returns null when no showing button has that text.
	 */
	protected AbstractButton findButton(final String buttonText) {
		waitForIdle();
		return (AbstractButton)findComponent(AbstractButton.class, "text", buttonText);
	}

	protected AbstractButton waitForButton(final String buttonText) {
		return waitForButton(buttonText, DEFAULT_TIMEOUT);
	}
	
	protected AbstractButton waitForButton(final String buttonText, long timeout) {
		return (AbstractButton)waitForComponent(AbstractButton.class, "text", buttonText, timeout);
	}
	
	protected <COMP extends Component> COMP findComponent(Class<COMP>componentClass, String propertyName, String propertyValue) {
		return GuiRunnerUtils.findComponent(componentClass, propertyName, propertyValue);
	}
	
	protected <COMP extends Component> COMP waitForComponent(Class<COMP>componentClass, String propertyName, String propertyValue) {
		return (COMP)waitForComponent(componentClass, propertyName, propertyValue, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Polls every 10 ms until the timeout, then shows a blocking error dialog on the script thread
	 * and keeps polling indefinitely after OK.
	 */
	protected <COMP extends Component> COMP waitForComponent(Class<COMP>componentClass, String propertyName, String propertyValue, long timeout) {
		long startTime = System.currentTimeMillis();
		
		while (System.currentTimeMillis() < startTime+timeout) {
			COMP component = findComponent(componentClass, propertyName, propertyValue);
			if (component!=null) {
				return component;
			}
			
			sleep(10);
		}
		
		JOptionPane.showMessageDialog(Frame.getFrames()[0], 
				"Cannot find component with " + propertyName + " \"" + propertyValue + "\".\n\n" 
				+ "Click OK and then manually find the screen with the missing component.\n"
				+ "The script will resume execution automatically when it sees the component in question!",
				"Error", JOptionPane.ERROR_MESSAGE);
		
		while (true) {
			COMP component = GuiRunnerUtils.findComponent(componentClass, propertyName, propertyValue);
			if (component!=null) {
				return component;
			}
			
			sleep(10);
		}
	}
	
	/**
	 * Blocks until the event queue has been processed; Robot rejects this call from the event
	 * dispatch thread.
	 */
	protected void waitForIdle() {
		robot.waitForIdle();
	}
	
	/**
	 * Calls the class's static main with empty arguments on a new thread and returns at once, so
	 * the script should wait for components before acting. Exceptions from main are rethrown
	 * unchecked and end only that thread.
	 */
	protected void runMainClass(final Class mainAppClass) throws Exception {
		new Thread() {
			public void run() {
				try {
					Method mainMethod = mainAppClass.getMethod("main", new Class[]{String[].class});
					mainMethod.invoke(null, new Object[]{new String[0]});
				}
				catch (RuntimeException ex) {
					throw ex;
				}
				catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}.start();
	}
	
}
