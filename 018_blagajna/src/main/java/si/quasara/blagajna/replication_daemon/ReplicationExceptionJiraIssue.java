/*
 * Wraps a ReplicationException and the DSN it came from as a JiraIssue. The DSN serves as both
 * reporter and environment, the summary joins the DSN with the exception's toString, and the
 * description is the full stack trace. Issue type, affected version and the version-not-supported
 * exception are null.
 */
package si.quasara.blagajna.replication_daemon;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.common.UserException;
import si.quasara.common.jira.JiraAttachment;
import si.quasara.common.jira.JiraIssue;
import si.quasara.common.util.ExceptionUtils;

public class ReplicationExceptionJiraIssue implements JiraIssue {

    public static final Logger LOG = Logger.getLogger(ReplicationExceptionJiraIssue.class);
    private String dsn;
    private ReplicationException e;

    public ReplicationExceptionJiraIssue(String dsn, ReplicationException e) {
        this.dsn = dsn;
        this.e = e;
    }

    @Override
    public Integer getIssueTypeId() {
        return null;
    }

    @Override
    public String getReporter() {
        return dsn;
    }

    @Override
    public String getAffectsVersion() {
        return null;
    }

    @Override
    public UserException getVersionNotSupportedException() {
        return null;
    }

    @Override
    public String getSummary() {
        return "Replication error: " + dsn + " - " + e.toString();
    }

    @Override
    public String getEnvironment() {
        return dsn;
    }

    @Override
    public String getDescription() {
        return ExceptionUtils.getStackTraceAsString(e);
    }

    @Override
    public List<JiraAttachment> getAttachments() {
        // Collections.emptyList is immutable, so callers cannot add attachments to this list.
        return Collections.emptyList();
    }
}
