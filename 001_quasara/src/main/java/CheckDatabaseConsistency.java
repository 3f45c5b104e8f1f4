/*
 * Finds order events that have a row in more than one event-subtype table, and prints SQL delete
 * statements for each such event. It builds a single query that joins every order to its order
 * events and left-joins each subtype table on the shared event id. Each result row is then scanned
 * for subtype ids that are non-zero. A processing_events row paired with one of its grouped tables
 * counts as a single subtype. main loads the application properties, opens a Hibernate session,
 * runs the check inside a transaction, closes the session and exits.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.common.hibernate.HibernateUtils;

public class CheckDatabaseConsistency {

    private static void checkOrderEvents(Connection connection) throws SQLException {
        // The position in this array fixes the result column: table i is read from column i + 4,
        // after the three fixed columns.
        final String[] tables = new String[] {
                "cancel_events",
                "open_events",
                "close_events",
                "processing_events",
                "receipt_events",
                "dispatch_events",
                "preparation_events",
                "amend_party_summary_events",
                "amend_description_events",
                "amend_sales_channel_events",
                "amend_order_line_events",
                "amend_comment_events",
                "amend_terms_and_conditions_events",
                "consignment_events",
                "quotation_events",
                "invoice_events",
                "advance_payment_events"
        };

        // A processing_events row that sits beside a row in one of its listed tables is expected,
        // so that pair counts as one subtype rather than two.
        final Map<String, String[]> tableGroups = new HashMap<>();
        tableGroups.put(
                "processing_events",
                new String[] {"receipt_events", "dispatch_events", "preparation_events"}
        );

        final StringBuilder sql = new StringBuilder(
                "SELECT orders.id, orders.number, order_events.id"
        );

        for (String table : tables) {
            // Each alias is the table name plus "_id", and the scan later trims the last three
            // characters off it, so "cancel_events_id" becomes "cancel_events".
            sql.append(", ").append(table).append(".id AS ").append(table).append("_id");
        }

        sql
                .append(" FROM orders ")
                .append("JOIN order_events ON order_events.order_id = orders.id ");

        for (String table : tables) {
            // Left joins keep every order event even where a table has no matching row, in which
            // case that table's id column is NULL.
            sql.append(" LEFT JOIN ").append(table).append(" ON ").append(table).append(".id = order_events.id");
        }

        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql.toString())) {
            ResultSetMetaData data = rs.getMetaData();

            while (rs.next()) {
                long orderId = rs.getLong(1);
                String orderNumber = rs.getString(2);
                long orderEventId = rs.getLong(3);

                List<String> nonNullColumns = new ArrayList<>();
                for (int i = 0; i < tables.length; i++) {
                    // getLong returns 0 for SQL NULL, so a zero here is read as the event having
                    // no row in that table.
                    if (rs.getLong(i + 4) != 0) {
                        String columnName = data.getColumnName(i + 4);
                        nonNullColumns.add(columnName.substring(0, columnName.length() - 3));
                    }
                }

                int nonNullColumnsCount = nonNullColumns.size();
                // The labelled break stops after the first grouped match, so the count drops by at
                // most one. For example, processing and receipt go from 2 to 1 and are not
                // reported, while processing, receipt and dispatch go from 3 to 2 and are
                // reported.
                if (nonNullColumnsCount > 1) {
                    outerLoop:
                    for (String nonNullColumn1 : nonNullColumns) {
                        if (tableGroups.containsKey(nonNullColumn1)) {
                            for (String nonNullColumn2 : nonNullColumns) {
                                for (String groupColumn : tableGroups.get(nonNullColumn1)) {
                                    if (nonNullColumn2.equals(groupColumn)) {
                                        nonNullColumnsCount--;
                                        break outerLoop;
                                    }
                                }
                            }
                        }
                    }
                }

                // The description lines start with "--", so the whole printout can be run as an
                // SQL script. The script deletes the event from every table found, including both
                // members of a grouped pair.
                if (nonNullColumnsCount > 1) {
                    System.out.println("-- ==========================================");
                    System.out.println("-- Order id: " + orderId + "; O: " + orderNumber + "; ; OEid: " + orderEventId);
                    for (String nonNullColumn : nonNullColumns) {
                        System.out.println("-- " + nonNullColumn);
                    }
                    for (String nonNullColumn : nonNullColumns) {
                        System.out.println("delete from " + nonNullColumn + " where id = " + orderEventId + ";");
                    }
                }
            }
        }
    }

    /**
     * The transaction is committed even though the check only reads. The session is closed in
     * finally, and System.exit(0) runs after either caught exception has been printed.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                checkOrderEvents(session.connection());
                tx.commit();
            } finally {
                session.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.exit(0);


    }

}
