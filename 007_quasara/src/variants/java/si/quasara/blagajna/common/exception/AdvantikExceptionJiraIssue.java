/*
 * Gathers everything needed to file an error report with the issue tracker for one throwable. The
 * constructor does nearly all the work: it derives a normalized summary when none is given, and
 * picks the connection-error issue type for database connection failures. It reads the
 * workstation, organization unit, default party and current user from the running application. It
 * also writes a screenshot, a zipped log, the system properties and, outside development mode, the
 * configuration file as attachments. The getters read that state, and getDescription and
 * getEnvironment build their text again on each call from the stored fields, the runtime and the
 * action log.
 */
package si.quasara.blagajna.common.exception;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.jira.JiraAttachment;
import si.quasara.common.jira.JiraIssue;
import si.quasara.common.util.ExceptionUtils;
import si.quasara.common.util.FileUtils;

public class AdvantikExceptionJiraIssue implements JiraIssue {
    public static final Logger LOG = Logger.getLogger(AdvantikExceptionJiraIssue.class);

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Issue type set only for database connection failures; for any other throwable the type stays
     * null.
     */
    private static final int ISSUE_TYPE_CONNECTION_ERROR = 11;

    /**
     * These context fields may stay null if their lookup in the constructor throws; only
     * workstationCode and user have fallbacks.
     */
    private String workstationName;
    private String workstationCode;
    private String organizationUnitName;
    private String defaultPartyName;
    private String user;

    /**
     * Filled only by the constructor, which skips null files, so it holds between none and four
     * entries.
     */
    private List<JiraAttachment> attachments = new ArrayList<>();

    private RenderedImage screenshotImage;

    private Throwable throwable;
    private String summary;
    private String comment;
    private Integer issueTypeId;

    /**
     * When summary is null it is derived from the throwable, so the throwable must then be
     * non-null; a null screenshotImage just means no screenshot attachment.
     */
    public AdvantikExceptionJiraIssue(Throwable throwable, String summary, String comment, RenderedImage screenshotImage) {
        this.throwable = throwable;
        this.summary = summary == null ? createSummary(throwable) : summary;
        this.comment = comment;
        this.screenshotImage = screenshotImage;

        if (ExceptionUtils.isDatabaseConnectionException(throwable)) {
            issueTypeId = ISSUE_TYPE_CONNECTION_ERROR;
        }

        // Globals.getInstance() runs first, so if it throws, none of the context fields are read;
        // a later failure keeps the fields already set and leaves the rest null. The exception is
        // swallowed so the report is still built.
        try {
            Globals.getInstance();
            defaultPartyName = Party.defaultParty().getName();
            organizationUnitName = Party.currentOrganizationUnit().getName();
            workstationCode = Workstation.currentWorkstation().getCode();
            workstationName = Workstation.currentWorkstation().getName();
            User applicationUser = User.currentUser();
            // Formatted as party name plus username in parentheses, e.g. party "Cashier One" with
            // username cashier1 gives "Cashier One (cashier1)".
            user = applicationUser == null ? null : applicationUser.getParty().getName() + " (" + applicationUser.getUsername() + ")";
        } catch (Exception e) { // nothing to do
        }

        // Falls back to the configured code when the workstation lookup failed; the workstation
        // name has no fallback.
        if (workstationCode == null) {
            workstationCode = Configuration.getWorkstationCode();
        }
        if (user == null) {
            user = "No user";
        }

        // Each create method returns null on failure and addAttachment drops null files, so a
        // failed attachment never stops the report.
        addAttachment(createScreenshotFile(), "screenshot.jpg", "image/jpeg");
        addAttachment(createZippedLogFile(), "advantik.log.zip");
        addAttachment(createSystemPropertiesFile(), "systemProperties.txt");

        // Attached under the configuration file's own name.
        if (!Application.isDevelopmentMode()) {
            addAttachment(Configuration.getConfFile());
        }
    }

    public Integer getIssueTypeId() {
        return issueTypeId;
    }

    public String getReporter() {
        return organizationUnitName;
    }

    /**
     * Writes all JVM system properties in Properties.store format to a new temp file; any failure
     * is logged and yields null.
     */
    private File createSystemPropertiesFile() {
        try {
            File systemPropertiesFile = File.createTempFile("systemProperties", ".txt");
            Properties props = System.getProperties();
            try (FileWriter writer = new FileWriter(systemPropertiesFile)) {
                props.store(writer, "System properties");
            }
            return systemPropertiesFile;
        } catch (Throwable th) {
            LOG.warn("Can't create system properties file", th);
            return null;
        }
    }

    /**
     * Zips the log file into a new temp file, returning null and logging a warning on any failure.
     */
    private File createZippedLogFile() {
        try {
            File logFile = null;
            Logger rootLogger = Logger.getRootLogger();
            if (rootLogger != null) {
                Appender appender = rootLogger.getAppender("file");
                // The path comes from the root logger's appender named "file" only when it is a
                // FileAppender; otherwise logs/advantik.log under the advantik.userdir system
                // property is used.
                if ((Object) appender instanceof FileAppender) {
                    FileAppender fileAppender = (FileAppender)(Object) appender;
                    logFile = new File(fileAppender.getFile());
                }
            }
            if (logFile == null) {
                logFile = new File(System.getProperty("advantik.userdir"), "/logs/advantik.log");
            }

            File zippedLogFile = File.createTempFile("advantik", ".log.zip");
            FileUtils.zip(logFile, zippedLogFile);
            return zippedLogFile;
        } catch (Throwable th) {
            LOG.warn("Can't create zipped log file", th);
            return null;
        }
    }

