/*
 * Lists the numbers of dispatch documents that wrote off stock twice for the same order line and
 * shows them in a dialog. The query runs as plain JDBC over the Hibernate session's connection,
 * and the dialog opens only after the statement and session are closed.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.hibernate.HibernateUtils;

public class ShowDuplicateDispatches extends AbstractDbFix {

  @Override
  public void run(ProgressCallBack progressCallBack) {
    StringBuilder sbuf = new StringBuilder();
    try {
      Session session = HibernateUtils.createSession();
      Statement stmt = null;
      try {
        stmt = session.connection()
            .createStatement();
        // The subquery finds order lines with more than one DISPATCH event line in a non-cancelled
        // event; the outer query returns the distinct document numbers of every event line
        // touching those order lines, and the left join yields null where an event has no dispatch
        // document.
        ResultSet rset = stmt
            .executeQuery("select distinct dd.number from order_event_lines oel\n" +
                "left join dispatch_documents dd ON dd.dispatch_event_id = oel.event_id\n" +
                "where oel.order_line_id IN (\n" +
                "    select oel2.order_line_id\n" +
                "    from order_event_lines oel2\n" +
                "    join order_events oe ON oe.id = oel2.event_id\n" +
                "    where oel2.discriminator='DISPATCH'\n" +
                "    and oe.cancelled=false\n" +
                "    group by oel2.order_line_id\n" +
                "    HAVING count(*) > 1)");
        while (rset.next()) {
          String number = rset.getString(1);
          // Null numbers from the left join are skipped.
          if (!rset.wasNull()) {
            sbuf.append(number).append("\n");
          }
        }
      } finally {
        // The nested finally closes the statement first and still closes the session if that close
        // throws.
        try {
          if (stmt != null) {
            stmt.close();
          }
        } finally {
          session.close();
        }
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    MgDialog dialog = new MgDialog(null, "Dobavnice z dvojnim odpisom zaloge", new JScrollPane(new MgTextArea("Dobavnice z dvojnim odpisom zaloge:\n\n" + sbuf.toString())));
    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
    dialog.setVisible(true);
  }

  @Override
  public String getDescription() {
    return "Prikaže dobavnice z dvojnim odpisom zaloge";
  }
}
