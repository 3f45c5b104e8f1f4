package com.velneria.timapi;

import java.util.Collections;
import java.util.List;

/**
 * Result of a balance operation.
 */
public class BalanceResponse {
    private final PrintData printData;
    private final Counters counters;
    private final List<TimException> partialExceptions;

    /**
     * Result of a balance operation.
     *
     * @param printData         information for printing (e.g invoice)
     * @param counters          multiple counters in different classification
     * @param partialExceptions in case some applications doesn't support operation throws this exception with application ID and reason
     */
    public BalanceResponse(PrintData printData, Counters counters, List<TimException> partialExceptions) {
        this.printData = printData;
        this.counters = counters;
        // Wraps instead of copying: the getter's list rejects changes, but later changes to the
        // caller's list still show. Null stays null, so callers must handle both.
        this.partialExceptions = partialExceptions != null ? Collections.unmodifiableList(partialExceptions) : null;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public Counters getCounters() {
        return counters;
    }

    /**
     * May return null when none were supplied, which is distinct from an empty list.
     */
    public List<TimException> getPartialExceptions() {
        return partialExceptions;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("printData=").append(printData);
        sb.append(" counters=").append(counters);
        sb.append(" partialExceptions=").append(partialExceptions);
        sb.append(')');
        return sb.toString();
    }
}
