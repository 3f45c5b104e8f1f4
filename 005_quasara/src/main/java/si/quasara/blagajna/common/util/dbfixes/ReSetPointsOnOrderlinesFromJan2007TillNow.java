/*
 * Overwrites order_lines.points with the points of a catalog product that has the same product
 * type, for lines created between a fixed start date and now. The update runs in one transaction,
 * which is rolled back on a UserException.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class ReSetPointsOnOrderlinesFromJan2007TillNow extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(DbFix.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {

        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {

                // LIMIT 1 without ORDER BY picks an arbitrary catalog product when a type has
                // several. A type with no catalog product makes the subquery NULL, so those lines
                // get NULL points.
                session.createSQLQuery("UPDATE order_lines SET points = " +
                        "(SELECT points FROM catalog_products WHERE catalog_products.product_type_id = order_lines.product_type_id LIMIT 1) " +
                        "WHERE created_timestamp BETWEEN '2007.01.01' AND now();")
                        .executeUpdate();

                tx.commit();
            } catch (UserException ex) {
                tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Nastavi točke na orderlineih na točke, ki so trenutno na povezanih catalog productih. Deluje samo če imajo ProductTypi samo 1 CatalogType.";
    }
}
