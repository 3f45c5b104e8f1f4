/*
 * Finds orders whose lines share a line number and shows them to the user. run queries order and
 * line-number pairs that occur more than once and loads each order to build a readable entry.
 * Those entries, or any exception, are kept in fields that performAfterCompletion then reports in
 * a dialog. main runs the same check from the command line.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class CheckOrderLineIndex extends AbstractDbFix {
    private static final Logger LOG = Logger.getLogger(CheckOrderLineIndex.class);

    /**
     * run appends to this list without clearing it, and performAfterCompletion sorts it and shows
     * it.
     */
    List<String> invalidOrderNumbers = new ArrayList<>();

    /** Failure of the last run, or null when it completed. */
    private Exception runError;

    @Override
    public void run(ProgressCallBack progressCallBack) {
        runError = null;
        Session session = HibernateUtils.createSession();
        try {
            // Find orders that have more than one line with the same line number
            List<Object[]> rows = session.createSQLQuery("select order_id, line_number from order_lines join orders o on o.id = order_lines.order_id \n" +
                    "where order_id is not null group by o.discriminator, order_lines.order_id, order_lines.line_number having count(*) > 1 \n" +
                    "order by o.discriminator, order_lines.order_id").list();
            if (!rows.isEmpty()) {
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                OrderDAO dao = OrderDAO.getInstance(session);
                for (Object[] row : rows) {
                    // In each row, row[0] is the order id and row[1] is the repeated line number,
                    // in the query's column order.
                    final Order order = dao.findById(((BigInteger)row[0]).longValue(), false);
                    LOG.info(order.getNumber().getFullNumber());
                    // Each entry stands for one repeated line number, so an order with two
                    // repeated numbers is listed twice. The number shown is the stored one plus
                    // one: a stored 2 appears as zap.št: 3.
                    invalidOrderNumbers.add(order.getNumber().getFullNumber() + " (" + dateFormat.format(
                            order.getCreatedTimestamp()) + ", " + order.getDocumentType().toLocalizedString()
                            + ", zap.št: " + ((int)row[1] + 1) + ")");
                }
            }
        } catch (Exception ex) {
            // Any failure is kept so the completion dialog reports that the check did not finish.
            LOG.error("Order line index check failed", ex);
            runError = ex;
            ex.printStackTrace();
        } finally {
            session.close();
        }
    }

    @Override
    public void performAfterCompletion() {
        // An error is reported first, so a partial list gathered before the failure is not shown.
        if (runError != null) {
            MgOptionPane.showMessageDialog(null, "Preverjanje ni uspelo: " + runError);
            return;
        }
        if (!invalidOrderNumbers.isEmpty()) {
            // Entries sort as plain text, which starts with the full order number.
            Collections.sort(invalidOrderNumbers);

            final MultiLineLabelPanel listPanel = new MultiLineLabelPanel(String.join("\n", invalidOrderNumbers));
            // The preferred width is the label's width plus the vertical scroll bar and 4 pixels,
            // so the list fits across without horizontal scrolling. The height stays the pane's
            // default.
            final JScrollPane scrollPane = new JScrollPane(listPanel) {
                @Override
                public Dimension getPreferredSize() {
                    final Component view = getViewport().getView();

                    if (view == null)
                        return super.getPreferredSize();

                    return new Dimension(view.getPreferredSize().width + getVerticalScrollBar().getPreferredSize().width + 4,
                            super.getPreferredSize().height);
                }
            };

            MgOptionPane.showDialog(null, "Naročila z napako:", null, scrollPane,
                    MgOptionPane.MessageType.INFORMATION_MESSAGE, null);
        } else {
            MgOptionPane.showMessageDialog(null, "Ni napak");
        }
    }

    @Override
    public String getDescription() {
        return "Preveri vrstni red vrstic na naročilih";
    }

    /**
     * Loads the application properties, runs the check with no progress callback and exits.
     * performAfterCompletion is not called, so results reach only the log.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            CheckOrderLineIndex checkOrderLineIndex = new CheckOrderLineIndex();
            checkOrderLineIndex.run(null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.exit(0);
    }
}
