/*
 * Groups the record sets that the preloader works with. It holds one users set, one catalog
 * shortcuts set and one comments set, plus maps of service point sets per service area and catalog
 * category sets per category. getPreloadedRecordSets gathers every non-null set into one list and
 * then drops the sets whose isPreloaded flag is false. The fields are package-private and are
 * never assigned in this class, so other code in the package fills them in.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.sale.data.ServiceArea;

public class RecordSetBundle {

    UsersRecordSet usersRecordSet;

    CatalogShortcutsRecordSet catalogShortcutsRecordSet;

    CommentsRecordSet commentsRecordSet;

    Map<CatalogCategory, CatalogCategoryRecordSet> catalogCategoryRecordSets;

    Map<ServiceArea, ServicePointsRecordSet> servicePointsRecordSets;

    /**
     * The result order is users, shortcuts, comments, then all service point sets, then all
     * catalog category sets. Null fields and null maps are skipped, so a bundle with nothing set
     * gives an empty list. The list is a new LinkedList, which keeps the later iterator removals
     * cheap.
     */
    List<RecordSet> getAllRecordSets() {
        List<RecordSet> sets = new LinkedList<>();
        if (usersRecordSet != null) sets.add(usersRecordSet);
        if (catalogShortcutsRecordSet != null) sets.add(catalogShortcutsRecordSet);
        if (commentsRecordSet != null) sets.add(commentsRecordSet);
        if (servicePointsRecordSets != null) sets.addAll(servicePointsRecordSets.values());
        if (catalogCategoryRecordSets != null) sets.addAll(catalogCategoryRecordSets.values());
        return sets;
    }

    public List<RecordSet> getPreloadedRecordSets() {
        List<RecordSet> records = getAllRecordSets();
        return removeNotPreloaded(records);
    }

    /**
     * Filters the given list in place through its iterator, which avoids
     * ConcurrentModificationException, and returns that same list.
     */
    private List<RecordSet> removeNotPreloaded(List<RecordSet> sets) {
        Iterator<RecordSet> iter = sets.iterator();
        while (iter.hasNext()) {
            RecordSet recordSet = iter.next();
            if (!recordSet.isPreloaded()) iter.remove();
        }
        return sets;
    }

    public UsersRecordSet getUsersRecordSet() {
        return usersRecordSet;
    }

    public CatalogShortcutsRecordSet getCatalogShortcutsRecordSet() {
        return catalogShortcutsRecordSet;
    }

    public CommentsRecordSet getCommentsRecordSet() {
        return commentsRecordSet;
    }

    /**
     * Throws NullPointerException if the map was never set, and returns null for an area that has
     * no entry.
     */
    public ServicePointsRecordSet getServicePointsRecordSet(ServiceArea serviceArea) {
        return servicePointsRecordSets.get(serviceArea);
    }

    /**
     * Throws NullPointerException if the map was never set, and returns null for a category that
     * has no entry.
     */
    public CatalogCategoryRecordSet getCatalogCategoryRecordSet(CatalogCategory catalogCategory) {
        return catalogCategoryRecordSets.get(catalogCategory);
    }
}
