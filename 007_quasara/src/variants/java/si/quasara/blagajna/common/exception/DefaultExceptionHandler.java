/*
 * Handles exceptions that escape threads. It drops the two exception types that only end an action
 * and swallows a fixed set of recognized platform and library failures. When a unique-key
 * violation names a document numbering constraint, it repairs the number sequences and exits.
 * Otherwise it logs and shows the error: user exceptions get a simple dialog, and any other
 * exception disables the iButton reader and queues one unexpected-exception dialog on the event
 * dispatch thread. The dialog field and the volatile pending flag are shared with that thread, and
 * checks on them run while holding the handler's lock.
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
     * Last dialog created; assigned only on the event dispatch thread and read to tell whether one
     * is visible.
     */
    private UnexpectedExceptionDialog unexpectedExceptionDialog;

    /**
     * Covers the gap between queueing a dialog and its becoming visible; volatile because it is
     * cleared on the event dispatch thread outside the lock.
     */
    private volatile boolean unexpectedExceptionDialogPending;

    public void uncaughtException(Thread t, final Throwable th) {
        // Taken before any handling, and used only for the unexpected-exception log.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        if (th instanceof DialogClosedByLogoutException || th instanceof AbortActionException) {
            return;
        }
        // Recognized cases are swallowed here; some are logged as warnings, others not at all.
        if (handleKnownJavaBugs(th)) {
            return;
        }
        // Ends the process if it repairs numbering; otherwise the exception goes on to normal
        // reporting.
        handleDuplicateKeyValueViolatesUniqueConstraintExceptions(th);

        final boolean isUserException = th instanceof UserException;
        boolean isUnknownEnumException = th instanceof IllegalArgumentException && th.getMessage() != null && th.getMessage().contains("Unknown name value for enum");
        if (isUserException) {
            UserException userException = (UserException) th;
            LOG.info("Caught user exception: "+userException.getLocalizedMessage());
        } else if (!isShowingUnexpectedException()) {
            LOG.error("Caught unhandled exception", th);

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                sb.append("\n").append(entry.getKey()).append(":\n");
                for (StackTraceElement stackTraceElement : entry.getValue()) {
                    sb.append("    at ").append(stackTraceElement).append("\n");
                }
            }
            LOG.error("Stacktraces of all the threads:" + sb.toString());
        }

        // The lock makes checking and setting the pending flag one step, so concurrent exceptions
        // queue at most one dialog.
        synchronized (this) {
            if (isUserException) {
                UserExceptionDialog.showError((UserException) th);
            } else {
                // Runs for every non-user exception that reaches here, even when no new dialog is
                // queued.
                IButtonReader.getInstance().setEnabled(false);

                if (!unexpectedExceptionDialogPending && !isShowingUnexpectedException()) {
                    unexpectedExceptionDialogPending = true;
                    // Captured on the calling thread before the dialog is queued, so the dialog is
                    // not in the image.
                    final BufferedImage screenshot = MgWidgetUtils.createScreenShot();

                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            // The finally clears the flag even if building or showing the dialog
                            // throws, so later exceptions can still open one.
                            try {
                                unexpectedExceptionDialog = new UnexpectedExceptionDialog(th, screenshot);
                                unexpectedExceptionDialog.setVisible(true);
                            } finally {
                                unexpectedExceptionDialogPending = false;
                            }
                        }
                    });
                }
            }
        }
    }

    private void handleDuplicateKeyValueViolatesUniqueConstraintExceptions(Throwable th) {
        PSQLException psqlException = ExceptionUtils.findUniqueConstraintViolation(th);
        if (psqlException == null) {
            return;
        }

        // Example: "duplicate key value violates unique constraint \"doc_number_key\"" gives group
        // 1 = doc_number_key; if no numbering has that constraint, nothing is done.
        Pattern pattern = Pattern.compile("duplicate key value violates unique constraint \"([^\"]+)\"");
        Matcher matcher = pattern.matcher(psqlException.getMessage());
        if (matcher.find()) {
            String constraintName = matcher.group(1);
            Set<DocumentNumbering> documentNumberings = DocumentNumbering.findByConstraintName(constraintName);
            if (documentNumberings.isEmpty()) {
                return;
            }
            fixDocumentNumbering(documentNumberings);
        } else {
            LOG.error("Could not determine constraint name from exception message: " + psqlException.getMessage());
        }
    }

    /**
     * Runs every repair in one transaction on a new session, through that session's JDBC
     * connection.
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
            } catch (SQLException e) {
                DefaultExceptionHandler.LOG.error("Error when automatically running FixSequences", e);
            } finally {
                // Rolls back whenever the commit was not reached; a runtime exception still
                // propagates after the session is closed.
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } finally {
            session.close();
        }

        // After a successful repair the user is told, and the process then exits with status 1.
        if (committed) {
            UserExceptionDialog.showError(I18n.i18n("FixSequences.AutomaticallyPerformed", "Data was not saved successfully.\nAn inconsistency with the document numbers was found in the database.\nThe inconsistency has been repaired, but you will need to restart the program."));
            System.exit(1);
        }
    }

    /**
     * Returns true when the throwable matches a recognized case and is not reported further.
     * Matching uses the exception type plus exact messages, or class and method names at fixed
     * stack positions.
     */
    private boolean handleKnownJavaBugs(Throwable th) {
        if (th instanceof ArrayIndexOutOfBoundsException) {
            StackTraceElement[] stackTraceElements = th.getStackTrace();
            // An empty stack trace counts as a recognized case.
            if (stackTraceElements.length == 0) {
                LOG.warn("Gracefully handled known java bug (LB-12922)", th);
                return true;
            }
            StackTraceElement firstStackTraceEntry = stackTraceElements[0];
            if ("sun.font.FontDesignMetrics".equals(firstStackTraceEntry.getClassName()) && "charsWidth".equals(firstStackTraceEntry.getMethodName())) {
                LOG.warn("Gracefully handled known java bug (LB-12164)", th);
                return true;
            }
            // Index 2 is the third frame from the top; the length check keeps it in range.
            if (stackTraceElements.length >= 3 && "getHeaderRenderer".equals(stackTraceElements[2].getMethodName())) {
                LOG.warn("Gracefully handled known java bug (LB-16887)", th);
                return true;
            }
        }
        if (th instanceof NullPointerException) {
            StackTraceElement[] stackTraceElements = th.getStackTrace();
            if (stackTraceElements.length >= 3) {
                StackTraceElement element = stackTraceElements[2];
                if ("sun.awt.shell.Win32ShellFolderManager2".equals(element.getClassName()) &&
                        "isFileSystemRoot".equals(element.getMethodName())) {
                    // Shows a fixed message about file reading instead of the generic report.
                    UserExceptionDialog.showError("Zgodila se je napaka pri branju datotek. Ta napaka ni v Advantiku, pač pa v JAVI 1.6.0_19 in 1.6.0_20.\n" +
                            "Prosimo, naložite starejšo verzijo Jave (1.6.0_18)");
                    return true;
                }
            }
            // Matched on class, method and an exact line number, and swallowed without logging.
            if (stackTraceElements.length > 0) {
                StackTraceElement element = stackTraceElements[0];
                if ("net.sf.jasperreports.view.JRViewer".equals(element.getClassName()) &&
                        "btnSaveActionPerformed".equals(element.getMethodName()) &&
                        element.getLineNumber() == 1102) {
                    return true;
                }
            }
        }
        if (th instanceof UnsatisfiedLinkError) {
            if (th.getMessage().startsWith("com.protocom.sso.javasso")) {
                return true;
            }
        }
        if (th instanceof IllegalComponentStateException && "component must be showing on the screen to determine its location".equals(th.getMessage())) {
            // Requires more than three frames, although only index 2 is read.
            if (th.getStackTrace().length > 3) {
                StackTraceElement stackTraceElement2 = th.getStackTrace()[2];
                if (stackTraceElement2.getClassName().equals("javax.swing.JPopupMenu") && stackTraceElement2.getMethodName().equals("show")) {
                    return true;
                }
            }
        }
        if (th instanceof IllegalArgumentException && "aContainer is not a focus cycle root of aComponent".equals(th.getMessage())) {
            // Moves focus to the component after the focus owner in the current cycle; any failure
            // there is ignored, and the exception is swallowed either way.
            try {
                // move the focus on to the next component of the current focus cycle
                KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Container cycleRoot = manager.getCurrentFocusCycleRoot();
                FocusTraversalPolicy policy = cycleRoot.getFocusTraversalPolicy();
                Component nextComponent = policy.getComponentAfter(cycleRoot, manager.getFocusOwner());
                nextComponent.requestFocusInWindow();
            } catch (Exception e) {
                // try only once
            }
            return true;
        }
        if (th instanceof StackOverflowError) {
            StackTraceElement[] stackTrace = th.getStackTrace();
            // Recursion through mouseEntered in the top two frames is swallowed without logging.
            if (stackTrace.length > 2 &&
                    "mouseEntered".equals(stackTrace[0].getMethodName()) &&
                    "mouseEntered".equals(stackTrace[1].getMethodName())) {
                return true;
            }
        }
        if (th instanceof IllegalStateException && "Buffers have not been created".equals(th.getMessage())) {
            LOG.warn("Gracefully handled known java bug (LB-22093)", th);
            return true;
        }
        if (th instanceof ClassCastException && th.getMessage() != null && th.getMessage().contains("sun.java2d.xr.XRSurfaceData")) {
            LOG.warn("Gracefully handled known java bug (LB-22095)", th);
            return true;
        }
        return false;
    }

    /**
     * True only when a dialog exists and is visible; a closed dialog counts as not showing.
     */
    private boolean isShowingUnexpectedException() {
        return unexpectedExceptionDialog != null && unexpectedExceptionDialog.isVisible();
    }
}
