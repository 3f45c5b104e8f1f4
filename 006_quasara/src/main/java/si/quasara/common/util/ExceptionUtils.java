package si.quasara.common.util;

import com.mchange.v2.resourcepool.CannotAcquireResourceException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.postgresql.util.PSQLException;

/** Utilities for inspecting {@link Throwable}s. */
public class ExceptionUtils {

	public static final int MAX_MESSAGE_LENGTH = 50;

	/**
	 * Gives a summary of an exception, with every cause on a different line.
	 * Each message is cut after MAX_MESSAGE_LENGTH characters.
	 * The caller is responsible for logging the full stack trace in case it is needed.
	 */
	public static String getExceptionSummary(Throwable throwable) {
		return getExceptionSummary(throwable, true);
	}
	/**
	 * Walks the whole cause chain, one line per throwable. With the flag false, messages are kept
	 * whole, including their line breaks. Example: a 60-character message becomes its first 50
	 * characters plus "..." (53 in all).
	 */
	public static String getExceptionSummary(Throwable throwable, boolean compressMultiLineMessagesAndLimitMessageLengths) {

		StringBuilder sb = new StringBuilder();

		boolean first = true;
		while (throwable != null) {
			if (first) {
				first = false;
			} else {
				sb.append("\n").append("  - caused by ");
			}
			sb.append(throwable.getClass().getSimpleName());
			String message = throwable.getLocalizedMessage();
			if (message != null) {
				if (compressMultiLineMessagesAndLimitMessageLengths) {
					// Line breaks inside a message are flattened so that each cause stays on its
					// own summary line.
					message = message.replace("\n", " ");
					if (message.length() > MAX_MESSAGE_LENGTH) {
						message = message.substring(0, MAX_MESSAGE_LENGTH) + "...";
					}
				}
				sb.append(": ").append(message);
			}
			throwable = throwable.getCause();
		}
		return sb.toString();
	}

	/** Get the stack trace as a string, as usually logged to a log file */
	public static String getStackTraceAsString(Throwable th) {

		StringWriter stringWriter = new StringWriter();

		// printStackTrace also writes the "Caused by" sections, so the result covers the whole
		// chain.
		th.printStackTrace(new PrintWriter(stringWriter));

		return stringWriter.getBuffer().toString();
	}

	/**
	 * Returns the first PSQLException in the cause chain whose message contains the duplicate-key
	 * text, or null if there is none. Like the checks below, it matches on message text, not on an
	 * error code.
	 */
	public static PSQLException findUniqueConstraintViolation(Throwable throwable) {
		if (throwable == null) return null;
		if (throwable instanceof PSQLException &&
				throwable.getMessage().contains("duplicate key value violates unique constraint")) {
			return (PSQLException) throwable;
		} else {
			return findUniqueConstraintViolation(throwable.getCause());
		}
	}

	/** Recurses as deep as necessary to find the exception indicating that the database is out of space. */
	@SuppressWarnings("RedundantIfStatement")
	public static boolean isDatabaseOutOfDiskSpace(Throwable throwable) {

		if (throwable == null) return false;

		if (throwable instanceof PSQLException &&
				(throwable.getMessage().contains("No space left on device") ||
						throwable.getMessage().contains("could not extend relation"))) {
			return true;
		} else {
			return isDatabaseOutOfDiskSpace(throwable.getCause());
		}
	}

	/**
	 * Recognizes a PSQLException in the cause chain reporting that the connection
	 * was terminated due to an administrator command.
	 */
	public static boolean isDatabaseShutdownByAdminException(Throwable throwable) {

		if (throwable == null) return false;

		if (throwable instanceof PSQLException &&
				throwable.getMessage().contains("terminating connection due to administrator command")) {
			return true;
		} else {
			return isDatabaseShutdownByAdminException(throwable.getCause());
		}
	}

