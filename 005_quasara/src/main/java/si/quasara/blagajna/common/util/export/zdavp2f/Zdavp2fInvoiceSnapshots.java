/*
 * Supplies the invoice snapshots for an export as a list.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.util.List;

public interface Zdavp2fInvoiceSnapshots {

    public List<Zdavp2fInvoiceSnapshot> getSnapshots();

}
