/*
 * Persistent text comment of a given CommentType, with an active flag and a set of organization
 * units linked through the comment_organization_units join table. Every save and every delete
 * broadcasts COMMENT_UPDATED with the comment id through the entity's session.
 */
package si.quasara.blagajna.common.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.ValidationUtils;

@Entity
public class Comment extends si.quasara.common.data.Entity {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Basic(optional = false)
    private String commentText = "";
    @Enumerated(EnumType.STRING)
    private CommentType commentType = CommentType.ORDER_COMMENT;
    @Basic
    private boolean active;

    @ManyToMany
    @JoinTable(
            name = "comment_organization_units",
            joinColumns = {@JoinColumn(name = "comment_id")},
            inverseJoinColumns = {@JoinColumn(name = "organization_unit_id")}
    )
    private Set<Party> organizationUnits = new HashSet<Party>();

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String text) {
        // The length check against the commentText field runs before the assignment, with a
        // localized message for overlong text.
        ValidationUtils.checkFieldLength(this, "commentText", text,
                I18n.i18n("Comment.CommentTooLong", "Comment should be shorter than {0} characters."));
        commentText = text;
    }

    public CommentType getCommentType() {
        return commentType;
    }

    public void setCommentType(CommentType commentType) {
        this.commentType = commentType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Set<Party> getOrganizationUnits() {
        // The live set is returned, so callers add and remove units on it directly.
        return organizationUnits;
    }

    @Override
    public void onPreSave() {
        super.onPreSave();
        // The event is sent within this entity's session and carries the id.
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.COMMENT_UPDATED, getId());
    }

    @Override
    public void onPreDelete() {
        super.onPreDelete();
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.COMMENT_UPDATED, getId());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
