/*
 * Collects a one-year payment summary from every customer database listed in a central registry
 * and writes it to a single spreadsheet. getAllDatabaseIps reads the host list. A fixed thread
 * pool then lists the advantik_ databases on each host and queries each one, and each database's
 * PaymentsAnalyticsRow goes into a shared synchronized map keyed by "host/database". The main
 * thread polls the shared futures list until every task is done, then takes the union of payment
 * method names so all exported rows have the same columns. Hosts or databases that fail are logged
 * and left out of the export.
 */
package si.quasara.blagajna.common;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.excel.AbstractExporter;
import si.quasara.importexport.excel.ExcelExporter;
import si.quasara.importexport.excel.Row;

public class QuasaraCustomerDatabaseManager {

    private final static Logger LOG = Logger.getLogger(QuasaraCustomerDatabaseManager.class);

    /**
     * Util method querying database for CustomerDatabases.
     */
    public static void main(String[] args) {
        runQueryOnAllCustomerDatabases();
    }

    public static void runQueryOnAllCustomerDatabases() {
        // filled concurrently by the worker threads
        Map<String, PaymentsAnalyticsRow> results = Collections.synchronizedMap(new HashMap<>());

        // Both the host-level tasks and the per-database tasks they submit run in this pool of 100
        // threads.
        final ExecutorService executorService = Executors.newFixedThreadPool(100);
        // Host tasks append database tasks while the main thread polls this list, hence the
        // synchronized wrapper; raw Future because Runnable and Callable tasks are mixed.
        List<Future> futures = Collections.synchronizedList(new ArrayList());

        for (final CustomerDatabase customerDatabase : getAllDatabaseIps()) {
            futures.add(executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If listing fails, the whole host is skipped; the outer catch only logs
                        // it.
                        final List<String> advantikDatabaseNames = getAdvantikDatabaseNames(customerDatabase.getIp(), 5432);
                        for (final String advantikDatabaseName : advantikDatabaseNames) {
                            // Each database task is added before its host task returns, so the
                            // polling loop can never see every future done while database tasks
                            // are still missing from the list.
                            futures.add(executorService.submit(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    Connection conn;
                                    try {
                                        conn = DriverManager.getConnection("jdbc:postgresql://" + customerDatabase.getIp() + "/" + advantikDatabaseName, AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
                                    } catch (SQLException e) {
                                        LOG.warn("Could not connect to " + customerDatabase.getIp() + "/" + advantikDatabaseName, e);
                                        // A database that refuses the connection is logged and
                                        // simply absent from results.
                                        return null;
                                    }
                                    try {
                                        // One result row per payment method name: column 1 the
                                        // summed amount, column 2 the payment count, limited to
                                        // one payment type and a fixed one-year window.
                                        ResultSet rset = conn.createStatement()
                                                .executeQuery("select sum(p.money_paid_in_order_currency_amount), count(p), pm.name from payments p join payment_methods pm on pm.id = p.payment_method_id where p.type = 'A' and p.timestamp between '2021-01-01 00:00' and '2021-12-31 23:59' group by pm.name");

                                        String ipAndDatabaseName = customerDatabase.getIp() + "/" + advantikDatabaseName;
                                        LOG.info(ipAndDatabaseName + ": data acquired.");
                                        PaymentsAnalyticsRow analyticsRow = new PaymentsAnalyticsRow(ipAndDatabaseName);
                                        // The row is registered before reading, so a database with
                                        // no matching payments still appears in the export with
                                        // zero cells.
                                        results.put(ipAndDatabaseName, analyticsRow);

                                        while (rset.next()) {
                                            String methodName = rset.getString(3);
                                            // Only methods whose lowercased name contains one of
                                            // these substrings are kept, so other methods never
                                            // become columns; a null name throws here and the
                                            // catch treats the database as failed.
                                            if (!(methodName.toLowerCase().contains("kartica")
                                                    || methodName.toLowerCase().contains("kartice")
                                                    || methodName.toLowerCase().contains("visa")
                                                    || methodName.toLowerCase().contains("mastercard")
                                                    || methodName.toLowerCase().contains("maestro")
                                                    || methodName.toLowerCase().contains("gotovina"))) {
                                                continue;
                                            }
                                            analyticsRow.addValues(methodName, rset.getBigDecimal(1), rset.getInt(2));
                                        }

                                    } catch (Exception e) {
                                        LOG.warn("Could not get data from " + customerDatabase.getIp() + "/" + advantikDatabaseName, e);
                                        // Dropping the partly filled row means a database is
                                        // either fully reported or absent.
                                        results.remove(customerDatabase.getIp() + "/" + advantikDatabaseName);
                                    } finally {
                                        conn.close();
                                    }
                                    return null;
                                }
                            }));
                        }
                    } catch (SQLException e) {
                        LOG.warn("Could not get database names from " + customerDatabase.getIp() + ": " + e);
                    }
                }
            }));
        }

        // Polls every 2 s and ends only when every future, including those added later by host
        // tasks, is done.
        while (!futuresDone(futures)) {
            try {
                LOG.info("Sleeping 2s.");
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // All tasks have finished by now, so shutdown only releases the idle threads.
        executorService.shutdown();

        LOG.info("Exporting excel...");

        // The union defines the columns. Example: database A has methods X and Y, B has Y and Z,
        // so the columns are X, Y and Z, and A shows zero for Z; HashSet gives no fixed column
        // order.
        Set<String> allMethodNames = new HashSet<>();
        for (PaymentsAnalyticsRow analyticsRow : results.values()) {
            allMethodNames.addAll(analyticsRow.getAllMethodNames());
        }
        // Used only for the sheet title, matching the window in the payment query.
        DateTimeInterval dateInterval = DateTimeInterval.createInstance(DateUtils.createDate(2021, 0, 1), DateUtils.createDate(2021, 11, 31, 23, 59));
        PaymentAnalyticsExporter exporter = new PaymentAnalyticsExporter(dateInterval, new ArrayList<>(allMethodNames));
        try {
            // The file is written relative to the working directory, and an I/O failure is only
            // printed.
            exporter.exportToExcelFile(new File("payments_export_2021.xls"), new ArrayList<>(results.values()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean futuresDone(List<Future> futures) {
        // workers keep adding to the list while it is iterated here
        synchronized (futures) {
            for (Future future : futures) {
                if (!future.isDone()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One registry row; null fields become empty strings, so matches and toString never meet null.
     */
    public static class CustomerDatabase {
        public String partyName;
        public String comment;
        public String ip;

        private CustomerDatabase(String partyName, String comment, String ip) {
            this.partyName = StringUtils.emptyIfNull(partyName);
            this.comment = StringUtils.emptyIfNull(comment);
            this.ip = StringUtils.emptyIfNull(ip);
        }

        public String getPartyName() {
            return partyName;
        }

        public String getComment() {
            return comment;
        }

        public String getIp() {
            return ip;
        }

        /**
         * Case-insensitive substring search over all three fields; searchString must not be null.
         */
        public boolean matches(String searchString) {
            searchString = searchString.toLowerCase();
            return partyName.toLowerCase().contains(searchString) ||
                    comment.toLowerCase().contains(searchString) ||
                    ip.toLowerCase().contains(searchString);
        }

        @Override
        public String toString() {
            return partyName + " (" + ip + ")";
        }
    }

    /**
     * Column 1 combines the party name with its related supplier names, column 2 is the
     * workstation name and column 3 its service address, ordered by party name; an SQLException
     * aborts the whole run as an unchecked exception.
     */
    public static List<CustomerDatabase> getAllDatabaseIps() {
        List<CustomerDatabase> list = new ArrayList<>();
        try {
            Connection conn = DriverManager.getConnection("jdbc:postgresql://192.168.57.1/advantik_quasara", AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
            try {
                ResultSet rset = conn.createStatement()
                        .executeQuery("SELECT p.name || ' - ' ||\n" +
                                "    (SELECT aggr_concat(DISTINCT pp.name)\n" +
                                "    FROM parties pp \n" +
                                "    JOIN party_relationships pr ON pp.id = pr.supplier_party_id AND pr.type_id = 3000\n" +
                                "    WHERE pr.client_party_id = p.id), cw.name, cw.service_ip_address\n" +
                                "FROM customer_workstations cw\n" +
                                "JOIN party_roles pr ON pr.id = cw.quasara_customer_id\n" +
                                "JOIN parties p ON p.id = pr.party_id\n" +
                                "WHERE cw.service_ip_address IS NOT NULL AND cw.service_ip_address != ''\n" +
                                "ORDER BY p.name");
                while (rset.next()) {
                    String ip = rset.getString(3);
                    // Only hosts within one fixed address prefix are kept; the query already
                    // excludes null and empty addresses.
                    if (ip.startsWith("10.200.")) {
                        list.add(new CustomerDatabase(rset.getString(1), rset.getString(2), ip));
                    }
                }
            } finally {
                conn.close();
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> getAdvantikDatabaseNames(String databaseHost, int databasePort) throws SQLException {
        // Lists databases through the server's postgres maintenance database; the caller owns the
        // returned list and the connection is closed either way.
        Connection conn = DriverManager.getConnection("jdbc:postgresql://" + databaseHost + "/postgres", AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
        try {
            ResultSet rset = conn.createStatement()
                    .executeQuery("SELECT datname FROM pg_database WHERE datname LIKE 'advantik_%' ORDER BY datname");

            List<String> databaseNames = new ArrayList<>();
            while (rset.next()){
                String databaseName = rset.getString(1);
                databaseNames.add(databaseName);
            }
            return databaseNames;
        } finally {
            conn.close();
        }
    }

    /**
     * Per-database totals keyed by method name; addValues keeps both maps on the same key set.
     */
    private static class PaymentsAnalyticsRow {
        String databaseName;
        Map<String, Money> paymentsAmountByMethod = new HashMap<>();
        Map<String, Integer> paymentsCountByMethod = new HashMap<>();

        public PaymentsAnalyticsRow(String databaseName) {
            this.databaseName = databaseName;
        }

        /**
         * Repeated method names accumulate. Example: ("X", 10.00, 2) then ("X", 5.50, 1) gives
         * 15.50 and 3.
         */
        public void addValues(String methodName, BigDecimal amount, int count) {
            if (!paymentsAmountByMethod.containsKey(methodName)) {
                paymentsAmountByMethod.put(methodName, Money.ZERO);
            }
            if (!paymentsCountByMethod.containsKey(methodName)) {
                paymentsCountByMethod.put(methodName, 0);
            }
            paymentsAmountByMethod.put(methodName, paymentsAmountByMethod.get(methodName).add(new Money(amount)));
            paymentsCountByMethod.put(methodName, paymentsCountByMethod.get(methodName) + count);
        }

        /**
         * A method this database never reported yields zero, so every exported row can fill every
         * column.
         */
        public Money getAmountFor(String methodName) {
            return (Money) ObjectUtils.coalesce(new Money[]{paymentsAmountByMethod.get(methodName), Money.ZERO});
        }

        public Integer getCountFor(String methodName) {
            return (Integer) ObjectUtils.coalesce(new Integer[]{paymentsCountByMethod.get(methodName), 0});
        }

        public Set<String> getAllMethodNames() {
            // Returns the live key set of the count map, not a copy.
            return paymentsCountByMethod.keySet();
        }

        public String getDatabaseName() {
            return databaseName;
        }
    }

    /**
     * Writes one header row, then one row per database: its name followed by an amount and count
     * pair for each method.
     */
    private static class PaymentAnalyticsExporter extends AbstractExporter<PaymentsAnalyticsRow> {

        private DateTimeInterval dateTimeInterval;

        private List<String> allMethodNames;

        public PaymentAnalyticsExporter(DateTimeInterval dateTimeInterval, List<String> allMethodNames) {
            this.dateTimeInterval = dateTimeInterval;
            this.allMethodNames = allMethodNames;
        }

        protected String getSheetTitle() {
            return "Payments analytics for " + dateTimeInterval.toString();
        }

        @Override
        protected Row convertToRow(PaymentsAnalyticsRow paymentsAnalyticsRow) {
            Row row = new Row();
            row.addCell(paymentsAnalyticsRow.getDatabaseName());
            // Iterates the same list as addHeaderRow, so the cells line up with the header
            // columns.
            for (String methodName : allMethodNames){
                row.addCell(paymentsAnalyticsRow.getAmountFor(methodName).getAmount());
                row.addCell(paymentsAnalyticsRow.getCountFor(methodName));
            }
            return row;
        }

        protected void addHeaderRow(ExcelExporter exporter) {
            exporter.addRow();
            exporter.addColumn("IP/database");
            for (String methodName : allMethodNames){
                exporter.addColumn(methodName + " (Amount)");
                exporter.addColumn(methodName + " (Count)");
            }
        }
    }
}
