/*
 * Builds the inventory multi-select list as a tree of header rows and inventory rows, and keeps
 * each header's checkbox in step with its children. getOptions loads the inventories the current
 * user may view, sorts them by name, splits them into own, reverse and consignee lists, and
 * rebuilds groupSummaries with every header it emits. The renderer indents rows by level,
 * setItemSelected pushes a header's state down to its children and then recomputes headers above,
 * and getEntities drops header ids before entities are loaded. The selection and lookup methods
 * read groupSummaries, so getOptions must have built it first.
 */
package si.quasara.blagajna.inventory.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class InventoryMultiComboBox extends EntityMultiComboBox<Inventory> {

    /**
     * Every header row from the latest getOptions call. It is replaced on each call and is null
     * until the first one, so the selection and lookup methods below need the options to have been
     * loaded.
     */
    private Set<GroupIdNameSummary> groupSummaries;

    public InventoryMultiComboBox() {
        super(Inventory.class);
        setTextRenderer(new EntityMultiComboBox.MyTextRenderer("", I18n.i18n("InventoryMultiComboBox.AllInventories", "<All inventories>")) {

            @Override
            public String render(MultiComboBox comboBox, Object obj) {
                String text = super.render(comboBox, obj);
                // Items are cast without a check, so every option this box shows must be a
                // LeveledIdNameSummary, as getOptions produces.
                LeveledIdNameSummary summary = (LeveledIdNameSummary) obj;
                if (summary != null) {
                    GroupIdNameSummary parent = getParentGroupSummary(summary);
                    if (summary.getLevel() > 0) {
                        // Indents four spaces per level, so an inventory at level 2 gets eight
                        // leading spaces. Nested rows also have the fixed prefix shown in this
                        // line removed from their text, while level-0 rows keep the text
                        // unchanged.
                        return StringUtils.repeatChar(' ', summary.getLevel() * 4) + text.replace("Zaloga pri konsignantu ", "");
                    }
                }
                return text;
            }

        });
    }

    public void setAllSelectedText(String text) {
        getMyTextRenderer().setAllText(text);
    }

    public void setNoneSelectedText(String text) {
        getMyTextRenderer().setNoneText(text);
    }

    public String getAllSelectedText() {
        return getMyTextRenderer().getAllText();
    }

    public String getNoneSelectedText() {
        return getMyTextRenderer().getNoneText();
    }

    private MyTextRenderer getMyTextRenderer() {
        return (MyTextRenderer)getTextRenderer();
    }

    /**
     * Linear scan that returns the first header whose child list holds the summary, or null if no
     * header does. Because groupSummaries is a HashSet, the order of the scan is not fixed.
     */
    private GroupIdNameSummary getParentGroupSummary(LeveledIdNameSummary summary) {
        for (GroupIdNameSummary groupSummary : groupSummaries) {
            if (groupSummary.getChildSummaries().contains(summary)) {
                return groupSummary;
            }
        }

        return null;
    }

    @Override
    public void setItemSelected(Object element, boolean selected) {
        // The element's own state is set first. For a header, every listed child then follows, and
        // under the nested own-inventories header that includes the subgroup headers as well as
        // their inventories.
        super.setItemSelected(element, selected);
        if (element instanceof GroupIdNameSummary) {
            GroupIdNameSummary groupSummary = (GroupIdNameSummary) element;
            for (LeveledIdNameSummary childSummary : groupSummary.getChildSummaries()) {
                super.setItemSelected(childSummary, selected);
            }
            updateParentGroups(groupSummary);
        } else {
            // select or unselect parent group summaries, if all children are or are not selected
            updateParentGroups((LeveledIdNameSummary) element);
        }
    }

    /**
     * Walks the levels above the summary from nearest to top. For an inventory at level 2, the
     * level-1 subgroup is recomputed before the level-0 header, which then sees the subgroup's
     * updated state.
     */
    private void updateParentGroups(LeveledIdNameSummary summary) {
        // Deeper headers are updated first, since an upper header also lists them as children.
        for (int level = summary.getLevel() - 1; level >= 0; level--) {
            for (GroupIdNameSummary groupSummary : groupSummaries) {
                if (groupSummary.getLevel() == level && groupSummary.getChildSummaries().contains(summary)) {
                    super.setItemSelected(groupSummary, areAllChildrenSelected(groupSummary));
                }
            }
        }
    }

    /**
     * Reports true only when every child is selected. An empty child list would also yield true,
     * which the assert excludes when assertions are on.
     */
    private boolean areAllChildrenSelected(GroupIdNameSummary groupSummary) {
        assert !groupSummary.getChildSummaries().isEmpty();
        for (LeveledIdNameSummary childSummary : groupSummary.getChildSummaries()) {
            if (!isSelected(childSummary)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected Collection<LeveledIdNameSummary> getOptions() {
        // Returns before opening a session or touching groupSummaries when the application is not
        // running.
        if (!Application.isRunning()) {
            return Collections.emptySet();
        }
        Session session = HibernateUtils.createSession();
        try {
            List<Inventory> inventories = InventoryDAO.getInstance(session).findAll();
            // Filtering runs before sorting and splitting, so hidden inventories never produce
            // rows or headers, and a header is created only when its list still has members.
            removeInventoriesUserCanNotViewDataFrom(inventories);

            // sort alphabetically
            sortByName(inventories);

            // create Inventory lists separately:
            // our inventories, possibly per group, then group by reverse inventories and lastly by consignee inventories
            SortedMap<InventoryGroup, List<Inventory>> ourInventoriesPerGroup = new TreeMap<>(new NamedEntity.NameComparator());
            List<Inventory> ourInventories = new ArrayList<>(), reverseInventories = new ArrayList<>(), consigneeInventories = new ArrayList<>();
            for (Inventory inventory : inventories) {
                if (inventory.getInventoryType() == InventoryType.REVERSE) {
                    reverseInventories.add(inventory);
                } else if (inventory.getInventoryType() == InventoryType.AT_CONSIGNEE) {
                    consigneeInventories.add(inventory);
                } else {
                    // The TreeMap orders the own-inventory groups by name, and each per-group list
                    // keeps the name order from the earlier sort.
                    List<Inventory> list = ourInventoriesPerGroup.get(inventory.getGroup());
                    if (list == null) {
                        list = new ArrayList<>();
                        ourInventoriesPerGroup.put(inventory.getGroup(), list);
                    }
                    list.add(inventory);
                    ourInventories.add(inventory);
                }
            }

            groupSummaries = new HashSet<>();
            List<LeveledIdNameSummary> list = new ArrayList<>();

            // A flat list with no header is shown when there is at most one own inventory, or no
            // reverse or consignee inventories to set it apart from.
            if (ourInventories.size() <= 1 || (reverseInventories.isEmpty() && consigneeInventories.isEmpty())) {
                list.addAll(LeveledIdNameSummary.extract(ourInventories, 0));
            } else {
                // A single own group needs no subgroup headers, so its inventories sit at level 1
                // under one top-level header.
                if (ourInventoriesPerGroup.size() == 1) {
                    addGroup(list, ourInventories, I18n.i18n("Inventory.OurInventories", "Our inventories"), 0);
                } else {
                    List<LeveledIdNameSummary> summaries = new ArrayList<>();
                    // The child list is empty here and is filled by the loop below. The top header
                    // therefore ends up covering each subgroup header and every inventory at level
                    // 2.
                    GroupIdNameSummary groupSummary = new GroupIdNameSummary(I18n.i18n("Inventory.OurInventories", "Our inventories"), 0, summaries);
                    groupSummaries.add(groupSummary);
                    list.add(groupSummary);
                    for (Map.Entry<InventoryGroup, List<Inventory>> entry : ourInventoriesPerGroup.entrySet()) {
                        GroupIdNameSummary group = new GroupIdNameSummary(entry.getKey().getName(), 1, LeveledIdNameSummary.extract(entry.getValue(), 2));
                        list.add(group);
                        list.addAll(group.getChildSummaries());
                        summaries.add(group);
                        summaries.addAll(group.getChildSummaries());
                        groupSummaries.add(group);
                    }
                }
            }

            // The reverse and consignee groups each get a level-0 header whose inventories are at
            // level 1.
            if (!reverseInventories.isEmpty()) {
                addGroup(list, reverseInventories, I18n.i18n("Inventory.ReverseInventories", "Reverse inventories"), 0);
            }

            if (!consigneeInventories.isEmpty()) {
                addGroup(list, consigneeInventories, I18n.i18n("Inventory.ConsigneeInventories", "Consignee inventories"), 0);
            }

            return list;
        } finally {
            session.close();
        }
    }

    private void sortByName(List<Inventory> inventories) {
        Collections.sort(inventories, new Comparator<Inventory>() {
            @Override
            public int compare(Inventory o1, Inventory o2) {
                return StringUtils.compare(o1.getName(), o2.getName());
            }
        });
    }

    private void removeInventoriesUserCanNotViewDataFrom(List<Inventory> inventories) {
        User user = User.currentUser();
        for (Iterator<Inventory> iterator = inventories.iterator(); iterator.hasNext();) {
            Inventory inventory = iterator.next();
            Party inventoryOrganizationUnit = inventory.getOrganizationUnit();
            // Inventories without an organization unit are always kept. The removal goes through
            // the iterator so the list can shrink while it is being walked.
            if (inventoryOrganizationUnit != null && !user.canViewDataFrom(inventoryOrganizationUnit)) {
                iterator.remove();
            }
        }
    }

    /**
     * The header goes into the list directly before its children, so the display order matches the
     * tree.
     */
    private void addGroup(List<LeveledIdNameSummary> list, List<Inventory> inventories, String name, int level) {
        GroupIdNameSummary groupSummary = new GroupIdNameSummary(name, level, LeveledIdNameSummary.extract(inventories, level + 1));
        list.add(groupSummary);
        list.addAll(groupSummary.getChildSummaries());
        groupSummaries.add(groupSummary);
    }

    @Override
    protected Set<Inventory> getEntities(Session session, Collection<Long> entityIds) {
        // Header ids are synthetic and match no entity, so they are taken out of the caller's
        // collection, which this method changes, before the superclass loads entities.
        for (GroupIdNameSummary groupSummary : groupSummaries) {
            entityIds.remove(groupSummary.getId());
        }
        return super.getEntities(session, entityIds);
    }

    private static class LeveledIdNameSummary extends IdNameSummary {

        /**
         * Nesting depth, used for indentation and to find which headers sit above a row. Headers
         * at the top are 0, and inventories are 1 or 2 below a header.
         */
        private int level;

        public LeveledIdNameSummary(long id, String name, int level) {
            super(id, name);
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public static List<LeveledIdNameSummary> extract(List<? extends NamedEntity> list, int level) {
            List<LeveledIdNameSummary> summaries = new ArrayList<>(list.size());
            for (NamedEntity entity : list) {
                summaries.add(new LeveledIdNameSummary(entity.getId(), entity.getName(), level));
            }
            return summaries;
        }
    }

    private static class GroupIdNameSummary extends LeveledIdNameSummary {

        /**
         * Shared by all instances and never reset, so header ids keep counting down (-1, -2, ...)
         * across every getOptions call and stay negative.
         */
        private static long idSeq = -1L;

        private List<LeveledIdNameSummary> childSummaries;

        /**
         * The child list is stored as given, not copied, which lets getOptions add to it after the
         * header has been built.
         */
        private GroupIdNameSummary(String name, int level, List<LeveledIdNameSummary> childSummaries) {
            super(idSeq--, name, level);
            this.childSummaries = childSummaries;
        }

        public List<LeveledIdNameSummary> getChildSummaries() {
            return childSummaries;
        }
    }
}
