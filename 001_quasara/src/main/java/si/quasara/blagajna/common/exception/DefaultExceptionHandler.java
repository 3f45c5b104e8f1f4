/*
 * Handles uncaught throwables for threads. For each one it either drops it, shows it as a user
 * error, or logs it with every thread's stack and opens a single unexpected-error dialog on the
 * Swing event thread. Before any dialog is shown, a fixed list of exception shapes is checked and
 * swallowed. A unique-constraint violation tied to a document numbering updates the number
 * sequences and exits the program once the update is committed. Two volatile fields track whether
 * that dialog is queued or visible, so repeated failures neither log the full dump again nor stack
 * up dialogs.
 */
package si.quasara.blagajna.common.exception;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.IllegalComponentStateException;
import java.awt.KeyboardFocusManager;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.postgresql.util.PSQLException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.dbfixes.FixSequences;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.DialogClosedByLogoutException;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ExceptionUtils;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final Logger LOG = Logger.getLogger(DefaultExceptionHandler.class);

	/**
	 * Set on the event thread when the dialog is built, and read from any thread through
	 * isShowingUnexpectedException.
	 */
	private volatile UnexpectedExceptionDialog unexpectedExceptionDialog;

	/**
	 * True from scheduling the dialog until its creation runnable ends, covering the gap before
	 * the dialog field is set and visible.
	 */
	private volatile boolean unexpectedExceptionQueued;

	public void uncaughtException(Thread t, final Throwable th) {
		// Taken on entry, before any handling, so the logged dump shows every thread as it was
		// when the throwable arrived.
		Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
		if (th instanceof DialogClosedByLogoutException || th instanceof AbortActionException) {
			return;
		}
		if (handleKnownJavaBugs(th)) {
			return;
		}

		// Runs for every throwable not filtered above; if it commits a sequence update it exits
		// the process, and no dialog below is shown.
		handleDuplicateKeyValueViolatesUniqueConstraintExceptions(th);

		boolean isUserException = th instanceof UserException;

		if (isUserException) {
			UserException userException = (UserException) th;
			LOG.info("Caught user exception: " + userException.getLocalizedMessage());
		}
		else {
			// While a dialog is queued or visible, later unexpected throwables are not logged, so
			// only the first in a burst gets the full dump.
			if (!isShowingUnexpectedException()) {
				LOG.error("Caught unhandled exception", th);
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
					sb.append("\n").append(entry.getKey()).append(":\n");
					for (StackTraceElement stackTraceElement : entry.getValue()) {
						sb.append("    at ").append(stackTraceElement).append("\n");
					}
				}
				LOG.error("Stacktraces of all the threads:" + sb);
			}
		}

		// Locking the handler makes the check and the setting of unexpectedExceptionQueued atomic
		// for threads failing together, so only one dialog is scheduled.
		synchronized (this) {
			if (isUserException) {
				UserExceptionDialog.showError((UserException) th);
			}
			else {
				// The iButton reader is disabled for every unexpected throwable, even when a
				// dialog is already showing.
				IButtonReader.getInstance().setEnabled(false);
				if (!isShowingUnexpectedException()) {
					// Captured on the failing thread before the dialog exists, so it shows the
					// screen at the moment of failure.
					final BufferedImage screenshot = MgWidgetUtils.createScreenShot();
					unexpectedExceptionQueued = true;
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							try {
								unexpectedExceptionDialog = new UnexpectedExceptionDialog(th, screenshot);
								unexpectedExceptionDialog.setVisible(true);
							}
							finally {
								unexpectedExceptionQueued = false;
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Takes the PostgreSQL violation found by ExceptionUtils and pulls the quoted constraint name
	 * from its message. For example, a message containing duplicate key value violates unique
	 * constraint "abc" yields abc. That name is then looked up among document numberings.
	 */
	private void handleDuplicateKeyValueViolatesUniqueConstraintExceptions(Throwable th) {
		PSQLException psqlException = ExceptionUtils.findUniqueConstraintViolation(th);
		if (psqlException == null) {
			return;
		}

		Pattern pattern = Pattern.compile("duplicate key value violates unique constraint \"([^\"]+)\"");
		Matcher matcher = pattern.matcher(psqlException.getMessage());

		if (matcher.find()) {
			String constraintName = matcher.group(1);
			Set<DocumentNumbering> documentNumberings = DocumentNumbering.findByConstraintName(constraintName);
			// Constraints that no document numbering maps to are left alone, and the throwable
			// continues to normal handling.
			if (documentNumberings.isEmpty()) {
				return;
			}

			fixDocumentNumbering(documentNumberings);
		}
		else {
			LOG.error("Could not determine constraint name from exception message: " + psqlException.getMessage());
		}
	}

	/**
	 * Updates all sequences in one transaction on a new session. An SQLException skips the commit,
	 * is logged, and the finally rolls back. Only after a successful commit is the user told and
	 * the JVM exited with status 1.
	 */
	private void fixDocumentNumbering(Collection<DocumentNumbering> documentNumberings) {
		boolean committed = false;
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			try {
				for (DocumentNumbering documentNumbering : documentNumberings) {
					FixSequences.updateNumberSequence(session.connection(), documentNumbering);
				}
				tx.commit();
				committed = true;
			}
			catch (SQLException e) {
				LOG.error("Error when automatically running FixSequences", e);
			}
			finally {
				// A committed transaction is no longer active, so the rollback runs only on
				// failure paths, including unchecked exceptions that escape.
				if (tx.isActive()) {
					tx.rollback();
				}
			}
		}
		finally {
			session.close();
		}

		if (committed) {
			UserExceptionDialog.showError(I18n.i18n("FixSequences.AutomaticallyPerformed", "Data was not saved successfully.\nAn inconsistency with the document numbers was found in the database.\nThe inconsistency has been repaired, but you will need to restart the program."));
			System.exit(1);
		}
	}

	/**
	 * Returns true when the throwable matches a known shape, identified by its type plus its
	 * message or the class and method at set stack positions. A match is warned about, shown as a
	 * message, or dropped silently, and the caller stops there.
	 */
	private boolean handleKnownJavaBugs(Throwable th) {
		if (th instanceof ArrayIndexOutOfBoundsException) {
			StackTraceElement[] stackTraceElements = th.getStackTrace();
			// An array-index exception with an empty stack trace counts as known and is only
			// warned about.
			if (stackTraceElements.length == 0) {
				// LB-12922
				LOG.warn("Gracefully handled known java bug (LB-12922)", th);
				return true;
			}
			StackTraceElement firstStackTraceEntry = stackTraceElements[0];
			if ("sun.font.FontDesignMetrics".equals(firstStackTraceEntry.getClassName())
					&& "charsWidth".equals(firstStackTraceEntry.getMethodName())) {
				// LB-12164
				LOG.warn("Gracefully handled known java bug (LB-12164)", th);
				return true;
			}

			// Index 2 is the third frame, hence the length check.
			if (stackTraceElements.length >= 3 && "getHeaderRenderer".equals(stackTraceElements[2].getMethodName())) {
				// LB-16887 - internal java bug
				LOG.warn("Gracefully handled known java bug (LB-16887)", th);
				return true;
			}
		}

		if (th instanceof NullPointerException) {
			StackTraceElement[] stackTraceElements = th.getStackTrace();
			if (stackTraceElements.length >= 3) {
				StackTraceElement e = stackTraceElements[2];
				if ("sun.awt.shell.Win32ShellFolderManager2".equals(e.getClassName())
						&& "isFileSystemRoot".equals(e.getMethodName())) {
					UserExceptionDialog.showError("Zgodila se je napaka pri branju datotek. Ta napaka ni v Advantiku, pač pa v JAVI 1.6.0_19 in 1.6.0_20.\nProsimo, naložite starejšo verzijo Jave (1.6.0_18)");
					return true;
				}
			}
			if (stackTraceElements.length > 0) {
				StackTraceElement e = stackTraceElements[0];
				// Matched by the class, method and exact source line of the top frame.
				if ("net.sf.jasperreports.view.JRViewer".equals(e.getClassName())
						&& "btnSaveActionPerformed".equals(e.getMethodName())
						&& e.getLineNumber() == 1102)
				{
					// ignore failure in the JRViewer save action
					return true;
				}
			}
		}

		if (th instanceof UnsatisfiedLinkError
				&& th.getMessage().startsWith("com.protocom.sso.javasso")) {
			// javaSSO native library failure, ignore
			return true;
		}

		if (th instanceof IllegalComponentStateException
				&& "component must be showing on the screen to determine its location".equals(th.getMessage()))
		{
			// ignore when raised from JPopupMenu.show
			if (th.getStackTrace().length > 3) {
				StackTraceElement stackTraceElement = th.getStackTrace()[2];
				if (stackTraceElement.getClassName().equals("javax.swing.JPopupMenu")
						&& stackTraceElement.getMethodName().equals("show"))
				{
					return true;
				}
			}
		}

		if (th instanceof IllegalArgumentException
				&& "aContainer is not a focus cycle root of aComponent".equals(th.getMessage()))
		{
			// Instead of reporting, tries to move focus to the component after the focus owner
			// within the current focus cycle root. Any failure in that attempt, including nulls
			// along the chain, is ignored, and the throwable still counts as handled.
			try {
				KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Container cycleRoot = kfm.getCurrentFocusCycleRoot();
				FocusTraversalPolicy policy = cycleRoot.getFocusTraversalPolicy();
				Component nextComponent = policy.getComponentAfter(cycleRoot, kfm.getFocusOwner());
				nextComponent.requestFocusInWindow();
			}
			catch (Exception e) {
				// ignore
			}
			return true;
		}

		if (th instanceof StackOverflowError) {
			StackTraceElement[] stackTrace = th.getStackTrace();
			// Matches when the two top frames are both mouseEntered.
			if (stackTrace.length > 2
					&& "mouseEntered".equals(stackTrace[0].getMethodName())
					&& "mouseEntered".equals(stackTrace[1].getMethodName()))
			{
				// recursive mouseEntered calls, ignore
				return true;
			}
		}

		if (th instanceof IllegalStateException
				&& "Buffers have not been created".equals(th.getMessage()))
		{
			LOG.warn("Gracefully handled known java bug (LB-22093)", th);
			return true;
		}

		if (th instanceof ClassCastException
				&& th.getMessage() != null
				&& th.getMessage().contains("sun.java2d.xr.XRSurfaceData"))
		{
			LOG.warn("Gracefully handled known java bug (LB-22095)", th);
			return true;
		}

		// Anything unmatched falls through to the logging and dialog steps in uncaughtException.
		return false;
	}

	/**
	 * True while the dialog is scheduled but not yet built, or built and visible; a closed dialog
	 * left in the field reads as not showing.
	 */
	private boolean isShowingUnexpectedException() {
		return unexpectedExceptionQueued
				|| (unexpectedExceptionDialog != null && unexpectedExceptionDialog.isVisible());
	}
}
