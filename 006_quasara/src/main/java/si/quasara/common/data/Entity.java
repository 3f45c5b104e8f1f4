package si.quasara.common.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.Session;
import org.hibernate.annotations.AccessType;

import si.quasara.common.hibernate.HibernateProxyHelper;
import si.quasara.common.hibernate.HibernateSessionManager;

/**
 * Base class for Hibernate persisted entities.
 *
 */
@MappedSuperclass
public abstract class Entity extends Data implements SavableAndUpdatable, Deletable, EntityLifecycleEventListener {
    /**
     * The step of an auto increment for an id generator
     */
	public static final int ID_SEQUENCE_STEP = 10;
	/**
	 * Optimistic lock counter, managed by Hibernate on each update; there is no setter, so code
	 * only reads it.
	 */
	@Version
    private int version;

    /**
     * Property access makes Hibernate read the guid through getGuid, so a new entity gets one
     * generated before it is written to this non-null, unique column.
     */
    @Basic
    @AccessType("property")
    @Column(nullable = false, unique = true)
    private Long guid;

    // These are meant to be used by subclasses as places to store whatever they want
    @Basic protected String zzString1;
    @Basic protected String zzString2;
    @Basic protected Long zzLong1;
    @Basic protected Long zzLong2;
    @Basic protected Boolean zzBool1;
    @Basic protected Boolean zzBool2;

    /**
     * Who made the last change to this entity.
     */
    @Basic
    protected String lastModifiedBy;
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    /**
     * Time when this entity was last changed. See lastModifiedBy doc.
     */
    @Temporal(TemporalType.TIMESTAMP)
    protected Date lastModifiedTimestamp;
    public static final String LAST_MODIFIED_TIMESTAMP = "lastModifiedTimestamp";



    /**
     * Transient and created on the first put; never persisted, and getClientProperty returns null
     * until something is stored.
     */
    private transient Map<Object, Object> clientProperties;

    private transient boolean lastModifiedSet;

	public abstract Long getId();
	public abstract void setId(Long id);

	@SuppressWarnings({"UnusedDeclaration"})
    private void setGuid(Long guid) {
		this.guid = guid;
	}

    /** Guid is generated lazily on first access. */
	public Long getGuid() {
		// Generated once on first read and kept afterwards. This is not synchronized, so two
		// threads racing on a new entity could each generate a value.
		if (guid == null)
			guid = GuidGeneratorFactory.getGuidGenerator().generateNewGuid();
		return guid;
	}

	protected Entity() {
	}

	// allows creating an entity with an explicitly given id
	protected Entity(long id) {
	    // This runs before subclass field initializers, so a subclass setId must not rely on its
	    // own initialized fields.
	    setId(id);
	}

	public int getVersion() {
		return version;
	}

	public String toString() {
		// Reads the guid field directly, so printing a new entity never triggers guid generation.
		return getClass().getSimpleName() + " (id=" + (getId() == null ? "" : getId()) + ", guid=" + (guid == null ? "" : guid) + ", ver=" + String.valueOf(getVersion()) + ")";
	}
	@Override
    public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (!(o instanceof Entity)) return false;

		Entity entity = (Entity) o;

		// Ids are compared only for the same class, because entities of different classes can
		// share an id; differing ids rule out equality. The ids are read without initializing a proxy.
		if (classEquals(o)) {
		    Long myId = HibernateProxyHelper.getIdWithoutInitializingProxy(this);
		    Long theirId = HibernateProxyHelper.getIdWithoutInitializingProxy(entity);
		    if (myId != null && theirId != null && !myId.equals(theirId)) return false;
		}
		// getGuid generates a guid if it is missing, so this fallback can assign guids to both
		// objects.
		Long guid = getGuid();
		return guid != null && guid.equals(entity.getGuid());
	}

    /**
     * Used in equals(). Override in subclass if you want to permit stronger or weaker check of class equality.
     */
    protected boolean classEquals(Object o) {
        Class myClass = HibernateProxyHelper.getClassWithoutInitializingProxy(this);
        Class otherClass = HibernateProxyHelper.getClassWithoutInitializingProxy(o);

        return myClass.equals(otherClass);
    }
    @Override
    public final int hashCode() {
		// Hash depends only on the guid. It is fixed from the first call, because getGuid
		// generates it then.
		Long guid = getGuid();
		return guid == null ? 0 : guid.hashCode();
	}

	/**
	 * Save this entity using the current session provided by {@link si.quasara.common.hibernate.HibernateSessionManager}.
	 * This also sets the {@link #lastModifiedBy} and {@link #lastModifiedTimestamp}
	 * 
	 * @throws AssertionError if current session is null
	 */
	public void save() {
		Session session = getSession();
		// Checked only when assertions are enabled; otherwise a null session fails inside
		// save(Session).
		assert session != null : "this entity doesn't have a session, so you can't save " +
				"it by calling save() without a session";
		save(session);
	}

	public void save(Session session) {
	    // Audit fields are filled before saveOrUpdate so they are part of the same write.
	    updateLastModifiedFields();
	    session.saveOrUpdate(this);
	}

    /**
     * Mark the last modified fields in this entity as changed.
     */
    protected void updateLastModifiedFields() {
        lastModifiedTimestamp = new Date();
        lastModifiedBy = UserProvider.getInstance().getUsername();
        // Stays true until clearLastModifiedSetFlag is called.
        lastModifiedSet = true;
    }

    public boolean isLastModifiedSet() {
        return lastModifiedSet;
    }
    public void clearLastModifiedSetFlag() {
        lastModifiedSet = false;
    }

    public void delete(Session session) {
        session.delete(this);
    }

    public void onPreDelete() { }
	/**
	 * Override and call super.onPreSave to implement your callback to be called before a save.
	 */
	public void onPreSave() { }
    public void onPostCommit() { }
    public void onPostDelete() { }

	public Session getSession() {
		return HibernateSessionManager.getSession(this);
	}

    public Object getClientProperty(Object key) {
        return clientProperties == null ? null : clientProperties.get(key);
    }

    public void putClientProperty(Object key, Object value) {
        if (clientProperties == null) clientProperties = new HashMap<Object, Object>();
        clientProperties.put(key, value);
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public Date getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /**
     * Whether the last modified fields should be set by a lifecycle event listener when this entity is saved.
     */
    public boolean shouldSetLastModifiedInLifecycleEventListener() {
        // Default is false; subclasses override it to return true.
        return false;
    }
}
