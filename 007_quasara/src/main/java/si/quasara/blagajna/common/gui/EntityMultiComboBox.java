/*
 * A Swing multi-select combo box whose options are id/name summaries of one entity type, loaded
 * from the database through a Hibernate criteria query. Setting the entity class triggers the load
 * through getOptions, and setOptions stores the results both in the combo model and in an
 * id-to-summary map. The selection setters use that map to turn ids and entities into model items,
 * and the getters read the selection back as summaries, ids, or entities loaded in a
 * caller-supplied session. Outside a running application, four placeholder items are shown instead
 * of querying.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

import si.quasara.blagajna.common.Application;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Entity;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class EntityMultiComboBox<ENTITY extends Entity> extends MultiComboBox {
  /**
   * Rebuilt by every setOptions call and read by setSelectedIds and setIdSelected to turn ids into
   * the item objects held by the model; an id absent from the current options yields null.
   */
  private Map<Long, IdNameSummary> idToSummaryMap = new HashMap<>();
  protected Class<ENTITY> entityClass;
  private String nameProperty;
  private boolean nullOptionVisible;

  /**
   * Leaves entityClass unset, so no options exist until setEntityClass is called.
   */
  public EntityMultiComboBox() {
    setTextRenderer(new MyTextRenderer());
  }

  public EntityMultiComboBox(Class<ENTITY> entityClass) {
    this(entityClass, null);
  }

  public EntityMultiComboBox(Class<ENTITY> entityClass, String nameProperty) {
    setEntityClass(entityClass, nameProperty);
    setTextRenderer(new MyTextRenderer());
  }

  public String getNameProperty() {
    return nameProperty;
  }

  public void setNameProperty(String nameProperty) {
    this.nameProperty = nameProperty;
  }

  public Class<ENTITY> getEntityClass() {
    return entityClass;
  }

  public void setEntityClass(Class<ENTITY> entityClass) {
    setEntityClass(entityClass, null);
  }

  /**
   * A null nameProperty falls back to "name". A null entityClass is stored but loads nothing and
   * keeps the previous model. Otherwise options are reloaded right away, so nullOptionVisible must
   * already be set by then.
   */
  public void setEntityClass(Class<ENTITY> entityClass, String nameProperty) {
    if (nameProperty == null) {
      nameProperty = "name";
    }
    this.entityClass = entityClass;
    this.nameProperty = nameProperty;

    if (entityClass == null) {
      return;
    }
    if (Application.isRunning()) {
      setOptions(getOptions());
    } else {
      // This is just IDE designer support
      setModel(new DefaultComboBoxModel<>(new Object[]{
          new IdNameSummary(0L, entityClass.getSimpleName() + "1"),
          new IdNameSummary(1L, entityClass.getSimpleName() + "2"),
          new IdNameSummary(2L, entityClass.getSimpleName() + "3"),
          new IdNameSummary(3L, entityClass.getSimpleName() + "4")
      }));
    }
  }

  /**
   * A single option is auto-selected by setOptions and then hidden here; zero options or two or
   * more leave the box visible.
   */
  protected void updateVisibilityBasedOnAvailableOptions() {
    // Does not make sense to show as drop down if there is only one option
    setVisible(getItemCount() != 1);
  }

  /**
   * Sets the available options of the combo box. If there is only one option then that becomes the
   * selected option.
   *
   * @param options - the available options of the combo box.
   */
  protected void setOptions(Collection<? extends IdNameSummary> options) {
    // Null entries are skipped because the optional null option has no id to key on.
    idToSummaryMap.clear();
    for (IdNameSummary summary: options) {
      if (summary != null) {
        idToSummaryMap.put(summary.getId(), summary);
      }
    }
    setModel(new DefaultComboBoxModel<>(options.toArray()));
    // When the only item is the null option (null option visible and no rows returned), the
    // selection is cleared instead of selecting an id.
    if (getItemCount() == 1) {
      IdNameSummary firstItem = (IdNameSummary)getItemAt(0);
      setSelectedIds(firstItem == null ? Collections.<Long>emptyList() : Collections.singleton(firstItem.getId()));
    }
    updateVisibilityBasedOnAvailableOptions();
  }

  /**
   * Opens its own session and closes it in finally even if the query fails. Each projected row is
   * {id, name}. Soft-deletable types exclude rows with deleted = true, results are sorted by the
   * name property, and the optional null option is placed first.
   */
  protected Collection<? extends IdNameSummary> getOptions() {
    Session session = HibernateUtils.createSession();
    try {
      Criteria criteria = session.createCriteria(entityClass);
      criteria.setProjection(Projections.projectionList()
          .add(Projections.id())
          .add(Projections.property(nameProperty)));
      if (SoftDeletable.class.isAssignableFrom(entityClass)) {
        criteria.add(Expression.eq("deleted", false));
      }
      criteria.addOrder(Order.asc(nameProperty));
      List<Object[]> list = criteria.list();
      List<IdNameSummary> list2 = new ArrayList<>(list.size());
      if (nullOptionVisible) {
        list2.add(null);
      }
      for (Object[] row: list) {
        list2.add(new IdNameSummary((Long)row[0], (String)row[1]));
      }
      return list2;
    } finally {
      session.close();
    }
  }

  public Collection<Long> getAllEntityIds() {
    Collection<IdNameSummary> allSummaries = getAllItems();
    return CollectionUtils.extract(allSummaries, "id");
  }

  public Collection<ENTITY> getAllEntities(Session session) {
    return getEntities(session, getAllEntityIds());
  }

  /**
   * Empty ids return an empty set without querying, which avoids an empty IN clause. The caller
   * owns the session, which is left open.
   */
  protected Set<ENTITY> getEntities(Session session, Collection<Long> entityIds) {
    return entityIds.isEmpty()
        ? new HashSet<ENTITY>()
        : new HashSet<>((List<ENTITY>)session.createCriteria(entityClass)
            .add(Expression.in("id", entityIds))
            .list());
  }

  protected List<Long> getIds(Collection<ENTITY> entities) {
    return CollectionUtils.extract(entities, "id");
  }

  /**
   * @return The first selected IdName summary, if any, otherwise null.
   */
  public IdNameSummary getSelectedSummary() {
    Object[] selected = getSelectedObjects();
    // Takes the first element in the order that getSelectedObjects returns.
    return selected.length == 0 ? null : (IdNameSummary)selected[0];
  }

  public Set<IdNameSummary> getSelectedSummaries() {
    return new HashSet(Arrays.asList(getSelectedObjects()));
  }

  public Set<Long> getSelectedIds() {
    return new HashSet<>(CollectionUtils.extract(getSelectedObjectsAsSet(), "id"));
  }

  public Set<ENTITY> getSelectedEntities(Session session) {
    return getEntities(session, getSelectedIds());
  }

  public void setSelectedEntities(Collection<ENTITY> entities) {
    setSelectedIds(getIds(entities));
  }

  /**
   * Ids not among the current options are passed on as null items.
   */
  public void setSelectedIds(Collection<Long> entityIds) {
    List<IdNameSummary> list = new ArrayList<IdNameSummary>();
    for (Long entityId: entityIds) {
      list.add(idToSummaryMap.get(entityId));
    }
    setSelectedObjects(list);
  }

  public void setEntitySelected(ENTITY entity, boolean selected) {
    setIdSelected(entity.getId(), selected);
  }

  public void setIdSelected(Long entityId, boolean selected) {
    setItemSelected(idToSummaryMap.get(entityId), selected);
  }

  public boolean isNullOptionVisible() {
    return nullOptionVisible;
  }

  /**
   * Only takes effect the next time options load, which happens in setEntityClass.
   */
  public void setNullOptionVisible(boolean nullOptionVisible) {
    this.nullOptionVisible = nullOptionVisible;
  }

  /**
   * Shows a summary's name. Other values, including the empty and all-selected states, go to
   * DefaultTextRenderer with "" as the none text and "<Vsi>" as the all text by default.
   */
  public static class MyTextRenderer extends DefaultTextRenderer {
    public MyTextRenderer() {
      this("", "<Vsi>");
    }

    public MyTextRenderer(String noneText, String allText) {
      super(noneText, allText);
    }

    @Override
    protected String getText(Object obj) {
      if (obj instanceof IdNameSummary) {
        IdNameSummary summary = (IdNameSummary)obj;
        return summary.getName();
      } else {
        return super.getText(obj);
      }
    }
  }
}
