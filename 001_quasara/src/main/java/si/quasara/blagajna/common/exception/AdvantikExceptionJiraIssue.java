/*
 * Builds an error report as a JiraIssue from a throwable or a manual summary. The constructor
 * records the workstation, organization unit, customer and user names, picks the connection-error
 * issue type for database connection failures, and collects attachments: a JPEG screenshot, a
 * zipped tail of the log, a dump of system properties and, outside development mode, the
 * configuration file. When no summary is given, one is derived from the exception text with ids
 * and hex values normalised, prefixed by the first application stack frame. getDescription later
 * assembles wiki-markup text from the comment, exception, recent actions, system data and customer
 * data, plus search links for similar issues.
 */
package si.quasara.blagajna.common.exception;

import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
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

    /**
     * A single shared formatter, used only to stamp the report time in getDescription.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Issue type used for database connection failures; for any other failure issueTypeId stays
     * null.
     */
    private static final int ISSUE_TYPE_CONNECTION_ERROR = 11;
    /**
     * Log files of two of these (2 MiB) or more are cut down to their last 2 MiB before zipping.
     */
    private static final int MEGABYTE = 1024 * 1024;

    private String workstationName;
    private String workstationCode;
    private String organizationUnitName;

    private String defaultPartyName;
    private String user;
    /**
     * Filled only by the constructor, with one entry for each attachment file that was actually
     * created.
     */
    private List<JiraAttachment> attachments = new ArrayList<JiraAttachment>();
    private RenderedImage screenshotImage;

    private Throwable throwable;
    private String summary;
    private String comment;
    private Integer issueTypeId;

    /**
     * A null summary is built from the throwable, so at least one of summary and throwable must be
     * non-null.
     */
    public AdvantikExceptionJiraIssue(Throwable throwable, String summary, String comment, RenderedImage screenshotImage) {

        this.throwable = throwable;
        this.summary = summary == null ? createSummary(throwable) : summary;
        this.comment = comment;
        this.screenshotImage = screenshotImage;

        if (ExceptionUtils.isDatabaseConnectionException(throwable)) {
            issueTypeId = ISSUE_TYPE_CONNECTION_ERROR;
        }

        // The lookups are wrapped so that a report can still be built without application context;
        // fields set before a failure keep their values and the rest stay null.
        try {
            // The return value is unused; if this call throws, every lookup below is skipped.
            Globals.getInstance();
            defaultPartyName = Party.defaultParty().getName();
            organizationUnitName = Party.currentOrganizationUnit().getName();
            workstationCode = Workstation.currentWorkstation().getCode();
            workstationName = Workstation.currentWorkstation().getName();

            User applicationUser = User.currentUser();
            // For example, party "Shop" with username "clerk" gives "Shop (clerk)".
            user = applicationUser == null ? null : applicationUser.getParty().getName()
                    + " (" + applicationUser.getUsername() + ")";
        } catch (Exception e) {
        }

        // Falls back to the configured code when the lookup failed at or before the workstation
        // step.
        if (workstationCode == null) {
            workstationCode = Configuration.getWorkstationCode();
        }

        if (user == null) {
            user = "No user";
        }

        // Each create method returns null on failure, and addAttachment then drops it, so a
        // missing screenshot or log does not stop the report.
        addAttachment(createScreenshotFile(), "screenshot.jpg", "image/jpeg");
        addAttachment(createZippedLogFile(), "advantik.log.zip");
        addAttachment(createSystemPropertiesFile(), "systemProperties.txt");
        if (!Application.isDevelopmentMode()) {
            addAttachment(Configuration.getConfFile());
        }
    }

    @Override
    public Integer getIssueTypeId() {
        return issueTypeId;
    }

    @Override
    public String getReporter() {
        return organizationUnitName;
    }

    /**
     * Writes all JVM system properties in Properties text format to a temp file. Any failure is
     * logged and returns null, so no attachment is added.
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
     * Looks up the log file through the root logger's appender named "file", otherwise uses
     * logs/advantik.log under the advantik.userdir property. The content, trimmed if large, is
     * then zipped into a temp file. Returns null on any failure.
     */
    private File createZippedLogFile() {

        try {

            File logFile = null;

            Logger rootLogger = Logger.getRootLogger();

            if (rootLogger != null) {

                Appender appender = rootLogger.getAppender("file");

                // instanceof is false for a null appender, so a missing "file" appender also leads
                // to the fallback path.
                if (appender instanceof FileAppender) {
                    FileAppender fileAppender = (FileAppender) appender;
                    logFile = new File(fileAppender.getFile());
                }
            }

            if (logFile == null) {
                //not found
                logFile = new File(System.getProperty("advantik.userdir"), "/logs/advantik.log");
            }

            File zippedLogFile = File.createTempFile("advantik", ".log.zip");

            //LOG to zip
            FileUtils.zip(trimToMaxSize(logFile), zippedLogFile);
            return zippedLogFile;

        } catch (Throwable th) {
            LOG.warn("Can't create zipped log file", th);
            return null;
        }
    }

    /**
     * Returns the file unchanged when it does not exist or is under 2 MiB. Otherwise it copies the
     * last 2 MiB into a new temp file and returns that file. For example, a 5 MiB log is read from
     * offset 3 MiB to the end.
     */
    private File trimToMaxSize(File logFile) throws IOException {

        if (logFile.exists() && logFile.length() >= 2 * MEGABYTE) {

            int bytesToCopy = 2 * MEGABYTE;
            int bufferSize = bytesToCopy;
            File trimmedFile = File.createTempFile("advantik2trimmed", ".log");

            try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
                try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(trimmedFile.toPath()))) {
                    long fileLength = raf.length();
                    // The size check above makes this non-negative unless the file shrank in the
                    // meantime, which the branch below handles.
                    long position = fileLength - bytesToCopy;

                    if (position < 0) {
                        position = 0;
                        bytesToCopy = (int) fileLength; //just in case
                    }

                    raf.seek(position);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead;
                    // The buffer is as large as the byte count, so one read usually copies
                    // everything. The loop stops at end of file or once the count reaches zero.
                    while ((bytesRead = raf.read(buffer)) != -1 && bytesToCopy > 0) {
                        bos.write(buffer, 0, bytesRead);
                        bytesToCopy -= bytesRead;
                    }
                }
            }

            return trimmedFile;

        } else {
            return logFile;
        }
    }

    private void addAttachment(File file) {
        // Uses the file's own name as the attachment name.
        addAttachment(file, file.getName());
    }

    private void addAttachment(File file, String filename) {
        addAttachment(file, filename, null);
    }

    /**
     * A null file is dropped here, which is how a failed create step ends up with no attachment.
     */
    private void addAttachment(File file, String filename, String contentType) {
        if (file != null) {
            attachments.add(new JiraAttachment(file, filename, contentType));
        }
    }

    /**
     * Encodes the screenshot as JPEG into a temp file. Returns null when there is no image or when
     * writing fails.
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

    @Override
    public String getAffectsVersion() {
        return Application.VERSION.toString();
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Example: "java.lang.IllegalStateException: Entity #42 missing" is cut after the last dot
     * before the colon, giving "IllegalStateException: Entity #id missing". If the first matching
     * frame is si.quasara.blagajna.sale.SaleForm.save, the result is
     * "SaleForm.save():IllegalStateException: Entity #id missing".
     */
    private static String createSummary(Throwable throwable) {

        String exceptionToString = throwable.toString();

        int colonIndex = exceptionToString.indexOf(':');

        // Looking for the dot only before the colon keeps any dots inside the message text intact.
        int dotIndex = colonIndex == -1
                ? exceptionToString.lastIndexOf('.')
                : exceptionToString.lastIndexOf('.', colonIndex);

        String summary = dotIndex == -1
                ? exceptionToString
                : exceptionToString.substring(dotIndex + 1);

        summary = removeConcreteIdsAndHexes(summary);

        String mgClassAndMethod = getClassAndMethodOfFirstMgStackTraceElement(throwable);

        return (mgClassAndMethod == null ? "" : mgClassAndMethod + ":") + summary;
    }

    //removes summary problems, where e.g. one issue has different entity id than other issue
    private static String removeConcreteIdsAndHexes(String summary) {
        summary = removeEntityId(summary);
        summary = removeEntityProxyHexId(summary);
        summary = removeAtHex(summary);
        return summary;
    }

    private static String removeEntityId(String str) {
        // Example: "Order#123" becomes "Order#id".
        return str.replaceAll("#[0-9]+", "#id");
    }

    private static String removeEntityProxyHexId(String str) {
        // Example: "Item$$EnhancerByCGLIB$$1a2b" becomes "Item$$EnhancerByCGLIB$$hex"; in the
        // replacement, \$ stands for a literal dollar sign.
        return str.replaceAll("CGLIB\\$\\$[a-f0-9]+", "CGLIB\\$\\$hex");
    }

    private static String removeAtHex(String str) {
        // Example: "Foo@1f2e3d" becomes "Foo@hex"; only lowercase hex digits match.
        return str.replaceAll("@[a-f0-9]+", "@hex");
    }

    /**
     * Returns the first frame in si.quasara that is outside si.quasara.common, or null if
     * there is none, in which case the summary has no prefix.
     */
    private static String getClassAndMethodOfFirstMgStackTraceElement(Throwable th) {

        // Frames are checked from the top of the stack, so the result is the innermost matching
        // frame.
        for (StackTraceElement stackTraceElement : th.getStackTrace()) {
            if (stackTraceElement.getClassName().startsWith("si.quasara")
                    && !stackTraceElement.getClassName().startsWith("si.quasara.common")) {
                return extractSimpleClassName(stackTraceElement.getClassName()) + "."
                        + stackTraceElement.getMethodName() + "()";
            }
        }

        return null;
    }

    /**
     * Example: "si.quasara.blagajna.Foo" gives "Foo"; a name without dots is returned as it is.
     */
    private static String extractSimpleClassName(String fullClassName) {
        int lastDotIndex = fullClassName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return fullClassName;
        }
        return fullClassName.substring(lastDotIndex + 1);
    }

    @Override
    public String getEnvironment() {
        // Produces three lines: the Java version and vendor, then the OS name, architecture and
        // version, then the database host, port and name.
        Properties props = System.getProperties();
        return "Java: " + props.get("java.version") + " (vendor: " + props.get("java.vendor") + ")\n"
                + "OS: " + props.get("os.name") + " (arch: " + props.get("os.arch")
                + " , version: " + props.get("os.version") + ")\n"
                + "Database: " + AdvantikDatabaseUtils.getDatabaseHostname() + ":" + AdvantikDatabaseUtils.getDatabasePort()
                + "/" + AdvantikDatabaseUtils.getDatabaseName();
    }

    @Override
    public String getDescription() {

        // Sections use wiki markup: h3. headings, {code} blocks and ---- rules. The comment
        // section appears only for non-blank text and the exception sections only when there is a
        // throwable; every other section always appears.
        StringBuffer sbuf = new StringBuffer();

        //COMMENT
        if (comment != null && comment.trim().length() > 0) {
            sbuf.append("h3. COMMENT:\n\n");
            sbuf.append(comment).append("\n");
            sbuf.append("\n----\n\n\n");
        }

        //EXCEPTION AND STACK TRACE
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

        //RECENT ACTIONS
        sbuf.append("h3. RECENT ACTIONS:\n\n");
        sbuf.append(ActionCommandLog.getListAsString());
        sbuf.append("\n----\n\n");

        //SYSTEM INFORMATION
        sbuf.append("h3. SYSTEM INFORMATION:\n\n");

        sbuf.append("*Version*: ").append(getAffectsVersion()).append("\n");
        sbuf.append("*Workstation*: ").append(workstationName).append(" (").append(workstationCode).append(")").append("\n");
        sbuf.append("*IP*: ").append(getLocalIp()).append("\n");
        sbuf.append("*User*: ").append(user).append("\n");
        sbuf.append("*Time*: ").append(DATE_FORMAT.format(new Date())).append("\n");
        sbuf.append("*Memory*: ").append(formatMemoryString()).append("\n");
        sbuf.append("\n----\n\n");

        //CUSTOMER INFO
        sbuf.append("h3. CUSTOMER INFORMATION:\n\n");
        sbuf.append("Customer: ").append(defaultPartyName).append("\n");
        sbuf.append("Org. unit: ").append(organizationUnitName).append("\n");

        sbuf.append("\n----\n\n");

        sbuf.append("h3. SIMILAR ISSUES:\n\n");
        try {
            // Search-syntax characters in the summary are escaped with backslashes, the result is
            // quoted for a phrase search, and the whole is then URL-encoded as the query value.
            String encodedEscapedSearchString = URLEncoder.encode("\"" + escapeSearchString(summary) + "\"", "UTF-8");

            sbuf.append("- [Similar issues in Advantik project|http://tracker.example/secure/IssueNavigator.jspa?pid=10000&refreshFilter=false&reset=update&summary=true&description=true&query="
                    + encodedEscapedSearchString + "]\n");
            sbuf.append("- [Similar issues in Auto-Issue project|http://tracker.example/secure/IssueNavigator.jspa?pid=10030&refreshFilter=false&reset=update&summary=true&description=true&query="
                    + encodedEscapedSearchString + "]");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every JVM must support, so this branch should not run; if it
            // does, the similar-issue links are left out.
            LOG.warn(ex);
        }

        return sbuf.toString();
    }

    /**
     * Puts a backslash before each character that appears in specialChars; for example, a:b
     * becomes a\:b.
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
        // Used memory is the allocated heap minus its free part, so the string reads as used /
        // total followed by the free amount.
        long usedMemory = totalMemory - freeMemory;

        return FileUtils.getHumanReadableFileSize(usedMemory) + " / " + FileUtils.getHumanReadableFileSize(totalMemory)
                + " (" + FileUtils.getHumanReadableFileSize(freeMemory) + " free)";
    }

    /**
     * Returns an empty string when the local host cannot be resolved.
     */
    private static String getLocalIp() {

        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            //intentially ignored
        }

        return "";
    }

    @Override
    public List<JiraAttachment> getAttachments() {
        // Returns the field's own list, so changes made by a caller show up in this issue.
        return attachments;
    }

    @Override
    public UserException getVersionNotSupportedException() {
        // The default text puts Application.VERSION in place of {0}.
        return new UserException(I18n.i18n("ErrorReportSubmitter.VersionNoLongerSupported",
                "You are using version {0} which is no longer supported. "
                + "Please upgrade to the newest version.", Application.VERSION));
    }
}