	/**
	 * Recognizes a PSQLException in the cause chain reporting one of several known
	 * database failures that can not be resolved by the user.
	 */
	public static boolean isOtherDatabaseProblem(Throwable throwable) {

		if (throwable == null) return false;

		if (throwable instanceof PSQLException && (
				throwable.getMessage().contains("could not load library") ||
						throwable.getMessage().contains("could not read block") ||
						throwable.getMessage().contains("could not open relation") ||
						throwable.getMessage().contains("invalid page header in block") ||
						throwable.getMessage().contains("ung\u00fcltiger Seitenkopf") ||
						throwable.getMessage().contains("out of shared memory") ||
						throwable.getMessage().contains("unrecognized node type") ||
						throwable.getMessage().contains("is not owned by resource owner") ||
						throwable.getMessage().contains("too many clients already") ||
						throwable.getMessage().contains("Input/output error"))) {
			return true;
		} else {
			return isOtherDatabaseProblem(throwable.getCause());
		}
	}

	/** Returns the message of the first PSQLException in the cause chain. */
	public static String getPSQLExceptionMessage(Throwable throwable) {
		if (throwable == null) {
			// A fixed text instead of null, so callers can print the result directly.
			return "No PSQLException found.";
		} else if (throwable instanceof PSQLException) {
			return throwable.getMessage();
		} else {
			return getPSQLExceptionMessage(throwable.getCause());
		}
	}

	/**
	 * Recognizes a PSQLException in the cause chain reporting that deleting rows
	 * from table 'quotations' is not allowed.
	 */
	public static boolean isSpecialDatabaseProblem(Throwable throwable) {
		if (throwable == null) {
			return false;
		} else if (throwable instanceof PSQLException &&
				throwable.getMessage().contains("deleting rows from table 'quotations' is not allowed")) {
			return true;
		} else {
			return isSpecialDatabaseProblem(throwable.getCause());
		}
	}

	/**
	 * Recognizes an exception suggesting that the database can not be reached:
	 *
	 * <ul><li>
	 * A PSQLException caused by an IOException.
	 * </li><li>
	 * Connection refused.
	 * </li><li>
	 * The database system is starting up.
	 * </li><li>
	 * A connection pool resource can not be acquired.
	 * </li></ul>
	 */
	public static boolean isDatabaseConnectionException(Throwable throwable) {
		if (throwable == null) {
			return false;
		} else if (throwable instanceof PSQLException) {
			// Only an IOException directly under a PSQLException counts. An IOException found
			// lower in the chain is not a PSQLException and does not match.
			if (throwable.getCause() instanceof IOException ||
					throwable.getMessage().contains("Connection refused") ||
					throwable.getMessage().contains("the database system is starting up")) {
				return true;
			}
		} else if (throwable instanceof CannotAcquireResourceException) {
			return true;
		}
		// A PSQLException that matched nothing falls through here, so the search continues into
		// its causes.
		return isDatabaseConnectionException(throwable.getCause());
	}

	public static boolean isOutOfMemoryError(Throwable throwable) {
		if (throwable == null) {
			return false;
		} else if (throwable instanceof OutOfMemoryError) {
			return true;
		} else {
			return isOutOfMemoryError(throwable.getCause());
		}
	}

	/** Incompatible update / No enum const */
	public static boolean isMustUpgradeError(Throwable throwable) {
		if (throwable == null) {
			return false;
		} else if (throwable instanceof IllegalArgumentException &&
				((IllegalArgumentException) throwable).getMessage() != null &&
				((IllegalArgumentException) throwable).getMessage().startsWith("No enum const")) {
			return true;
		} else {
			return isMustUpgradeError(throwable.getCause());
		}
	}

	/**
	 * Unwraps target of the invocation target exception. If the target is 'RuntimeException',
	 * that runtime exception gets returned, as it was before InvocationTargetException.
	 */
	public static RuntimeException unwrapInvocationTargetException(InvocationTargetException ex) {
		//noinspection CastToConcreteClass
		if (ex.getTargetException() instanceof RuntimeException) {
			// RuntimeException targets are returned as they are. Checked exceptions and Errors are
			// wrapped in a new RuntimeException.
			return (RuntimeException) ex.getTargetException();
		} else {
			return new RuntimeException(ex.getTargetException());
		}
	}
}
