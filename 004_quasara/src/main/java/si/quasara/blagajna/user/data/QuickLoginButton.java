/*
 * Persistent quick-login button: a numbered slot that belongs to an organization unit and is
 * optionally assigned a user. Saving runs the base entity save and then, if the broadcasting
 * system has started, sends a QUICK_LOGIN_BUTTONS_UPDATED event so that listeners can react.
 * Deleting always throws, so a button is changed through setUser or setIndex rather than removed.
 */
package si.quasara.blagajna.user.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.Session;
import org.hibernate.annotations.Index;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.party.data.common.Party;

@Entity
public class QuickLoginButton extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Basic
    private int index;

    @ManyToOne
    @Index(name = "quick_login_buttons_user_idx")
    private User user;

    /**
     * Required. The setter rejects null before the mapping rule would.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Party organizationUnit;


    /**
     * No-arg constructor for the persistence provider.
     */
    protected QuickLoginButton() {
    }

    public QuickLoginButton(Party organizationUnit, int index) {
        this(organizationUnit, index, null);
    }

    public QuickLoginButton(Party organizationUnit, int index, User user) {
        // Going through the setter makes the constructors reject a null organization unit too.
        setOrganizationUnit(organizationUnit);
        setIndex(index);
        setUser(user);
    }


    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null)
            throw new NullPointerException("organizationUnit should not be null!");
        this.organizationUnit = organizationUnit;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return getClass() + " (" + getIndex() + " " + getUser() + ")";
    }


    @Override
    public void save(Session session) {
        // The event is sent only after the base save returns. When broadcasting has not started,
        // no event is sent, but the save still takes place.
        super.save(session);
        BroadcastingSystem broadcastingSystem = BroadcastingSystem.getInstance();
        if (broadcastingSystem.isStarted())
            broadcastingSystem.sendEvent(BroadcastEventType.QUICK_LOGIN_BUTTONS_UPDATED, null);
    }

    @Override
    public void delete(Session session) {
        // Always throws, so no button is removed through this entity.
        throw new UnsupportedOperationException("Quick login buttons cannot be deleted!");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
