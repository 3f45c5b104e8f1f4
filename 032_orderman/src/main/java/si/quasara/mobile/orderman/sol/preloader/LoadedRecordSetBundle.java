/*
 * Holds the record sets currently loaded, takes in the groups a pending bundle supplies, and finds
 * the loaded counterpart of a pending set by its id.
 */
package si.quasara.mobile.orderman.sol.preloader;

public class LoadedRecordSetBundle extends RecordSetBundle
{
    public void updateFrom(PendingRecordSetBundle pendingRecordSetBundle)
    {
        // Each group is replaced only when the pending bundle has it, so a null group keeps its
        // previously loaded value.
        if (pendingRecordSetBundle.usersRecordSet != null)
        {
            this.usersRecordSet = pendingRecordSetBundle.usersRecordSet;
        }

        if (pendingRecordSetBundle.catalogShortcutsRecordSet != null)
        {
            this.catalogShortcutsRecordSet = pendingRecordSetBundle.catalogShortcutsRecordSet;
        }

        if (pendingRecordSetBundle.commentsRecordSet != null)
        {
            this.commentsRecordSet = pendingRecordSetBundle.commentsRecordSet;
        }

        if (pendingRecordSetBundle.servicePointsRecordSets != null)
        {
            this.servicePointsRecordSets = pendingRecordSetBundle.servicePointsRecordSets;
        }

        if (pendingRecordSetBundle.catalogCategoryRecordSets != null)
        {
            this.catalogCategoryRecordSets = pendingRecordSetBundle.catalogCategoryRecordSets;
        }
    }

    public RecordSet getLoadedRecordSet(RecordSet pendingRecordSet)
    {
        // Returns the first loaded set whose id matches the pending set's id, or null when none
        // does.
        for (RecordSet recordSet : getAllRecordSets())
        {
            if (recordSet.getId() == pendingRecordSet.getId())
            {
                return recordSet;
            }
        }
        
        return null;
    }
}
