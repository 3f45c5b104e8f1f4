/*
 * Supplies the fields, attachments and version-rejection exception that ErrorReportSubmitter turns
 * into a multipart report.
 */
package si.quasara.common.jira;

import java.util.List;

import si.quasara.common.UserException;

public interface JiraIssue {

    Integer getIssueTypeId();

    String getReporter();

    String getAffectsVersion();

    UserException getVersionNotSupportedException();

    String getSummary();

    String getEnvironment();

    String getDescription();

    List<JiraAttachment> getAttachments();

}
