package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.blagajna.common.Application;

/**
 * Renumbers line_number of voided invoice lines to 0..n-1 per invoice while keeping their existing
 * order.
 */
public class FixVoidedInvoiceLinesIndex extends AbstractListIndexFix {

    @Override
    protected void fixIndexes(Connection conn, String childTable, String parentColumn, String indexColumn) throws SQLException {
        // An updatable cursor rewrites rows during the scan. Ordering by parent first is what lets
        // the counter restart at each new invoice. Rows with a NULL invoice_id are left untouched.
        // The table's key, order_line_id with the invoice, is selected so that the row can be updated.
        PreparedStatement pst = conn.prepareStatement("SELECT " + parentColumn + ", " + indexColumn + ", order_line_id"
                + " FROM public." + childTable + " WHERE " + parentColumn + " IS NOT NULL"
                + " ORDER BY " + parentColumn + ", " + indexColumn
                , ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
            ResultSet rs = pst.executeQuery();
            long parentId = -1;
            int pos = 0;
            while (rs.next()) {
                if (rs.getLong(1) != parentId) {
                    parentId = rs.getLong(1);
                    pos = 0;
                }
                // Only rows whose index differs are written; for example 0, 2, 5 become 0, 1, 2.
                if (rs.getInt(2) != pos) {
                    rs.updateInt(2, pos);
                    rs.updateRow();
                }
                pos++;
            }
            rs.close();
        } finally {
            pst.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi vrstni red vrstic na storniranih računih";
    }

    @Override
    protected String getTableName() {
        return "voided_invoice_order_lines";
    }

    @Override
    protected String getParentColumnName() {
        return "invoice_id";
    }

    @Override
    protected String getIndexColumnName() {
        return "line_number";
    }

    public static void main(String[] args) {
        try {
            Application.loadProperties();
            FixVoidedInvoiceLinesIndex fixOrderLinesIndex = new FixVoidedInvoiceLinesIndex();
            fixOrderLinesIndex.run(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Exits with status 0 even when loading the properties failed.
        System.exit(0);
    }
}
