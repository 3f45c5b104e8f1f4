/*
 * A single callback through which a print action is triggered.
 */
package si.quasara.blagajna.common.cashregister.statistics;

public interface PrintHandler {

    public void handlePrint();
}
