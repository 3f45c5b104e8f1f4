/*
 * Drives a Swing application from a script by synthesizing real mouse and keyboard input with
 * java.awt.Robot. Subclasses put the steps in start. The locating helpers poll for a component by
 * class and property, wait for the event queue to settle, then move the pointer gradually to the
 * target and click. Every positive delay goes through sleep, which is also where a Pause-key
 * request, set by the AWT listener registered in the constructor, holds the script thread.
 * Keyboard helpers type text by mapping characters to key codes, and they replay an iButton wedge
 * activation sequence before sending attach or detach keys.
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
     * Milliseconds of gradual pointer movement before each click on a located component or table
     * cell.
     */
    private long findButtonTime = 100;
    /**
     * Key hold time in milliseconds when no explicit hold time is given; keyFindTime is the wait
     * before each typed key.
     */
    private long keyPressTime = 50;
    private long keyFindTime = 70;
    private long mousePressTime = 50;

    /**
     * This captures the thread that constructs the script. The Pause key pauses that thread at its
     * next sleep, so construct the script on the thread that will run it.
     */
    private Thread scriptThread = Thread.currentThread();

    private volatile boolean paused;

    /**
     * Milliseconds waitForComponent polls before showing its error dialog, here 30 seconds.
     */
    private long DEFAULT_TIMEOUT = 30000;

    /**
     * Milliseconds waited before each press and each release in the iButton key sequences.
     */
    private static final int IBUTTON_INTER_KEY_DELAY = 8;

    public GuiScript() {
        try {
            // An AWTException from Robot is rethrown unchecked, so no script can be constructed
            // where Robot is refused.
            robot = new Robot();
        }
        catch (AWTException e) {
            throw new RuntimeException(e);
        }

        // the Pause key suspends the script until the dialog is confirmed
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener(){
        	
        	@Override
        	public void eventDispatched(AWTEvent event) {
				// This listener runs on the event dispatch thread; the script thread sees the
				// volatile paused flag only inside sleep.
				if (event instanceof KeyEvent) {
                    if ((event.getID() == KeyEvent.KEY_PRESSED) && (((KeyEvent) event).getKeyCode() == KeyEvent.VK_PAUSE)) {
                        System.out.println("PAUSING SCRIPT EXECUTION!");
                        // The thread is marked paused first, then the modal dialog blocks until OK is
                        // pressed, and only then is the thread released. Frame.getFrames()[0]
                        // requires at least one frame to exist.
                        paused = true;
                        JOptionPane.showMessageDialog(Frame.getFrames()[0], "Script execution paused. Click OK to resume execution!", "Paused", JOptionPane.INFORMATION_MESSAGE);
                        System.out.println("Resuming script execution!");
                        paused = false;
                    }
				}
			}
        	
        }, AWTEvent.KEY_EVENT_MASK );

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

    protected abstract void start() throws Exception;

    protected void mouseMove(long sleep, int x, int y) {
        sleep(sleep);
        robot.mouseMove(x, y);
    }

    /**
     * Moves the pointer in 10 ms steps lasting about time milliseconds. With time 100 there are 10
     * steps, so going from x 0 to 50 visits 0, 5, ..., 45, and the final call lands exactly on 50.
     * A time below 10 gives no steps and only the final jump.
     */
    private void gradualMouseMove(long time, int x, int y) {

        if (time > 0) {
            Point startPoint = MouseInfo.getPointerInfo().getLocation();
            int startX = startPoint.x;
            int startY = startPoint.y;
            int deltaX = x - startX;
            int deltaY = y - startY;
            long STEP_TIME = 10;
            int steps = (int) (time / STEP_TIME /*10ms*/);
            for (int i = 0; i < steps; i++) {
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
	 * The label is found by its text and the component registered on it with setLabelFor is
	 * clicked. If none is registered, clickCenterOfComponent fails with its location error.
	 */
	protected void clickIntoFieldLabeled(String labelText) {
		JLabel label = waitForComponent(JLabel.class, "text", labelText);
    	waitForIdle();
		Component field = label.getLabelFor();
	    clickCenterOfComponent(field);
	}

	protected void tabClick(String tabText) {
    	JComponent tab = waitForComponent(JLabel.class, "text", tabText);
    	waitForIdle();
    	clickCenterOfComponent(tab);
	}

    protected void buttonClick(String windowTitle, String buttonText) {
    	AbstractButton button = waitForButton(buttonText);
    	waitForIdle();
        clickCenterOfComponent(button);
    }
    
    /**
     * getLocationOnScreen throws when the component is not showing; that failure is rethrown with
     * the component in the message. A component at (100, 200) sized 80 by 30 is clicked at (140,
     * 215).
     */
    private void clickCenterOfComponent(Component compnent) {
    	Point point;
    	try {
    		point = compnent.getLocationOnScreen();
    	} catch (Exception ex) {
    		throw new RuntimeException("Cannot determine location for component "+compnent, ex);
    	}
    	point.x += compnent.getWidth() / 2;
    	point.y += compnent.getHeight() / 2;
        mouseClick(findButtonTime, point.x, point.y, InputEvent.BUTTON1_MASK);
    }

    protected void clickTableCell(String tableName, int row, int col) {
    	clickTableCell(tableName, row, col, null);
    }

    protected void clickTableCell(String tableName, int row, int col, Point pointInCell) {
    	clickTableCell(tableName, row, col, pointInCell, 1);
    }

    /**
     * pointInCell is an offset inside the cell, and negative coordinates count back from the right
     * or bottom edge. With a cell 80 wide, x = -5 gives offset 75; null clicks the cell center.
     * Each of the clickCount clicks first waits findButtonTime, so clicks are spaced at least that
     * far apart.
     */
    protected void clickTableCell(String tableName, int row, int col, Point pointInCell, int clickCount) {
    	JTable table = waitForComponent(JTable.class, "name", tableName);
    	waitForIdle();
    	Point clickPoint = table.getLocationOnScreen();
    	Rectangle cellRect = table.getCellRect(row, col, false);
    	if (pointInCell == null) {
        	clickPoint.x += cellRect.x + cellRect.width/2;
        	clickPoint.y += cellRect.y + cellRect.height/2;
    	} else {
        	clickPoint.x += cellRect.x + (pointInCell.x >= 0 ? pointInCell.x : cellRect.width + pointInCell.x);
        	clickPoint.y += cellRect.y + (pointInCell.y >= 0 ? pointInCell.y : cellRect.height + pointInCell.y);
    	}
    	for (int i = 0; i < clickCount; i++) {
    		mouseClick(findButtonTime, clickPoint.x, clickPoint.y, InputEvent.BUTTON1_MASK);
    	}
    }

    /**
     * Does not wait for the button to appear: if it is missing, the method returns at once.
     * Otherwise it polls the button model every 10 ms until it is no longer armed.
     */
    protected void waitForArmedComponent(String buttonText) {
    	AbstractButton component = findComponent(AbstractButton.class, "text", buttonText);
    	if (component != null) {
        	boolean isArmed = true;
        	while (isArmed) {
        		isArmed = component.getModel().isArmed();
        		sleep(10);
        	}
    	}
    }

    protected void mouseClick(long sleep, int x, int y, int buttons) {
    	mouseClick(sleep, x, y, buttons, mousePressTime);
    }
    
    /**
     * The pointer moves gradually over sleep ms before the press. The button is then held for
     * clickTime and released in place.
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
    
    protected void keyPressAndRelease(long sleep, int keyCode, long pressTime) {
        keyPress(sleep, keyCode);
        keyRelease(pressTime, keyCode);
    }

    /**
     * An active window is awaited so the keys reach the application. Each character of code is
     * parsed by KeyStroke.getKeyStroke from "pressed " plus the character, so it must be a key
     * name that method accepts, such as a digit or a capital letter.
     */
    protected void attachIButton(String code) {
    	waitForActiveWindow();
		sendIButtonPluginActivationSequence();
    	keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_1, IBUTTON_INTER_KEY_DELAY);
        for (int i = 0; i < code.length(); i++) {
        	char ch = code.charAt(i);
        	KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed " + ch);
        	keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, keyStroke.getKeyCode(), IBUTTON_INTER_KEY_DELAY);
        }
    	keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_ENTER, IBUTTON_INTER_KEY_DELAY);
    }

    private void waitForActiveWindow() {
    	while (true) {
    		Window activeFrame = MgWidgetUtils.findActiveWindow();
			if (activeFrame != null) {
				break;
			}
        	sleep(10);
    	}
	}

	protected void detachIButton() {
		waitForActiveWindow();
		sleep(300);
		sendIButtonPluginActivationSequence();
    	keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_2, IBUTTON_INTER_KEY_DELAY);
    	keyPressAndRelease(IBUTTON_INTER_KEY_DELAY, KeyEvent.VK_ENTER, IBUTTON_INTER_KEY_DELAY);
    }

	private void sendIButtonPluginActivationSequence() {
		// The IButtonWedgeActivationSequenceVersion property, default 0, indexes
		// IButtonReader.WEDGE_ACTIVATION_SEQUENCES. Only pressed and released events are replayed.
		for (KeyEvent event : IButtonReader.WEDGE_ACTIVATION_SEQUENCES[Configuration.getIntProperty("IButtonWedgeActivationSequenceVersion", 0)]) {
    		if (event.getID() == KeyEvent.KEY_PRESSED) {
    			keyPress(IBUTTON_INTER_KEY_DELAY, event.getKeyCode());
    		} else if (event.getID() == KeyEvent.KEY_RELEASED) {
    			keyRelease(IBUTTON_INTER_KEY_DELAY, event.getKeyCode());
    		}
    	}
	}

    protected void keyTypeString(String text) {
    	keyTypeString(100, text);
    }
    
	/**
	 * Shift is toggled only where the case changes. For "AbC" that gives Shift down, A, Shift up,
	 * b, Shift down, C, and the check after the loop releases Shift so it is not left held. Digits
	 * and punctuation count as non-uppercase.
	 */
	protected void keyTypeString(long sleep, String text) {
		sleep(sleep);
		StringCharacterIterator iter = new StringCharacterIterator(text);
		boolean isShiftPressed = false;
		for (char c = iter.first(); c != StringCharacterIterator.DONE; c = iter.next()) {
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
     * Looks up the KeyEvent constant named VK_ plus the uppercased character, so 'a' and 'A' both
     * give VK_A and '7' gives VK_7, while newline maps to VK_ENTER. A character with no such
     * constant, such as a space, throws.
     */
    private int getKeyCode(char ch) {
    	try {
    		String keyName;
			if (ch == '\n') {
	    		keyName = "ENTER";
			} else {
				keyName = String.valueOf(Character.toUpperCase(ch));
			}
			Field field = KeyEvent.class.getField("VK_" + keyName);
			return (Integer) field.get(null);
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

    /**
     * Non-positive values return at once without checking the pause flag, so a pause takes hold
     * only at a positive sleep. Only the thread captured at construction is held, and an interrupt
     * is rethrown unchecked.
     */
    protected void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
                while (paused && Thread.currentThread() == scriptThread) {
                    Thread.sleep(10);
                }
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Looks once after the queue is idle and may return null, unlike waitForButton.
     */
    protected AbstractButton findButton(String buttonText) {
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

    protected <COMP extends Component> COMP waitForComponent(Class<COMP> componentClass, String propertyName, String propertyValue) {
    	return waitForComponent(componentClass, propertyName, propertyValue, DEFAULT_TIMEOUT);
    }

	/**
	 * Polls every 10 ms until timeout ms have passed. A modal dialog then asks the user to reach
	 * the right screen, and after it closes, polling continues with no time limit, so this method
	 * never returns null.
	 */
	protected <COMP extends Component> COMP waitForComponent(Class<COMP> componentClass, String propertyName, String propertyValue, long timeout) {
        long startTime = System.currentTimeMillis();
        while (true) {
        	if (System.currentTimeMillis() < startTime + timeout) {
        		COMP component = findComponent(componentClass, propertyName, propertyValue);
        		if (component != null) {
        			return component;
        		} else {
        			sleep(10);
        		}
        	} else {
        		JOptionPane.showMessageDialog(Frame.getFrames()[0], "Cannot find component with "+propertyName+" \""+propertyValue+"\".\n\nClick OK and then manually find the screen with the missing component.\nThe script will resume execution automatically when it sees the component in question!", "Error", JOptionPane.ERROR_MESSAGE);
        		break;
        	}
        }
    	while (true) {
    		COMP component = GuiRunnerUtils.findComponent(componentClass, propertyName, propertyValue);
    		if (component != null) {
    			return component;
    		} else {
    			sleep(10);
    		}
    	}
	}
    
    /**
     * Robot.waitForIdle throws when called on the event dispatch thread, so every helper that uses
     * it must run on the script thread.
     */
    protected void waitForIdle() {
        robot.waitForIdle();
    }

	/**
	 * Invokes the static main with an empty argument array on a new thread and returns at once.
	 * Exceptions from main end that thread and never reach the caller.
	 */
	protected void runMainClass(final Class mainAppClass) throws Exception {
		new Thread() {
			public void run() {
				try {
	    			Method mainMethod = mainAppClass.getMethod("main", String[].class);
					mainMethod.invoke(null, new Object[] {new String[0]});
				} catch (RuntimeException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}.start();
	}
}
