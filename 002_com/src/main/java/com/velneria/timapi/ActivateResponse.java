/*
 * Immutable result holder that pairs print data with a sequence counter. Both fields are set once
 * in the constructor and are only read back through the getters or rendered by toString.
 */
package com.velneria.timapi;

public class ActivateResponse {

    private final PrintData printData;
    private final int actSeqCounter;

    public ActivateResponse(PrintData printData, int actSeqCounter) {
        this.printData = printData;
        this.actSeqCounter = actSeqCounter;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public int getActSeqCounter() {
        return actSeqCounter;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // getClass() reports the runtime class, so a subclass would print under its own canonical
        // name.
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("printData=").append(printData);
        sb.append(" actSeqCounter=").append(actSeqCounter);
        sb.append(')');
        return sb.toString();
    }
}
