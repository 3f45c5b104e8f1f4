/*
 * Writes one numbered CSV row per receiver: five fixed columns, then two columns per product type
 * group holding the gross value and the quantity of that receiver's lines in the group. The group
 * names come from every ProductTypeGroup loaded when the object is created. Both the header and
 * each row walk those names in the same sorted order.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.report.exportbyreceiver.ReportByReceiversDataSource.ReportByReceiversData;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.Pair;

public class VivoLekExportOrderByReceivers extends AbstractReportByReceivers<ReportByReceiversDataSource> {

        private static final String[] HEADER_ROW =
            {"Zap", "Podjetje", "Matična številka", "Uporabnik", "Poraba skupaj"};

        /**
         * The length of this array sets how many header columns each group adds, and that count
         * must match the two values per group appended in getCsvRecordWithValues.
         */
        private static final String[] GROUP_TYPES = {"Poraba", "Število"};

        private String[] headerRow;

        /**
         * This counts the records writeData has already written. buildCsvRecord prints row + 1, so
         * the first record is numbered 1 and the second 2.
         */
        private int row;
        /**
         * Field initializers run after super(data) returns. This list is therefore loaded before
         * the constructor body calls createHeaderRow, but not yet while generateDataSource runs.
         */
        private List<ProductTypeGroup> productTypeGroups = ProductTypeGroupDAO.getAll();

        public VivoLekExportOrderByReceivers(SalesOrder data) {
            super(data);
            // This must come after super(data) and the field initializers, because getGroupColumns
            // reads productTypeGroups.
            createHeaderRow();
        }

        @Override
        @NotNull
        protected ReportByReceiversDataSource generateDataSource(SalesOrder order) {
            return new ReportByReceiversDataSource(order);
        }

        private void createHeaderRow() {
            List<String> columns = new ArrayList<String>(Arrays.asList(HEADER_ROW));
            columns.addAll(getGroupColumns());
            headerRow = columns.toArray(new String[columns.size()]);
        }

        /**
         * The columns keep the sorted group-name order. With groups A and B this gives "A - Poraba", "A -
         * Število", "B - Poraba", "B - Število". The header lines up with getCsvRecordWithValues
         * because that order matches sorted group names, each with "Poraba" before "Število".
         */
        private Set<String> getGroupColumns() {
            Set<String> columns = new LinkedHashSet<String>();
            for(String groupName: getGroupNames()) {
                for(String groupType: GROUP_TYPES) {
                    String column = groupName + " - " + groupType;
                    columns.add(column);
                }
            }
            return columns;
        }

        @Override
        protected String[] getHeaderRow() {
            return headerRow;
        }

        @Override
        protected void writeData(CsvWriter writer) throws IOException {
            for(ReportByReceiversData receiverData: getDataSource().getData().values()) {
                String[] csvRecord = buildCsvRecord(receiverData, null, receiverData.getProductQuantities());
                writer.writeRecord(csvRecord);
                row++;
            }
        }

        protected String[] buildCsvRecord(ReportByReceiversData receiverData, CatalogProduct product,
                                          Map<CatalogProduct, BigDecimal> productQuantities) {
            // The fixed part mirrors the five columns of HEADER_ROW. Its total is the sum of the
            // gross totals with both discounts over all of the receiver's lines.
            String[] csvRecord = new String[] {
                    String.format("%d", row + 1),
                    getDataSource().getOrder().getPurchaser().getName(),
                    receiverData.getRegistrationNumber(),
                    receiverData.getFullName(),
                    I18n.i18n(receiverData.getSumGrossTotal().getAmount())
            };
            return getCsvRecordWithValues(receiverData, csvRecord);
        }

        private String[] getCsvRecordWithValues(ReportByReceiversData receiverData, String[] csvRecord) {
            List<String> csvRecordWithValues = new ArrayList<String>(Arrays.asList(csvRecord));
            for(String groupName: getGroupNames()) {
                Pair<Money, BigDecimal> valueAndQuantity = receiverData.getGroupValueAndQuantity(groupName);
                csvRecordWithValues.add(I18n.i18n(valueAndQuantity.getFirst().getAmount()));
                // longValue drops any fractional part of the quantity. A group with no matching
                // lines gives a zero value and a quantity of 0, not an empty cell.
                csvRecordWithValues.add(String.valueOf(valueAndQuantity.getSecond().longValue()));
            }
            return csvRecordWithValues.toArray(new String[csvRecordWithValues.size()]);
        }

        private Set<String> getGroupNames() {
            // A TreeSet sorts the names and merges groups that share a name, so two groups with
            // the same name add only one pair of columns and one pair of values.
            Set<String> groupNames = new TreeSet<String>();
            for(ProductTypeGroup group: productTypeGroups) {
                groupNames.add(group.getName());
            }
            return groupNames;
        }

}
