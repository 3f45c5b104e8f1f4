/*
 * Plain holder of two counters filled through the setters; both start at zero, so a fresh instance
 * reports isEmpty true and hasPendingSalesIntervals false.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.service;

/**
 * Numbers of documents still waiting to be sent to Fidelity.
 */
public class PendingCount
{
    private long salesIntervalsCount;
    private long vatInvoicesCount;

    public void setSalesIntervalsCount(long salesIntervalsCount)
    {
        this.salesIntervalsCount = salesIntervalsCount;
    }

    public void setVatInvoicesCount(long vatInvoicesCount)
    {
        this.vatInvoicesCount = vatInvoicesCount;
    }

    public long getSalesIntervalsCount()
    {
        return salesIntervalsCount;
    }

    public long getVatInvoicesCount()
    {
        return vatInvoicesCount;
    }

    public boolean hasPendingSalesIntervals()
    {
        return salesIntervalsCount > 0;
    }

    /**
     * Both counts must be exactly zero; a negative count makes this false while
     * hasPendingSalesIntervals is false as well.
     */
    public boolean isEmpty()
    {
        return salesIntervalsCount == 0 && vatInvoicesCount == 0;
    }
}
