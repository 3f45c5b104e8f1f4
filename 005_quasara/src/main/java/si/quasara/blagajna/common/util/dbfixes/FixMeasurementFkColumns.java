/*
 * Sends one ALTER TABLE to measurements containing two column-type clauses built by SchemaUpgrade,
 * in its own session and transaction.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.util.schema.upgrade.SchemaUpgrade;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Changes the types of the two product type foreign key columns on measurements to int8.
 */
public class FixMeasurementFkColumns extends AbstractDbFix {

    public final static Logger LOG = Logger.getLogger(FixMeasurementFkColumns.class);

    public FixMeasurementFkColumns() {
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // Both clauses are joined with a comma into one ALTER TABLE statement, so the two
            // columns are changed by the same statement and committed together.
            session
                .createSQLQuery("ALTER TABLE measurements "
                    + SchemaUpgrade.createAlterColumnTypeSqlStatement("density_product_type_id", "int8", null) + ", "
                    + SchemaUpgrade.createAlterColumnTypeSqlStatement("packaging_weight_product_type_id", "int8", null))
                .executeUpdate();
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi tipe tujih ključev na tabeli 'measurements'";
    }
}