    /**
     * Names the attachment after the file itself, with no content type.
     */
    private void addAttachment(File file) {
        addAttachment(file, file.getName());
    }

    private void addAttachment(File file, String filename) {
        addAttachment(file, filename, null);
    }

    private void addAttachment(File file, String filename, String contentType) {
        if (file != null) {
            attachments.add(new JiraAttachment(file, filename, contentType));
        }
    }

    /**
     * Writes the image as JPEG to a temp file; returns null when there is no image or writing
     * fails.
     */
    private File createScreenshotFile() {
        if (screenshotImage == null) {
            return null;
        }

        try {
            File tempFile = File.createTempFile("screenshot", ".jpg");
            ImageIO.write(screenshotImage, "jpg", tempFile);
            return tempFile;
        } catch (Throwable th) {
            LOG.warn("Can't create screenshot file", th);
            return null;
        }
    }

    /**
     * The same value also fills the Version line of the description.
     */
    public String getAffectsVersion() {
        return Application.VERSION.toString();
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Builds a summary that stays the same across occurrences of one error. Example:
     * "java.lang.IllegalStateException: bad state in Foo@1a2f" keeps the text after the last dot
     * before the colon, "IllegalStateException: bad state in Foo@1a2f", and normalization turns it
     * into "...Foo@hex". If the stack holds a frame in si.quasara.x.Editor.save, the result is
     * "Editor.save():IllegalStateException: bad state in Foo@hex"; with no such frame there is no
     * prefix.
     */
    private static String createSummary(Throwable throwable) {
        String exceptionToString = throwable.toString();

        // Looking for the dot only before the first colon keeps dots inside the message from
        // cutting it; without a colon the last dot strips the package, e.g.
        // "java.lang.NullPointerException" becomes "NullPointerException".
        int colonIndex = exceptionToString.indexOf(':');
        int dotIndex = colonIndex == -1
                ? exceptionToString.lastIndexOf('.')
                : exceptionToString.lastIndexOf('.', colonIndex);
        String summary = dotIndex == -1 ? exceptionToString : exceptionToString.substring(dotIndex+1);
        summary = removeConcreteIdsAndHexes(summary);

        String mgClassAndMethod = getClassAndMethodOfFirstMgStackTraceElement(throwable);
        return (mgClassAndMethod == null ? "" : mgClassAndMethod+":") + summary;
    }

    /**
     * Replaces values that differ per occurrence with fixed placeholders, so repeated errors give
     * identical summaries for the similar-issues search.
     */
    private static String removeConcreteIdsAndHexes(String summary) {
        summary = removeEntityId(summary);
        summary = removeEntityProxyHexId(summary);
        summary = removeAtHex(summary);
        return summary;
    }

    private static String removeEntityId(String str) {
        // e.g. "Order#1234" becomes "Order#id".
        return str.replaceAll("#[0-9]+", "#id");
    }

    private static String removeEntityProxyHexId(String str) {
        // The escaped dollar signs in the replacement are literal, so "Foo$$EnhancerByCGLIB$$9a3b"
        // becomes "Foo$$EnhancerByCGLIB$$hex".
        return str.replaceAll("CGLIB\\$\\$[a-f0-9]+", "CGLIB\\$\\$hex");
    }

    private static String removeAtHex(String str) {
        // Only lowercase hex digits match, e.g. "Foo@1b6d3586" becomes "Foo@hex".
        return str.replaceAll("@[a-f0-9]+", "@hex");
    }

    /**
     * Returns the first frame from application code outside the shared si.quasara.common
     * package, or null if there is none.
     */
    private static String getClassAndMethodOfFirstMgStackTraceElement(Throwable th) {
        // Frames are scanned from the top of the stack, so the innermost matching frame wins.
        for (StackTraceElement stackTraceElement : th.getStackTrace()) {
            if (stackTraceElement.getClassName().startsWith("si.quasara")
                    && !stackTraceElement.getClassName().startsWith("si.quasara.common")) {
                // Gives simple class name, dot, method and "()", e.g. "Editor.save()".
                return extractSimpleClassName(stackTraceElement.getClassName()) + "." + stackTraceElement.getMethodName()+"()";
            }
        }
        return null;
    }

    /**
     * A name without any dot is returned unchanged.
     */
    private static String extractSimpleClassName(String fullClassName) {
        int lastDotIndex = fullClassName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return fullClassName;
        }
        return fullClassName.substring(lastDotIndex+1);
    }

