/*
 * Persistent record of one authorization: the privilege involved, the user, the authorizing user,
 * the authentication method used, the workstation and a timestamp. The public constructor sets
 * every required association, the timestamp defaults to the moment the object is built, and the id
 * is filled by the "mggenerator" generator when the entity is persisted. Apart from the id, fields
 * have getters only, so an event is not changed after construction.
 */
package si.quasara.blagajna.user.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.workstation.data.Workstation;

@Entity
public class AuthorizationEvent extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date timestamp = new Date();

    /**
     * Stored as a single privilege_id column through a custom Hibernate user type, not as an
     * entity association.
     */
    @Type(type = "si.quasara.blagajna.user.data.PrivilegeUserType")
    @Column(name = "privilege_id", nullable = false)
    private Privilege privilege;

    @ManyToOne(optional = false)
    private User user;

    @ManyToOne(optional = false)
    private User authorizer;

    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private AuthenticationMethod authenticationMethod;

    @ManyToOne(optional = false)
    private Workstation workstation;


    /**
     * No-arg constructor that the persistence provider uses when it instantiates loaded rows.
     */
    protected AuthorizationEvent() {
    }

    public AuthorizationEvent(Privilege privilege, User user, User authorizer,
                              AuthenticationMethod authenticationMethod, Workstation workstation) {
        this.privilege = privilege;
        this.user = user;
        this.authorizer = authorizer;
        this.authenticationMethod = authenticationMethod;
        this.workstation = workstation;
    }


    public Date getTimestamp() {
        return timestamp;
    }

    public Privilege getPrivilege() {
        return privilege;
    }

    public User getUser() {
        return user;
    }

    public User getAuthorizer() {
        return authorizer;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
