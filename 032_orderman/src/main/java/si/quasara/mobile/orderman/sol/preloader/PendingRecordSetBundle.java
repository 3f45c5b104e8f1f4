/*
 * Collects freshly built record sets and reports which preloaded ones differ from those already
 * loaded.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.ArrayList;
import java.util.List;

public class PendingRecordSetBundle extends RecordSetBundle
{
    private LoadedRecordSetBundle loadedRecordSetBundle;
    
    public PendingRecordSetBundle(
            LoadedRecordSetBundle loadedRecordSetBundle)
    {
        this.loadedRecordSetBundle = loadedRecordSetBundle;
    }

    public List<RecordSet> getModifiedRecordSets()
    {
        List<RecordSet> list = new ArrayList();
        
        for (RecordSet pendingRecordSet : getPreloadedRecordSets())
        {
            RecordSet loadedRecordSet = loadedRecordSetBundle.getLoadedRecordSet(pendingRecordSet);
            // A set counts as modified when no loaded set has its id or its contents differ, so
            // new sets are always reported.
            if (loadedRecordSet == null || !loadedRecordSet.hasSameContentsAs(pendingRecordSet))
            {
                list.add(pendingRecordSet);
            }
        }
        
        return list;
    }
}
