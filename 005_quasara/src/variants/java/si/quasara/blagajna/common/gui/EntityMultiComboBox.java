/*
 * Multi-select combo box over one entity class that holds id/name summaries from a Hibernate
 * projection, not whole entities. setEntityClass loads the options, fills idToSummaryMap and sets
 * the model. Selection by id or entity goes through that map, and full entities are fetched on
 * demand in a session the caller supplies. When Application is not running, four placeholder
 * summaries stand in. setNameProperty and setNullOptionVisible take effect only on the next
 * setEntityClass.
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
   * Filled only by setEntityClass and never cleared, so a reload adds or replaces entries by id. A
   * null option is never put into the map.
   */
  private Map<Long, IdNameSummary> idToSummaryMap = new HashMap<Long, IdNameSummary>();

  protected Class<ENTITY> entityClass;
  private String nameProperty;

  /**
   * Read only by getOptions, where it puts a null entry ahead of the sorted rows.
   */
  private boolean nullOptionVisible;


  public EntityMultiComboBox() {
    setTextRenderer(new MyTextRenderer());
  }


  public EntityMultiComboBox(Class<ENTITY> entityClass) {
    this(entityClass, null);
  }


  public EntityMultiComboBox(Class<ENTITY> entityClass, String nameProperty) {
    // Options are loaded here, before the renderer is installed.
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


  public void setEntityClass(Class<ENTITY> entityClass, String nameProperty) {
    if (nameProperty == null) {
      // For example, new EntityMultiComboBox(Foo.class) queries and sorts by "name".
      nameProperty = "name";
    }
    this.entityClass = entityClass;
    this.nameProperty = nameProperty;
    // A null class stores the fields but leaves the current model and map untouched.
    if (entityClass == null) return;
    if (Application.isRunning()) {
      Collection<? extends IdNameSummary> options = getOptions();
      for (IdNameSummary summary : options) {
        if (summary != null) {
          idToSummaryMap.put(summary.getId(), summary);
        }
      }
      setModel(new DefaultComboBoxModel(options.toArray()));
      // If only one element is present, select it
      if (this.getItemCount() == 1) {
        IdNameSummary firstItem = (IdNameSummary) getItemAt(0);
        // When the lone item is the null option, the selection is set to empty.
        setSelectedIds(firstItem == null ?
                       Collections.<Long>emptyList() :
                       Collections.singleton(firstItem.getId()));
      }
      updateVisibilityBasedOnAvailableOptions();
    } else {
      // Fake values for designers
      setModel(new DefaultComboBoxModel(new Object[]{
          new IdNameSummary(0l, entityClass.getSimpleName() + "1"),
          new IdNameSummary(1l, entityClass.getSimpleName() + "2"),
          new IdNameSummary(2l, entityClass.getSimpleName() + "3"),
          new IdNameSummary(3l, entityClass.getSimpleName() + "4")
      }));
    }
  }


  protected void updateVisibilityBasedOnAvailableOptions() {
    // Exactly one option means it was auto-selected above, so the box is hidden. For example, a
    // single entity gives a hidden box with that entity selected.
    setVisible(getItemCount() != 1);
  }


  /** Get options as id/name projections ordered by name */
  protected Collection<? extends IdNameSummary> getOptions() {
    // Opens its own session and closes it in finally, even when the query throws. The returned
    // summaries hold plain values, not session-bound entities.
    Session session = HibernateUtils.createSession();
    try {
      Criteria criteria = session.createCriteria(entityClass);
      criteria.setProjection(Projections.projectionList()
              .add(Projections.id())
              .add(Projections.property(nameProperty)));
      // If entity implements SoftDeletable we filter out the deleted ones
      if (SoftDeletable.class.isAssignableFrom(entityClass)) {
        // Entities implementing SoftDeletable must have a "deleted" property for this restriction.
        criteria.add(Expression.eq("deleted", false));
      }
      criteria.addOrder(Order.asc(nameProperty));
      List<Object[]> list = criteria.list();
      List<IdNameSummary> list2 = new ArrayList<IdNameSummary>(list.size());
      if (nullOptionVisible) list2.add(null);
      for (Object[] row : list) {
        // The projection order makes row[0] the id and row[1] the name property, so the id must
        // map to Long and the name to String.
        list2.add(new IdNameSummary(((Long) row[0]).longValue(), (String) row[1]));
      }
      return list2;
    } finally {
      session.close();
    }
  }


  public Collection<Long> getAllEntityIds() {
    Collection<IdNameSummary> allSummaries = getAllItems();
    // Collects ids from every model item, not just the selected ones.
    return CollectionUtils.extract(allSummaries, "id");
  }


  public Collection<ENTITY> getAllEntities(Session session) {
    // The caller owns the session and must keep it open while the entities are used.
    return getEntities(session, getAllEntityIds());
  }


  protected Set<ENTITY> getEntities(Session session, Collection<Long> entityIds) {
    // An empty "in" restriction would fail, so return an empty set instead
    return entityIds.isEmpty()
           ? new HashSet<ENTITY>()
           : new HashSet<ENTITY>(session.createCriteria(entityClass)
                   .add(Expression.in("id", entityIds)).list());
  }


  protected List<Long> getIds(Collection<ENTITY> entities) {
    return CollectionUtils.<Long>extract(entities, "id");
  }


  public IdNameSummary getSelectedSummary() {
    Object[] selected = getSelectedObjects();
    // Returns null when nothing is selected, and only the first entry when several are.
    return selected.length == 0 ? null : (IdNameSummary) selected[0];
  }

  public Set<IdNameSummary> getSelectedSummaries() {
    return new HashSet(Arrays.asList(getSelectedObjects()));
  }

  public Set<Long> getSelectedIds() {
    return new HashSet<Long>(CollectionUtils.<Long>extract(getSelectedObjectsAsSet(), "id"));
  }

  public Set<ENTITY> getSelectedEntities(Session session) {
    return getEntities(session, getSelectedIds());
  }

  public void setSelectedEntities(Collection<ENTITY> entities) {
    setSelectedIds(getIds(entities));
  }

  public void setSelectedIds(Collection<Long> entityIds) {
    List<IdNameSummary> list = new ArrayList<IdNameSummary>();
    for (Long entityId : entityIds) {
      // An id missing from idToSummaryMap adds null to the list, including any id from before
      // setEntityClass ran.
      list.add(idToSummaryMap.get(entityId));
    }
    setSelectedObjects(list);
  }

  public void setEntitySelected(ENTITY entity, boolean selected) {
    setIdSelected(entity.getId(), selected);
  }


  public void setIdSelected(Long entityId, boolean selected) {
    // An unknown id passes null to setItemSelected.
    setItemSelected(idToSummaryMap.get(entityId), selected);
  }


  public boolean isNullOptionVisible() {
    return nullOptionVisible;
  }


  public void setNullOptionVisible(boolean nullOptionVisible) {
    this.nullOptionVisible = nullOptionVisible;
  }


  public static class MyTextRenderer extends MultiComboBox.DefaultTextRenderer {


    public MyTextRenderer() {
      // Empty text for no selection and the second string when all items are selected, as in
      // EnumMultiComboBox.
      this("", "<Vsi>");
    }


    public MyTextRenderer(String noneText, String allText) {
      super(noneText, allText);
    }


    @Override
    protected String getText(Object obj) {
      // Summaries show only their name. Anything else, including the null option, falls back to
      // the parent's text.
      if (obj instanceof IdNameSummary) {
        IdNameSummary summary = (IdNameSummary) obj;
        return summary.getName();
      } else {
        return super.getText(obj);
      }
    }

  }

}
