package si.quasara.guirunner.record.scriptline;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Base class for all script lines for mouse actions.
 * 
 * @see MousePressLine
 * @see MouseReleaseLine
 */
public abstract class MouseScriptLine extends ScriptLine {

	/** Location of the mouse event */
	private Point location;

	/** Mouse button: MouseEvent.BUTTON1, MouseEvent.BUTTON2 or MouseEvent.BUTTON3. */
	private int buttons;

	/** Identifier of component which the mouse event occurred. */
	private String componentIdentifier;
	
	/**
	 * The location is printed by x and y, and componentIdentifier only appears in the trailing
	 * comment.
	 */
	public MouseScriptLine(long sleep, Point location, int buttons, String componentIdentifier) {
		super(sleep);
		this.location = location;
		this.buttons = buttons;
		this.componentIdentifier = componentIdentifier;
	}

	public Point getLocation() {
		return location;
	}

	public int getButtons() {
		return buttons;
	}

	/** Build mask for buttons. */
	private String buildButtonMask(int button) {
		// Only the three single-button values are mapped; any other value gives an empty mask.
		switch (button) {
		case MouseEvent.BUTTON1:
			return "BUTTON1_MASK";
		case MouseEvent.BUTTON2:
			return "BUTTON2_MASK";
		case MouseEvent.BUTTON3:
			return "BUTTON3_MASK";
		default:
			return "";
		}
	}

	/** Creates the parameter string of the script line. */
	protected String createParameterString() {
		return getSleep() + ", " + location.x + ", " + location.y + ", " + buildButtonMask(buttons);
	}

	/**
	 * Adds the component comment to the script line.
	 * 
	 * @param line - Command to which the component should be added.
	 * @return - Command from parameter line with added component comment.
	 */
	protected String addCommentToLine(String line) {
		// Pads the command to 60 columns so component comments line up.
		return rightPad(line, 60) + "  //" + " " + componentIdentifier;
	}
	
	/**
	 * Adds spaces to the string until it has required number of elements.
	 * 
	 * @param text - String to be aligned.
	 * @param columns - Minimun number of columns in aligned string.
	 * @return - Aligned string.
	 */
	private String rightPad(String text, int columns) {
		// A command of 60 or more characters is returned unchanged, so its comment is not aligned;
		// a 22-character command gets 38 spaces.
		if (text.length() < columns) {
			StringBuilder sbuf = new StringBuilder(columns - text.length());
			for (int i = 0; i < columns - text.length(); i++) {
				sbuf.append(' ');
			}
			return text + sbuf;
		} else {
			return text;
		}
	}

	/** Script line to register mouse pressing. */
	public static class MousePressLine extends MouseScriptLine {
		public MousePressLine(long sleep, Point location, int buttons, String componentIdentifier) {
			super(sleep, location, buttons, componentIdentifier);
		}

		@Override
		public String toString() {
			return addCommentToLine("mousePress(" + createParameterString() + ");");
		}
	}

	/** Script line to register mouse release. */
	public static class MouseReleaseLine extends MouseScriptLine {
		public MouseReleaseLine(long sleep, Point location, int buttons, String componentIdentifier) {
			super(sleep, location, buttons, componentIdentifier);
		}

		@Override
		public String toString() {
			return addCommentToLine("mouseRelease(" + createParameterString() + ");");
		}
	}

	/** Script line to register mouse click - combined press and release event (if necessary). */
	public static class MouseClickLine extends MouseScriptLine {
		private long clickTime;

		public MouseClickLine(long sleep, Point location, int buttons, long clickTime, String componentIdentifier) {
			super(sleep, location, buttons, componentIdentifier);
			this.clickTime = clickTime;
		}

		protected String getMouseEvent() {
			return "Click";
		}

		@Override
		public String toString() {
			// clickTime comes after the button mask as the last argument.
			return addCommentToLine("mouseClick(" + createParameterString() + ", " + clickTime + ");");
		}
	}

	/** Script line to register button click. */
	public static class ButtonClickLine extends ScriptLine {
		private String buttonText;

		public ButtonClickLine(String buttonText) {
			// Button clicks carry no delay, so sleep is always 0.
			super(0);
			this.buttonText = buttonText;
		}

		@Override
		public String toString() {
			// Carriage returns are dropped and each newline becomes two backslashes and an n, so
			// "OK\r\nGo" prints as OK\\nGo on one line.
			String escapedButtonText = buttonText.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\r", "").replace("\n", "\\\\n");
			return "buttonClick(\"" + escapedButtonText + "\");";
		}
	}

	public static void main(String [] args) {
		System.out.println("a\nb".replaceAll("\n", "\\\\n"));
		System.out.println("\\n");
	}

	/** Script line to register table cell click. */
	public static class TableCellClickLine extends ScriptLine {
		private String tableName;
		private int row;
		private int column;

		public TableCellClickLine(JTable table, MouseEvent mouseEvent) {
			super(0);
			this.tableName = table.getName();
			// rowAtPoint and columnAtPoint return -1 when the point lies outside the rows or
			// columns, and that value is printed as is.
			this.row = table.rowAtPoint(mouseEvent.getPoint());
			this.column = table.columnAtPoint(mouseEvent.getPoint());
		}

		@Override
		public String toString() {
			// A table without a name gets a placeholder to be replaced in the script.
			return "clickTableCell(" + (tableName == null ? "<insert table name>" : tableName) +
					", " + row + ", " + column + ");";
		}
	}
}
