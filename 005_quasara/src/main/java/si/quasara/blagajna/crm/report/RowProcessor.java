/*
 * Callback that handles one loaded row; the generator's communication pass implements it.
 */
package si.quasara.blagajna.crm.report;

public interface RowProcessor<ROW> {
    void processRow(ROW row);
}
