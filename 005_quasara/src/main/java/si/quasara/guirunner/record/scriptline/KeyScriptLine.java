package si.quasara.guirunner.record.scriptline;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all script lines for keyboard.
 * 
 * @see KeyPressLine
 * @see KeyPressAndReleaseLine
 * @see KeyReleaseLine
 */
public abstract class KeyScriptLine extends ScriptLine {

	/**
	 * Always holds the constructor's key code, so it is never empty; only KeyPressAndReleaseLine
	 * appends more codes.
	 */
	protected List<Integer> keyCodes = new LinkedList<Integer>();

	public KeyScriptLine(long sleep, int keyCode) {
		super(sleep);
		this.keyCodes.add(keyCode);
	}

	/**
	 * Codes without a KeyEvent constant print as the bare number; others become the constant's name,
	 * e.g. VK_PAGE_UP.
	 */
	protected String getSimplifiedKeyCode() {
		String keyText = findKeyConstantName(getKeyCode());
		if (keyText == null) {
			return "" + getKeyCode();
		} else {
			return keyText;
		}
	}

	private static String findKeyConstantName(int keyCode) {
		for (Field field : KeyEvent.class.getFields()) {
			try {
				if (field.getName().startsWith("VK_") && field.getType() == int.class && field.getInt(null) == keyCode) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				// not readable; skip
			}
		}
		return null;
	}

	public int getKeyCode() {
		return keyCodes.get(0);
	}

	/**
	 * The live list is returned, not a copy.
	 */
	public List<Integer> getKeyCodes() {
		return keyCodes;
	}

	/** Script line to register X ms after last event a key press and release (combined if necessary). */
	public static class KeyPressAndReleaseLine extends KeyScriptLine {
		private long pressTime;
		private String keyString;
		
		public KeyPressAndReleaseLine(long sleep, int keyCode, char keyChar, long pressTime) {
			super(sleep, keyCode);
			// A '\0' character means nothing was typed; keyString then stays null.
			if (keyChar != '\0') {
				keyString = "" + keyChar;
			}
			this.pressTime = pressTime;
		}

		@Override
		public String toString() {
			// With no typed text, the key code and pressTime are written; with text, only the
			// sleep and the text are.
			if (keyString == null) {
				return "keyPressAndRelease(" + getSleep() + ", " + getSimplifiedKeyCode() + ", " + pressTime + ");";
			} else {
				return "keyTypeString(" + getSleep() + ", \"" + keyString.replace("\\", "\\\\").replace("\"", "\\\"") + "\");";
			}
		}
		
		/**
		 * Merges a further key into this line so consecutive keys are written as one string.
		 */
		public void addKeyPressAndRelease(int keyCode, char keyChar) {
			keyCodes.add(keyCode);
			keyString += keyChar;
		}

		public String getKeyString() {
			return keyString;
		}
	}

	/** Script line to press a key X ms after last event. */
	public static class KeyPressLine extends KeyScriptLine {
		private char keyChar;
		
		public KeyPressLine(long sleep, int keyCode) {
			super(sleep, keyCode);
		}
		
		public char getKeyChar() {
			return keyChar;
		}
		
		public void setKeyChar(char keyChar) {
			this.keyChar = keyChar;
		}
		
		@Override
		public String toString() {
			return "keyPress(" + getSleep() + ", " + getSimplifiedKeyCode() + ");";
		}
	}

	/** Script line to release a key X ms after last event. */
	public static class KeyReleaseLine extends KeyScriptLine {
		public KeyReleaseLine(long sleep, int keyCode) {
			super(sleep, keyCode);
		}
		@Override
		public String toString() {
			return "keyRelease(" + getSleep() + ", " + getSimplifiedKeyCode() + ");";
		}
	}
}
