/*
 * Adds the List operations to the bidirectional collection wrapper. Index-based reads go straight
 * to the source list. Positional adds go through addImpl, so a one-to-many link is inserted at the
 * given index.
 */
package si.quasara.common.data;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class BiDirAssocList<OTHER_SIDE_ENTITY extends Data> extends BiDirAssocCollection<OTHER_SIDE_ENTITY> implements List<OTHER_SIDE_ENTITY> {

    public BiDirAssocList(Object owner, String thisSideFieldName, String otherSideFieldName, boolean isManyToMany) {
        super(owner, thisSideFieldName, otherSideFieldName, isManyToMany);
    }

    private List<OTHER_SIDE_ENTITY> getSourceList() {
        return (List<OTHER_SIDE_ENTITY>) getSourceCollection();
    }

    /**
     * The index is raised after each insert so the elements of c keep their order. For example,
     * inserting [a, b] at 2 puts a at 2 and b at 3.
     */
    public boolean addAll(int index, Collection<? extends OTHER_SIDE_ENTITY> c) {
        for (OTHER_SIDE_ENTITY element : c) {
            add(index++, element);
        }
        return true;
    }

    public OTHER_SIDE_ENTITY get(int index) {
        return getSourceList().get(index);
    }

    /**
     * Writes to the source list directly, without going through BiDirAssocUtils.
     */
    public OTHER_SIDE_ENTITY set(int index, OTHER_SIDE_ENTITY element) {
        return getSourceList().set(index, element);
    }

    public void add(int index, OTHER_SIDE_ENTITY element) {
        addImpl(index, element);
    }

    /**
     * Removes by value through the synced remove(Object), so the first equal element is the one
     * dropped.
     */
    public OTHER_SIDE_ENTITY remove(int index) {
        OTHER_SIDE_ENTITY element = get(index);
        remove(element);
        return element;
    }

    public int indexOf(Object o) {
        return getSourceList().indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return getSourceList().lastIndexOf(o);
    }

    public ListIterator<OTHER_SIDE_ENTITY> listIterator() {
        throw new InternalError("Not implemented!");
    }

    public ListIterator<OTHER_SIDE_ENTITY> listIterator(int index) {
        throw new InternalError("Not implemented!");
    }

    /**
     * returns an unmodifiable list
     */
    public List<OTHER_SIDE_ENTITY> subList(int fromIndex, int toIndex) {
        return Collections.unmodifiableList(getSourceList().subList(fromIndex, toIndex));
    }

}
