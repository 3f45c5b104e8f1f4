/*
 * Acts as the uncaught-exception handler for the program. Each throwable is first filtered:
 * dialogs closed by logout, aborted actions and a set of recognised platform failures are dropped.
 * It is then checked for a unique-constraint violation tied to document numbering, which triggers
 * a sequence repair and a program exit. User exceptions are logged at info level and shown in a
 * user error dialog. Anything else is logged with the stack traces of all threads and shown in an
 * unexpected-exception dialog built on the AWT event thread. The dialog field and the pending flag
 * stop a second such dialog from being queued while one is pending or visible.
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
     * Written only on the event thread and read from whichever thread reports an exception.
     */
    private UnexpectedExceptionDialog unexpectedExceptionDialog;

    /**
     * Volatile because it is set on the reporting thread and cleared on the event thread.
     */
    private volatile boolean unexpectedExceptionDialogPending;

    @Override
    public void uncaughtException(Thread t, final Throwable th) {
        // Captured before any filtering, so the dump reflects thread states at the moment the
        // handler was entered.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        if (th instanceof DialogClosedByLogoutException) {
            return;
        }
        if (th instanceof AbortActionException) {
            return;
        }
        if (handleKnownJavaBugs(th)) {
            return;
        }
        // Runs for every exception that passed the filters above, and may end the process if it
        // repairs a numbering sequence.
        handleDuplicateKeyValueViolatesUniqueConstraintExceptions(th);
        boolean isUserException = th instanceof UserException;
        if (isUserException) {
            UserException userException = (UserException) th;
            LOG.info("Caught user exception: " + userException.getLocalizedMessage());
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
        // Locking the handler makes the pending-flag check and set atomic when several threads
        // report at once.
        synchronized (this) {
            if (isUserException) {
                UserExceptionDialog.showError((UserException) th);
            } else {
                // The reader is disabled for every non-user exception, even when no new dialog
                // ends up being queued.
                IButtonReader.getInstance().setEnabled(false);
                if (!unexpectedExceptionDialogPending && !isShowingUnexpectedException()) {
                    unexpectedExceptionDialogPending = true;
                    // Taken on the reporting thread before the dialog is queued, so the image
                    // shows the screen at the time of the failure.
                    final BufferedImage screenshot = MgWidgetUtils.createScreenShot();
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                unexpectedExceptionDialog = new UnexpectedExceptionDialog(th, screenshot);
                                unexpectedExceptionDialog.setVisible(true);
                            } finally {
                                // Cleared in finally, so a failure while building the dialog does
                                // not block later dialogs; once the dialog is visible,
                                // isShowingUnexpectedException takes over as the guard.
                                unexpectedExceptionDialogPending = false;
                            }
                        }
                    });
                }
            }
        }
    }

    private void handleDuplicateKeyValueViolatesUniqueConstraintExceptions(Throwable th) {
        // A null result means the exception holds no unique-constraint violation, so nothing is
        // repaired.
        PSQLException psqlException = ExceptionUtils.findUniqueConstraintViolation(th);
        if (psqlException == null) {
            return;
        }
        // For example, a message containing duplicate key value violates unique constraint
        // "doc_uk" yields doc_uk as group 1.
        Pattern pattern = Pattern.compile("duplicate key value violates unique constraint \"([^\"]+)\"");
        Matcher matcher = pattern.matcher(psqlException.getMessage());
        if (matcher.find()) {
            String constraintName = matcher.group(1);
            Set<DocumentNumbering> documentNumberings = DocumentNumbering.findByConstraintName(constraintName);
            // A constraint that belongs to no numbering is left alone, and handling continues as
            // for any other exception.
            if (documentNumberings.isEmpty()) {
                return;
            }
            fixDocumentNumbering(documentNumberings);
        } else {
            LOG.error("Could not determine constraint name from exception message: " + psqlException.getMessage());
        }
    }

    /**
     * Repairs every given numbering over one JDBC connection inside a single transaction, so
     * either all updates commit or none do.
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
                LOG.error("Error when automatically running FixSequences", e);
            } finally {
                // Still active here only if commit was not reached, so partial sequence updates
                // are undone.
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } finally {
            session.close();
        }
        // The user is told and the process exits with status 1 only after a successful commit; a
        // failed repair returns and normal handling continues.
        if (committed) {
            UserExceptionDialog.showError(I18n.i18n("FixSequences.AutomaticallyPerformed",
                    "Data was not saved successfully.\n" +
                    "An inconsistency with the document numbers was found in the database.\n" +
                    "The inconsistency has been repaired, but you will need to restart the program."));
            System.exit(1);
        }
    }

    /**
     * @return true if the exception has been handled
     */
    private boolean handleKnownJavaBugs(Throwable th) {
        // Three array-index cases are swallowed: an empty stack trace,
        // FontDesignMetrics.charsWidth as the top frame, or getHeaderRenderer as the third frame.
        if (th instanceof ArrayIndexOutOfBoundsException) {
            StackTraceElement[] stackTraceElements = th.getStackTrace();
            if (stackTraceElements.length == 0) {
                LOG.warn("Gracefully handled known java bug (LB-12922)", th);
                return true;
            }
            StackTraceElement firstStackTraceEntry = stackTraceElements[0];
            if ("sun.font.FontDesignMetrics".equals(firstStackTraceEntry.getClassName()) && "charsWidth".equals(firstStackTraceEntry.getMethodName())) {
                LOG.warn("Gracefully handled known java bug (LB-12164)", th);
                return true;
            }
            if (stackTraceElements.length >= 3 && "getHeaderRenderer".equals(stackTraceElements[2].getMethodName())) {
                LOG.warn("Gracefully handled known java bug (LB-16887)", th);
                return true;
            }
        }
        // Two null-pointer cases are caught: one from the Windows shell folder manager at frame
        // index 2, which also shows a message, and one from a specific line of the report viewer's
        // save action.
        if (th instanceof NullPointerException) {
            StackTraceElement[] stackTraceElements = th.getStackTrace();
            if (stackTraceElements.length >= 3) {
                StackTraceElement element = stackTraceElements[2];
                if ("sun.awt.shell.Win32ShellFolderManager2".equals(element.getClassName()) &&
                        "isFileSystemRoot".equals(element.getMethodName())) {
                    UserExceptionDialog.showError("Zgodila se je napaka pri branju datotek. Ta napaka ni v Advantiku, pač pa v JAVI 1.6.0_19 in 1.6.0_20.\n" +
                            "Prosimo, naložite starejšo verzijo Jave (1.6.0_18)");
                    return true;
                }
            }
            if (stackTraceElements.length > 0) {
                StackTraceElement element = stackTraceElements[0];
                if ("net.sf.jasperreports.view.JRViewer".equals(element.getClassName()) &&
                        "btnSaveActionPerformed".equals(element.getMethodName()) &&
                        element.getLineNumber() == 1102) {
                    // Known failure in the report viewer's save action, ignored
                    return true;
                }
            }
        }
        if (th instanceof UnsatisfiedLinkError && th.getMessage().startsWith("com.protocom.sso.javasso")) {
            // Missing SSO native library is ignored
            return true;
        }
        // The length must be over 3, although only frame index 2 is examined.
        if (th instanceof IllegalComponentStateException &&
                "component must be showing on the screen to determine its location".equals(th.getMessage()) &&
                th.getStackTrace().length > 3) {
            StackTraceElement stackTraceElement2 = th.getStackTrace()[2];
            if (stackTraceElement2.getClassName().equals("javax.swing.JPopupMenu") &&
                    stackTraceElement2.getMethodName().equals("show")) {
                // Popup menu shown for a component that is no longer on screen
                return true;
            }
        }
        // Focus is moved to the component after the current owner; any failure during that is
        // ignored, and the exception counts as handled either way.
        if (th instanceof IllegalArgumentException &&
                "aContainer is not a focus cycle root of aComponent".equals(th.getMessage())) {
            // Try to move the focus on to the next component
            try {
                KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Container cycleRoot = manager.getCurrentFocusCycleRoot();
                FocusTraversalPolicy policy = cycleRoot.getFocusTraversalPolicy();
                Component nextComponent = policy.getComponentAfter(cycleRoot, manager.getFocusOwner());
                nextComponent.requestFocusInWindow();
            } catch (Exception ignored) {
            }
            return true;
        }
        // Recursion is recognised when the top two frames are both mouseEntered; this needs more
        // than two frames.
        if (th instanceof StackOverflowError) {
            // Recursive mouseEntered calls are ignored
            StackTraceElement[] stackTrace = th.getStackTrace();
            if (stackTrace.length > 2) {
                if ("mouseEntered".equals(stackTrace[0].getMethodName())
                        && "mouseEntered".equals(stackTrace[1].getMethodName())) {
                    return true;
                }
            }
        }
        if (th instanceof IllegalStateException && "Buffers have not been created".equals(th.getMessage())) {
            LOG.warn("Gracefully handled known java bug (LB-22093)", th);
            return true;
        }
        // The null check guards contains, since a ClassCastException may carry no message.
        if (th instanceof ClassCastException && th.getMessage() != null && th.getMessage().contains("sun.java2d.xr.XRSurfaceData")) {
            LOG.warn("Gracefully handled known java bug (LB-22095)", th);
            return true;
        }
        // False makes the caller carry on with logging and showing a dialog.
        return false;
    }

    /**
     * False both before any unexpected-exception dialog has been created and after the last one
     * has been closed.
     */
    private boolean isShowingUnexpectedException() {
        return unexpectedExceptionDialog != null && unexpectedExceptionDialog.isVisible();
    }

}
