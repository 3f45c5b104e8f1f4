/*
 * Holds one comment on a case: its author, creation time and text. Through the CaseEntry methods
 * it shows up among a case's entries. The entry type comes from I18n, the timestamp from creation
 * time, the user from the author's party and the description from the text. A comment has no
 * assignee.
 */
package si.quasara.crm.data.common;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

/**
 * A comment written on a case by a user.
 */
@Entity
@I18nName("Comment")
@I18nNamePlural("Comments")
public class CaseComment extends si.quasara.common.data.Entity implements CaseEntry {

	@Id @GeneratedValue(generator = "mggenerator")
	private Long id;

	@ManyToOne
	@I18nName("Author")
	private User author;

	/**
	 * Set at construction, so a new comment carries the moment it was created; the mapping does
	 * not allow it to be null.
	 */
	@Basic(optional = false) @Temporal(TemporalType.TIMESTAMP)
	private Date createdTimestamp = new Date();

	/**
	 * The column holds up to 10000 characters of comment text.
	 */
	@Column(length = 10000)
	private String text;

	/**
	 * No-argument constructor for the persistence provider; application code passes an author
	 * instead.
	 */
	protected CaseComment() {
	}

	public CaseComment(User author) {
		this.author = author;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getEntryType() {
		return I18n.i18n(CaseComment.class);
	}

	public Date getEntryTimestamp() {
		return getCreatedTimestamp();
	}

	/**
	 * A comment with no author yields a null party instead of throwing.
	 */
	public Party getEntryUserParty() {
		return author == null ? null : author.getParty();
	}

	/**
	 * Comments are never assigned to anyone, so this is always null.
	 */
	public Party getAssigneeParty() {
		return null;
	}

	public String getEntryDescription() {
		return getText();
	}

	public Class getDataClass() {
		return CaseComment.class;
	}
}
