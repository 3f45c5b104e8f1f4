package si.quasara.blagajna.document.report;

/**
 * Key provider is a path through data that must be processed for the data to be made available
 * 
 */
public interface ReportDataKey
{
    /** @return <code>true</code> if the key points to a data element, if <code>false</code> then it refers to a sub-graph. */
    public boolean isLeaf();

    /**
     * @return Refers to the keys that are attached to this key. If this key is not a leaf it points to the nodes that
     *         must be traversed to reach the data, otherwise it refers to the nodes that are attached to the data.
     */
    public ReportDataKey getChildKeys();
}
