/*
 * Hooks into Hibernate's insert, update and delete events to stamp audit fields and to forward
 * each event to entities that implement EntityLifecycleEventListener. Each pre-event first runs
 * updateLastModifiedBy, which writes the current username and time into the state array Hibernate
 * is about to persist. The enabled flag then gates the entity callbacks and the NotDeletable
 * check, but not that stamping. Stamping needs UserProvider.setInstance to have been called
 * beforehand.
 */
package si.quasara.common.data.hibernate;

import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreDeleteEvent;
import org.hibernate.event.PreDeleteEventListener;
import org.hibernate.event.PreInsertEvent;
import org.hibernate.event.PreInsertEventListener;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

import si.quasara.common.BusinessException;
import si.quasara.common.data.Entity;
import si.quasara.common.data.EntityLifecycleEventListener;
import si.quasara.common.data.NotDeletable;
import si.quasara.common.data.UserProvider;
import si.quasara.common.i18n.I18n;

public class MgLifecycleEventListener implements PreDeleteEventListener, PreInsertEventListener, PreUpdateEventListener,
        PostDeleteEventListener, PostInsertEventListener, PostUpdateEventListener {

  private static final Logger LOG = Logger.getLogger(MgLifecycleEventListener.class);

  /**
   * It is shared by every event this listener receives; when false, entity callbacks and the
   * NotDeletable veto are skipped.
   */
  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean onPreDelete(PreDeleteEvent event) {
    // Stamping runs even when the listener is disabled, and before the NotDeletable check.
    updateLastModifiedBy(event.getPersister(), event.getDeletedState(), event.getEntity());
    if (enabled) {
      if (event.getEntity() instanceof NotDeletable) {
        // Throwing aborts the delete for any entity marked NotDeletable.
        throw new BusinessException(I18n.i18n("NotDeletable.ObjectCantBeDeleted", "Entity {0} can't be deleted!", event.getEntity()));
      } else if (event.getEntity() instanceof EntityLifecycleEventListener) {
        EntityLifecycleEventListener entityLifecycleEventListener = (EntityLifecycleEventListener) event.getEntity();
        entityLifecycleEventListener.onPreDelete();
      }
    }
    // Returning false lets Hibernate go ahead, while true would veto the operation; every
    // pre-event here returns false.
    return false;
  }

  private void updateLastModifiedBy(EntityPersister persister, Object[] state, Object entityObject) {
    if (entityObject instanceof Entity) {
      Entity entity = (Entity) entityObject;
      // Entities can opt out of stamping entirely.
      if (!entity.shouldSetLastModifiedInLifecycleEventListener()) {
        return;
      }

      // A set flag means the values were filled in by hand; clearing it keeps them for this one
      // flush and restores automatic stamping for the next.
      if (entity.isLastModifiedSet()) {
        entity.clearLastModifiedSetFlag();
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Setting lastModified info on " + entityObject);
        }
        // index tracks the position in getPropertyNames, which lines up with the state array, and
        // writing into state is what makes Hibernate persist the new values. Example: names [name,
        // lastModifiedBy, lastModifiedTimestamp] give state[1] = username and state[2] = now.
        int index = 0;
        boolean lastModifiedBySet = false;
        boolean lastModifiedTimestampSet = false;
        for (String propertyName : persister.getPropertyNames()) {
          if ("lastModifiedBy".equals(propertyName)) {
            state[index] = UserProvider.getInstance().getUsername();
            lastModifiedBySet = true;
          } else if ("lastModifiedTimestamp".equals(propertyName)) {
            state[index] = new Date();
            lastModifiedTimestampSet = true;
          }
          // The loop stops once both properties are found; if an entity has only one of them, it
          // walks every property and stamps just that one.
          if (lastModifiedBySet && lastModifiedTimestampSet) {
            break;
          }
          index++;
        }
      }
    }
  }

  @Override
  public boolean onPreInsert(PreInsertEvent event) {
    updateLastModifiedBy(event.getPersister(), event.getState(), event.getEntity());

    if (enabled && event.getEntity() instanceof EntityLifecycleEventListener) {
      EntityLifecycleEventListener entityLifecycleEventListener = (EntityLifecycleEventListener) event.getEntity();
      entityLifecycleEventListener.onPreSave();
    }
    return false;
  }

  @Override
  public boolean onPreUpdate(PreUpdateEvent event) {
    updateLastModifiedBy(event.getPersister(), event.getState(), event.getEntity());

    if (enabled && event.getEntity() instanceof EntityLifecycleEventListener) {
      EntityLifecycleEventListener entityLifecycleEventListener = (EntityLifecycleEventListener) event.getEntity();
      entityLifecycleEventListener.onPreSave();
    }
    return false;
  }

  /**
   * Post events only forward to the entity; nothing is stamped here.
   */
  @Override
  public void onPostInsert(PostInsertEvent event) {
    if (enabled && event.getEntity() instanceof EntityLifecycleEventListener) {
      EntityLifecycleEventListener entityLifecycleEventListener = (EntityLifecycleEventListener) event.getEntity();
      entityLifecycleEventListener.onPostCommit();
    }
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    if (enabled && event.getEntity() instanceof EntityLifecycleEventListener) {
      EntityLifecycleEventListener entityLifecycleEventListener = (EntityLifecycleEventListener) event.getEntity();
      entityLifecycleEventListener.onPostCommit();
    }
  }

  @Override
  public void onPostDelete(PostDeleteEvent event) {
    if (enabled && event.getEntity() instanceof EntityLifecycleEventListener) {
      EntityLifecycleEventListener entityLifecycleEventListener = (EntityLifecycleEventListener) event.getEntity();
      entityLifecycleEventListener.onPostDelete();
    }
  }

}
