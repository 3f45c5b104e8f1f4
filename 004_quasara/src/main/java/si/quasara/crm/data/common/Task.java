/*
 * A task attached to a case, with a type, assignee, reporter, due date, status and an external
 * issue key. As a case entry it reports its creation time, the parties of its reporter and
 * assignee, and its name. The creation time is stamped when the object is built, and the static
 * finder loads every task in a short-lived session.
 */
package si.quasara.crm.data.common;

import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.DateUtils;

@Entity
public class Task extends NamedAndDescribedEntity implements CaseEntry {
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    /**
     * Maps the same case_id column that Case uses for its tasks set.
     */
    @ManyToOne
    @JoinColumn(name = "case_id")
    private Case caze;
    @ManyToOne
    private TaskType type;
    @ManyToOne
    private User assignee;
    @ManyToOne
    private User reporter;
    @Basic
    @I18nName("Jira task")
    private String jiraIssueKey;
    @Temporal(TemporalType.TIMESTAMP)
    private Date dueDate;
    /**
     * Set when the object is built to the current time passed through DateUtils.truncToMinute; for
     * loaded rows, the stored value replaces it.
     */
    @Basic(optional = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTimestamp = DateUtils.truncToMinute(new Date());
    /**
     * Stored as the constant's name; a null status makes isClosed return false.
     */
    @Enumerated(EnumType.STRING)
    private TaskStatus status;

    public Task() {
    }

    public Task(String name, String description) {
        super(name, description);
    }

    public Case getCaze() {
        return caze;
    }

    public void setCaze(Case caze) {
        this.caze = caze;
    }

    public TaskType getType() {
        return type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    public User getAssignee() {
        return assignee;
    }

    public void setAssignee(User assignee) {
        this.assignee = assignee;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public User getReporter() {
        return reporter;
    }

    public void setReporter(User reporter) {
        this.reporter = reporter;
    }


    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    /**
     * Fetches all tasks in a fresh session closed in finally, so the returned tasks are detached.
     */
    public static List<Task> getAllTasks() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT t FROM Task t").list();
        } finally {
            session.close();
        }
    }

    @Override
    public String getEntryType() {
        return I18n.i18n(Task.class);
    }

    @Override
    public Date getEntryTimestamp() {
        return getCreatedTimestamp();
    }

    /**
     * Returns null when there is no reporter instead of failing, so callers must handle a missing
     * author.
     */
    @Override
    public Party getEntryUserParty() {
        return getReporter() == null ? null : getReporter().getParty();
    }

    /**
     * Applies the same null rule as getEntryUserParty, here to the assignee.
     */
    @Override
    public Party getAssigneeParty() {
        return getAssignee() == null ? null : getAssignee().getParty();
    }

    /**
     * A task's entry text is its name, not its description.
     */
    @Override
    public String getEntryDescription() {
        return getName();
    }

    @Override
    public Class getDataClass() {
        return Task.class;
    }

    /**
     * Only the CLOSED status counts; any other status, or null, is treated as open.
     */
    public boolean isClosed() {
        return getStatus() == TaskStatus.CLOSED;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