    /**
     * Three lines: Java version and vendor, OS name, architecture and version, and the database as
     * host:port/name.
     */
    public String getEnvironment() {
        Properties props = System.getProperties();
        return "Java: " + props.get("java.version") + " (vendor: " + props.get("java.vendor") + ")\n" +
                "OS: " + props.get("os.name") + " (arch: " + props.get("os.arch") + " , version: " + props.get("os.version") + ")\n" +
                "Database: " + AdvantikDatabaseUtils.getDatabaseHostname() + ":" + AdvantikDatabaseUtils.getDatabasePort() +
                "/" + AdvantikDatabaseUtils.getDatabaseName();
    }

    /**
     * Builds tracker wiki markup in a fixed order, using h3. headings, {code} blocks and ----
     * rules. The comment section appears only when the comment is non-blank, and the exception and
     * stack trace sections only when a throwable is set.
     */
    public String getDescription() {
        StringBuffer sbuf = new StringBuffer();

        if(comment != null && comment.trim().length() > 0) {
            sbuf.append("h3. COMMENT:\n\n");
            sbuf.append(comment).append("\n");
            sbuf.append("\n----\n\n\n");
        }

        if(throwable != null) {
            sbuf.append("h3. EXCEPTION:\n\n");
            sbuf.append("{code}\n");
            sbuf.append(ExceptionUtils.getExceptionSummary(throwable, false));
            sbuf.append("{code}\n");
            sbuf.append("\n----\n\n");

            sbuf.append("\nh3. STACKTRACE:\n\n");
            sbuf.append("{code}\n");
            sbuf.append(ExceptionUtils.getStackTraceAsString(throwable));
            sbuf.append("{code}\n");
            sbuf.append("\n----\n\n");
        }

        sbuf.append("h3. RECENT ACTIONS:\n\n");
        sbuf.append(ActionCommandLog.getListAsString());
        sbuf.append("\n----\n\n");

        sbuf.append("h3. SYSTEM INFORMATION:\n\n");
        sbuf.append("*Version*: ").append(getAffectsVersion()).append("\n");
        sbuf.append("*Workstation*: ").append(workstationName).append(" (").append(workstationCode).append(")").append("\n");
        sbuf.append("*IP*: ").append(getLocalIp()).append("\n");
        sbuf.append("*User*: ").append(user).append("\n");
        // The time is taken when the description is built, not when the issue was constructed.
        sbuf.append("*Time*: ").append(DATE_FORMAT.format(new Date())).append("\n");
        sbuf.append("*Memory*: ").append(formatMemoryString()).append("\n");
        sbuf.append("\n----\n\n");

        sbuf.append("h3. CUSTOMER INFORMATION:\n\n");
        sbuf.append("Customer: ").append(defaultPartyName).append("\n");
        sbuf.append("Org. unit: ").append(organizationUnitName).append("\n");
        sbuf.append("\n----\n\n");
        sbuf.append("h3. SIMILAR ISSUES:\n\n");

        try {
            // The escaped summary is wrapped in double quotes for a phrase search and URL-encoded
            // into both search queries; an encoding failure only leaves out these lines.
            String encodedEscapedSearchString = URLEncoder.encode("\""+escapeSearchString(summary)+"\"", "UTF-8");
            sbuf.append("- [Similar issues in Advantik project|http://tracker.vendor.example/secure/IssueNavigator.jspa?pid=10000&refreshFilter=false&reset=update&summary=true&description=true&query="+encodedEscapedSearchString+"]\n");
            sbuf.append("- [Similar issues in Auto-Issue project|http://tracker.vendor.example/secure/IssueNavigator.jspa?pid=10030&refreshFilter=false&reset=update&summary=true&description=true&query="+encodedEscapedSearchString+"]");
        } catch (UnsupportedEncodingException ex) {
            LOG.warn(ex);
        }

        return sbuf.toString();
    }

    /**
     * Puts a backslash before each special character, e.g. "Editor.save():x" becomes
     * "Editor.save\(\)\:x"; dots are left as they are.
     */
    private static String escapeSearchString(String str) {
        String specialChars = "+-&|!(){}[]^\"~*?:\\";
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (specialChars.contains("" + ch)) {
                sbuf.append("\\");
            }
            sbuf.append(ch);
        }
        return sbuf.toString();
    }

    private String formatMemoryString() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        // Used memory is the allocated heap minus its free part, e.g. total 512 MB with 112 MB
        // free gives 400 MB used; the text reads used / total (free free).
        long usedMemory = totalMemory - freeMemory;
        return FileUtils.getHumanReadableFileSize(usedMemory) + " / " + FileUtils.getHumanReadableFileSize(totalMemory)
                + " (" + FileUtils.getHumanReadableFileSize(freeMemory) + " free)";
    }

    /**
     * Returns an empty string instead of failing when the local host cannot be resolved.
     */
    private static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    /**
     * Returns the field itself, so callers see and can change the same list.
     */
    public List<JiraAttachment> getAttachments() {
        return attachments;
    }

    public UserException getVersionNotSupportedException() {
        // The localized message names the running version, with the English text as the default.
        return new UserException(I18n.i18n("ErrorReportSubmitter.VersionNoLongerSupported", "You are using version {0} which is no longer supported. Please upgrade to the newest version.", Application.VERSION));
    }
}
