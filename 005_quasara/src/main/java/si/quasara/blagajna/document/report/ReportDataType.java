package si.quasara.blagajna.document.report;

import java.util.List;

/**
 * Describes how to traverse a data graph
 * 
 */
public interface ReportDataType
{
    /**
     * Keys from which traversal of the data graph starts.
     */
    public List<ReportDataKey> getKeys();
}
