/*
 * Creates an index on invoices (tax_reference, sales_book_invoice_number) and one on orders
 * (vendor_party_id), each only when no index of that name exists, as a step under code LB-29439
 * that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29439 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29439";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The check is by name alone, so an existing index with this name is kept even if it
        // covers other columns, and a second run creates nothing twice.
        if (!HibernateUtils.indexExists(conn, "invoice_tax_reference_sales_book_number_index")) {
            HibernateUtils.executeUpdate(conn,
                "CREATE INDEX invoice_tax_reference_sales_book_number_index ON invoices (tax_reference, sales_book_invoice_number)"
            );
        }

        if (!HibernateUtils.indexExists(conn, "orders_vendor_party_id_index")) {
            HibernateUtils.executeUpdate(conn,
                "CREATE INDEX orders_vendor_party_id_index ON orders (vendor_party_id)"
            );
        }
    }
}
