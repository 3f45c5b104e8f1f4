/*
 * Collects everything for one error report: a summary, a wiki-markup description, environment
 * text, an issue type and file attachments. The constructor does the gathering up front: it
 * derives the summary from the exception when none is given, looks up customer, organization unit,
 * workstation and user, and writes the screenshot, zipped log and system properties to temp files.
 * Most getters only read these fields; getDescription and getEnvironment also read the clock,
 * memory, network and database settings at each call. An attachment that cannot be produced is
 * left out rather than failing the report.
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

    public static final org.apache.log4j.Logger LOG = Logger.getLogger(AdvantikExceptionJiraIssue.class);

    /**
     * Day.month.year with 24-hour time, used for the Time line of the description.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Issue type sent for database connection failures; for other exceptions the type stays null.
     */
    private static final int ISSUE_TYPE_CONNECTION_ERROR = 11;


    /**
     * Customer, workstation and user details captured once at construction; any of them may stay
     * null if its lookup failed.
     */
    private String workstationName;
    private String workstationCode;
    private String organizationUnitName;
    private String defaultPartyName;
    private String user;
    /**
     * Filled only in the constructor; files that could not be created are never added.
     */
    private List<JiraAttachment> attachments = new ArrayList<>();
    private RenderedImage screenshotImage;
    private Throwable throwable;
    private String summary;
    private String comment;
    private Integer issueTypeId;


    /**
     * The throwable may be null for manual reports, but then a summary must be given, since
     * createSummary reads the throwable.
     */
    public AdvantikExceptionJiraIssue(Throwable throwable, String summary, String comment, RenderedImage screenshotImage) {
        this.throwable = throwable;
        this.summary = summary == null ? createSummary(throwable) : summary;
        this.comment = comment;
        this.screenshotImage = screenshotImage;

        if (ExceptionUtils.isDatabaseConnectionException(throwable))
            this.issueTypeId = ISSUE_TYPE_CONNECTION_ERROR;

        // All lookups share one try, so the first one that throws leaves that field and every
        // later one null, and the report is still built.
        try {
            Globals.getInstance();
            this.defaultPartyName = Party.defaultParty().getName();
            this.organizationUnitName = Party.currentOrganizationUnit().getName();
            this.workstationCode = Workstation.currentWorkstation().getCode();
            this.workstationName = Workstation.currentWorkstation().getName();
            User applicationUser = User.currentUser();
            // The user is shown as the party name followed by the username in parentheses.
            this.user = applicationUser == null ? null : applicationUser.getParty().getName() + " (" + applicationUser.getUsername() + ")";
        } catch (Exception ignored) { }


        // Falls back to the configured code when the lookup failed or returned none, so the
        // description still shows a workstation code.
        if (workstationCode == null) {
            this.workstationCode = Configuration.getWorkstationCode();
        }

        if (user == null)
            user = "No user";


        // Each helper returns null on failure or when there is nothing to attach, and
        // addAttachment then skips it, so the report goes out with whatever could be produced.
        addAttachment(createScreenshotFile(), "screenshot.jpg", "image/jpeg");
        addAttachment(createZippedLogFile(), "advantik.log.zip");
        addAttachment(createSystemPropertiesFile(), "systemProperties.txt");
        addAttachment(Configuration.getConfFile());
    }

    /**
     * Null unless the exception was recognized as a database connection failure.
     */
    public Integer getIssueTypeId() {
        return issueTypeId;
    }

    /**
     * The organization unit name serves as the reporter; it is null if its lookup failed.
     */
    public String getReporter() {
        return organizationUnitName;
    }

    private File createSystemPropertiesFile() {
        try {
            // A new temp file is written for each report; try-with-resources closes the writer
            // before the file is returned.
            File systemPropertiesFile = File.createTempFile("systemProperties", ".txt");
            Properties props = System.getProperties();
            try (FileWriter writer = new FileWriter(systemPropertiesFile)) {
                props.store(writer, "System properties");
            }
            return systemPropertiesFile;
        } catch (Throwable t) {
            LOG.warn("Can't create system properties file", t);
            return null;
        }
    }


    private File createZippedLogFile() {
        try {
            File logFile = null;

            Logger rootLogger = Logger.getRootLogger();
            if (rootLogger != null) {
                // Uses the path of the root logger's appender named file when that appender is a
                // FileAppender; a missing appender simply fails the instanceof check.
                Appender appender = rootLogger.getAppender("file");
                if (appender instanceof FileAppender) {
                    FileAppender fileAppender = (FileAppender) appender;
                    logFile = new File(fileAppender.getFile());
                }
            }

            if (logFile == null)
                logFile = new File(System.getProperty("advantik.userdir"), "/logs/advantik.log");

            File zippedLogFile = File.createTempFile("advantik", ".log.zip");
            FileUtils.zip(logFile, zippedLogFile);
            return zippedLogFile;
        } catch (Throwable t) {
            LOG.warn("Can't create zipped log file", t);
            return null;
        }
    }


    private void addAttachment(File file) {
        // Names the attachment after the file itself.
        addAttachment(file, file.getName());
    }

    private void addAttachment(File file, String filename) {
        addAttachment(file, filename, null);
    }

    private void addAttachment(File file, String filename, String contentType) {
        // Null files are skipped here, which is how every failed helper drops out of the report.
        if (file != null)
            this.attachments.add(new JiraAttachment(file, filename, contentType));
    }

    private File createScreenshotFile() {
        // No screenshot was supplied, so there is no attachment.
        if (screenshotImage == null)
            return null;

        try {
            File tempFile = File.createTempFile("screenshot", ".jpg");
            // Encoded as JPEG to match the image/jpeg content type given at the call site.
            ImageIO.write(screenshotImage, "jpg", tempFile);
            return tempFile;
        } catch (Throwable t) {
            LOG.warn("Can't create screenshot file", t);
            return null;
        }
    }


    public String getAffectsVersion() {
        // Version text of the running application, also shown in the description.
        return Application.VERSION.toString();
    }

    public String getSummary() {
        return summary;
    }

    private static String createSummary(Throwable throwable) {
        String exceptionToString = throwable.toString();

        // remove package name
        int colonIndex = exceptionToString.indexOf(':');
        // Dots are searched only before the colon, so dots inside the message do not cut it; with
        // no colon the last dot of the whole text is used.
        int dotIndex = colonIndex == -1 ? exceptionToString.lastIndexOf('.') : exceptionToString.lastIndexOf('.', colonIndex);
        String summary = dotIndex == -1 ? exceptionToString : exceptionToString.substring(dotIndex + 1);

        // For example, "java.lang.IllegalStateException: Order #42 locked by x.Lock@1a2b" becomes
        // "IllegalStateException: Order #42 locked by x.Lock@1a2b" and then
        // "IllegalStateException: Order #id locked by x.Lock@hex".
        summary = removeConcreteIdsAndHexes(summary);

        String mgClassAndMethod = getClassAndMethodOfFirstMgStackTraceElement(throwable);
        // With a matching frame in si.quasara.x.OrderForm.save the result starts with
        // "OrderForm.save():"; without one, the cleaned text stands alone.
        return (mgClassAndMethod == null ? "" : mgClassAndMethod + ":") + summary;
    }

    /**
     * Replacing per-instance numbers gives reports of the same fault one shared summary, which is
     * also the text the similar-issue search links look for.
     */
    private static String removeConcreteIdsAndHexes(String summary) {
        summary = removeEntityId(summary);
        summary = removeEntityProxyHexId(summary);
        summary = removeAtHex(summary);
        return summary;
    }

    private static String removeEntityId(String str) {
        // "#1234" becomes "#id".
        return str.replaceAll("#[0-9]+", "#id");
    }

    private static String removeEntityProxyHexId(String str) {
        // The escaped dollars in the replacement are literal, so the output is CGLIB$$hex rather
        // than a group reference.
        return str.replaceAll("CGLIB\\$\\$[a-f0-9]+", "CGLIB\\$\\$hex");
    }

    private static String removeAtHex(String str) {
        // Only lowercase hex after @ is replaced, so "@7f3a" becomes "@hex".
        return str.replaceAll("@[a-f0-9]+", "@hex");
    }

    private static String getClassAndMethodOfFirstMgStackTraceElement(Throwable throwable) {
        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            // Classes under si.quasara.common are passed over, so the first matching frame is
            // application code. When nothing matches, the result is null and the summary gets no
            // prefix.
            if (stackTraceElement.getClassName().startsWith("si.quasara") && !stackTraceElement.getClassName().startsWith("si.quasara.common")) {
                // Nested classes keep their $ part, since only the last dot splits the name.
                return extractSimpleClassName(stackTraceElement.getClassName()) + "." + stackTraceElement.getMethodName() + "()";
            }
        }

        return null;
    }

    private static String extractSimpleClassName(String fullClassName) {
        // A name without dots is returned whole.
        int lastDotIndex = fullClassName.lastIndexOf('.');
        if (lastDotIndex == -1)
            return fullClassName;

        return fullClassName.substring(lastDotIndex + 1);
    }

    public String getEnvironment() {
        // Java, OS and database location on three lines; the database parts are read anew on each
        // call.
        Properties props = System.getProperties();

        return
                "Java: " + props.get("java.version") + " (vendor: " + props.get("java.vendor") + ")\n" +
                        "OS: " + props.get("os.name") + " (arch: " + props.get("os.arch") + " , version: " + props.get("os.version") + ")\n" +
                        "Database: " + AdvantikDatabaseUtils.getDatabaseHostname() + ":" + AdvantikDatabaseUtils.getDatabasePort() + "/" + AdvantikDatabaseUtils.getDatabaseName();

    }

    public String getDescription() {
        StringBuffer sbuf = new StringBuffer();

        // Null or blank comments are left out entirely.
        if (comment != null && comment.trim().length() > 0) {
            sbuf.append("h3. COMMENT:\n\n");
            sbuf.append(comment).append("\n");
            sbuf.append("\n----\n\n\n");
        }
        // Manual reports have no throwable, so they skip both exception sections.
        if (throwable != null) {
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
        // Name and code both come from the constructor; the name is null when its lookup failed,
        // while the code falls back to configuration.
        sbuf.append("*Workstation*: ").append(workstationName).append(" (").append(workstationCode).append(")").append("\n");
        sbuf.append("*IP*: ").append(getLocalIp()).append("\n");
        sbuf.append("*User*: ").append(user).append("\n");
        // The time is taken when the description is built, not when the issue was created.
        sbuf.append("*Time*: ").append(AdvantikExceptionJiraIssue.DATE_FORMAT.format(new Date())).append("\n");
        sbuf.append("*Memory*: ").append(formatMemoryString()).append("\n");
        sbuf.append("\n----\n\n");

        sbuf.append("h3. CUSTOMER INFORMATION:\n\n");
        sbuf.append("Customer: ").append(defaultPartyName).append("\n");
        sbuf.append("Org. unit: ").append(organizationUnitName).append("\n");
        sbuf.append("\n----\n\n");

        sbuf.append("h3. SIMILAR ISSUES:\n\n");
        String encodedEscapedSearchString;
        try {
            // The summary is escaped, quoted as a phrase and URL-encoded once, then reused in both
            // search links.
            encodedEscapedSearchString = URLEncoder.encode("\"" + escapeSearchString(summary) + "\"", "UTF-8");
            sbuf.append("- [Similar issues in Advantik project|http://jira.vendor.example/secure/IssueNavigator.jspa?pid=10000&refreshFilter=false&reset=update&summary=true&description=true&query=").append(encodedEscapedSearchString).append("]\n");
            sbuf.append("- [Similar issues in Auto-Issue project|http://jira.vendor.example/secure/IssueNavigator.jspa?pid=10030&refreshFilter=false&reset=update&summary=true&description=true&query=").append(encodedEscapedSearchString).append("]");
        } catch (UnsupportedEncodingException ex) {
            // If encoding fails, the heading stays with no links after it.
            LOG.warn(ex);
        }

        return sbuf.toString();
    }

    private static String escapeSearchString(String str) {
        // Characters the search query syntax treats as operators; each gets a backslash, so
        // "a:b(c)" becomes "a\:b\(c\)".
        final String specialChars = "+-&|!(){}[]^\"~*?:\\";
        StringBuilder sbuf = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);

            if (specialChars.contains("" + ch))
                sbuf.append("\\");

            sbuf.append(ch);
        }

        return sbuf.toString();
    }

    private String formatMemoryString() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        // Used memory is the allocated heap minus its free part, so 256 MB total with 56 MB free
        // gives 200 MB used; the exact text comes from getHumanReadableFileSize.
        long usedMemory = (totalMemory - freeMemory);
        return FileUtils.getHumanReadableFileSize(usedMemory) + " / " + FileUtils.getHumanReadableFileSize(totalMemory) + " (" + FileUtils.getHumanReadableFileSize(freeMemory) + " free)";
    }

    private static String getLocalIp() {
        try {
            // Address that the local host name resolves to; a host that cannot be resolved yields
            // an empty string.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    public List<JiraAttachment> getAttachments() {
        // Returns the field itself, so callers see and change the same list.
        return attachments;
    }

    public UserException getVersionNotSupportedException() {
        // The running version fills the {0} placeholder of the message.
        return new UserException(I18n.i18n("ErrorReportSubmitter.VersionNoLongerSupported",
                "You are using version {0} which is no longer supported. Please upgrade to the newest version.",
                new Object[]{Application.VERSION}));
    }

}
