/*
 * Wraps the collection field of an owner entity behind the Collection interface so that changes
 * through the wrapper keep the other side of a bidirectional association in sync. The constructor
 * reads the field once by reflection and keeps it as sourceCollection. Reads and equality delegate
 * to that collection, and additions and removals go through BiDirAssocUtils with the owner as the
 * one side or left side. isManyToMany picks between the one-to-many and the many-to-many helpers.
 */
package si.quasara.common.data;

import java.util.Collection;
import java.util.Iterator;

import si.quasara.common.collection.IteratorWrapper;
import si.quasara.common.util.ReflectionUtils;

public class BiDirAssocCollection<OTHER_SIDE_ENTITY> implements Collection<OTHER_SIDE_ENTITY> {

    private Object owner;
    private Collection<OTHER_SIDE_ENTITY> sourceCollection;
    private String thisSideFieldName;
    private String otherSideFieldName;
    private boolean isManyToMany;
    
    public BiDirAssocCollection(Object owner, String thisSideFieldName, String otherSideFieldName, boolean isManyToMany) {
        this.owner = owner;
        // The wrapper keeps the live collection object, so later writes to the field that replace
        // the collection are not seen here.
        this.sourceCollection = (Collection) ReflectionUtils.getFieldValue(owner, thisSideFieldName);
        this.thisSideFieldName = thisSideFieldName;
        this.otherSideFieldName = otherSideFieldName;
        this.isManyToMany = isManyToMany;
    }
    
    public int size() {
        return sourceCollection.size();
    }

    public boolean isEmpty() {
        return sourceCollection.isEmpty();
    }

    public boolean contains(Object o) {
        return sourceCollection.contains(o);
    }

    /**
     * Iteration reads the source collection directly, and only remove is redirected.
     */
    public Iterator<OTHER_SIDE_ENTITY> iterator() {
        return new IteratorWrapper<OTHER_SIDE_ENTITY>(sourceCollection.iterator()) {
            @Override
            public void remove() {
                // The helper is told not to remove from the owner's collection (false), because
                // super.remove() removes the element through the underlying iterator right after.
                // The helper only clears or removes the other side's reference.
                OTHER_SIDE_ENTITY o = getCurrentElement();
                
                if (isManyToMany) {
                    BiDirAssocUtils.removeManyToMany(owner, o, thisSideFieldName, otherSideFieldName, false, true);
                } else {
                    BiDirAssocUtils.removeOneToMany(owner, o, thisSideFieldName, otherSideFieldName, false, true);
                }
                super.remove();
            }
        };
        
    }

    public Object[] toArray() {
        return sourceCollection.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return sourceCollection.toArray(a);
    }

    public boolean add(OTHER_SIDE_ENTITY o) {
        return addImpl(-1, o);
    }
    
    /**
     * An index of -1 means append. Many-to-many rejects any other index, and one-to-many passes
     * the index on, where it needs a List field.
     */
    protected boolean addImpl(int index, OTHER_SIDE_ENTITY o)  {
        if (isManyToMany) {
            if (index != -1) {
                throw new UnsupportedOperationException("add with index on many-to-many is not implemented!");
            }
            return BiDirAssocUtils.addManyToMany(owner, o, thisSideFieldName, otherSideFieldName);
        } else {
            return BiDirAssocUtils.addOneToMany(owner, o, index, thisSideFieldName, otherSideFieldName);
        }
    }

    public boolean remove(Object o) {
        // The contains guard avoids the helpers' IllegalArgumentException for an element that
        // isn't in the association, and returns false instead.
        if (contains(o)) {
            if (isManyToMany) {
                return BiDirAssocUtils.removeManyToMany(owner, o, thisSideFieldName, otherSideFieldName, true, true);
            } else {
                return BiDirAssocUtils.removeOneToMany(owner, o, thisSideFieldName, otherSideFieldName, true, true);
            }
        } else {
            return false;
        }
    }

    public boolean containsAll(Collection<?> c) {
        return sourceCollection.containsAll(c);
    }

    public boolean addAll(Collection<? extends OTHER_SIDE_ENTITY> c) {
        boolean collectionHasChanged = false;
        for (OTHER_SIDE_ENTITY element : c) {
            if (add(element)) {
                collectionHasChanged = true;
            }
        }
        
        return collectionHasChanged;
    }

    public boolean removeAll(Collection<?> c) {
        boolean collectionHasChanged = false;
        // Works on an array copy of c, so c can be the source collection itself (as in clear)
        // without being changed while it is looped over.
        Object[] objectArray = c.toArray();
        for (Object o : objectArray) {
            // only Data elements are removed
            if (o instanceof Data) {
                if (remove(o)) {
                    collectionHasChanged = true;
                }
            }
        }
        
        return collectionHasChanged;
    }

    public boolean retainAll(Collection<?> c) {
        boolean collectionHasChanged = false;
        // Loops over a snapshot because remove changes the source collection.
        Object[] objectArray = toArray();
        for (Object o : objectArray) {
            if (!c.contains(o)) {
                collectionHasChanged |= remove(o);
            }
        }
        return collectionHasChanged;
    }

    public void clear() {
        // Each element goes through remove, so every partner's back reference is cleared as well,
        // not just this side.
        removeAll(sourceCollection);
    }

    /**
     * Delegates to the source collection, so the wrapper compares equal to a plain collection with
     * the same contents.
     */
    public boolean equals(Object o) {
        return sourceCollection.equals(o);
    }

    public int hashCode() {
        return sourceCollection.hashCode();
    }
    
    
    
    public Collection<OTHER_SIDE_ENTITY> getSourceCollection() {
        return sourceCollection;
    }
    
    
    protected boolean isManyToMany() {
        return isManyToMany;
    }

    protected String getOtherSideFieldName() {
        return otherSideFieldName;
    }
    
    protected Object getOwner() {
        return owner;
    }
    
    protected String getThisSideFieldName() {
        return thisSideFieldName;
    }
    
}
