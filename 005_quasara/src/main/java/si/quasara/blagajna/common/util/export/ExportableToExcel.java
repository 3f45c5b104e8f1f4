/*
 * Lets an object supply the one value exported for it.
 */
package si.quasara.blagajna.common.util.export;

public interface ExportableToExcel {

    public Object getExportValue();

}
