/*
 * Keeps an in-memory, newest-first record of the last MAX_EVENT_COUNT user actions, each written
 * as the enclosing form's name plus the action command. Each entry is prefixed with a timestamp
 * and also sent to the log4j logger. ACTION_LISTENER can be attached to action sources; it calls
 * add(Component, ...), which resolves the form name through findForm and then passes the line to
 * add(String). add(String) trims and prepends the entry. getList and getListAsString hand out
 * copies for display.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.gui.EditFormBundle;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.mainwindow.FullScreenStatusBar;
import si.quasara.common.util.StringUtils;

public class ActionCommandLog {

	public static final Logger LOG = Logger.getLogger(ActionCommandLog.class);

	/**
	 * A JComponent whose client property under this key holds a Class is reported by that class's
	 * simple name.
	 */
	public static final String KEY = "ActionCommand.Form";
	public static final int MAX_EVENT_COUNT = 50;
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

	private static LinkedList<String> list = new LinkedList<>();
	private static boolean initialized;

	public static final ActionListener ACTION_LISTENER = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The cast requires every event source this listener is attached to to be a Component.
			ActionCommandLog.add((Component) e.getSource(), e, e.getActionCommand());
		}
	};

	/**
	 * Copying under the class lock lets callers iterate without seeing later additions.
	 */
	public synchronized static List<String> getList() {
		return new ArrayList<>(list);
	}

	public synchronized static void add(Component source, ActionEvent event, String actionCommand) {
		// A command carried by the event takes precedence over the one passed in.
		if (event != null && event.getActionCommand() != null) {
			actionCommand = event.getActionCommand();
		}
		String formName = findForm(source);
		String line = formName + "." + actionCommand;
		add(line);
	}

	public static void add(String line) {
		// The oldest entry sits at the end, so dropping it first keeps the size capped: at 50
		// entries, the next add removes one and the size stays 50.
		if (list.size() == MAX_EVENT_COUNT) {
			list.removeLast();
		}
		// Each entry is kept on one line: "a\r\nb" becomes "a b".
		line = line.replace("\r", "").replace("\n", " ");
		LOG.info(line);
		list.addFirst(DATE_FORMAT.format(new Date()) + " " + line);
	}

	/**
	 * Walks from source up through its parents, and the first match wins. A JComponent carrying a
	 * KEY property yields that class's simple name, and a JDialog yields its title. A class with
	 * no package, or one under si.quasara.blagajna that is not among the excluded generic widgets,
	 * yields its own simple name. A null source, or reaching the top with no match, gives
	 * "Unknown".
	 */
	private static String findForm(Component source) {
		while (source != null) {
			if (source instanceof JComponent) {
				JComponent jComponent = (JComponent) source;
				@SuppressWarnings("unchecked")
				Class<Object> customForm = (Class<Object>) jComponent.getClientProperty(KEY);
				if (customForm != null) {
					return customForm.getSimpleName();
				}
			}
			if (source instanceof JDialog) {
				JDialog dialog = (JDialog) source;
				return dialog.getTitle();
			}
			// The excluded types are generic wrappers and buttons, so the walk continues past them
			// to a more specific enclosing class.
			if ((source.getClass().getPackage() == null ||
					source.getClass().getPackage().getName().startsWith("si.quasara.blagajna")) &&
					!(source instanceof FullScreenStatusBar.ShadingTransparentPanel) &&
					!(source instanceof JSuperTable) &&
					!(source instanceof JOk) &&
					!(source instanceof JCancel) &&
					!(source instanceof JOkCancel) &&
					!(source instanceof JSuperTabbedPane) &&
					!(source instanceof MultiPageButtonPanel) &&
					!(source instanceof EditFormBundle.EditDialogContentPane)
					) {
				return source.getClass().getSimpleName();
			}
			source = source.getParent();
		}
		return "Unknown";
	}

	public static String getListAsString() {
		return StringUtils.build(getList(), "\n");
	}
}
