/*
 * Set view of a bidirectional association; all behaviour comes from BiDirAssocCollection.
 */
package si.quasara.common.data;

import java.util.Set;

public class BiDirAssocSet<OTHER_SIDE_ENTITY extends Data> extends BiDirAssocCollection<OTHER_SIDE_ENTITY> implements Set<OTHER_SIDE_ENTITY> {

    public BiDirAssocSet(Object owner, String thisSideFieldName, String otherSideFieldName, boolean isManyToMany) {
        super(owner, thisSideFieldName, otherSideFieldName, isManyToMany);
    }
    
}
