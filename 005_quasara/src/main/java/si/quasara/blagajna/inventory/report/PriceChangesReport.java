/*
 * Supplies a Jasper price-changes report. The constructor keeps the records, interval, inventory
 * and price list. getParameters turns the interval ends, the print time, the current user's party
 * name, and the inventory and price-list names into report parameters. getDataSource walks the
 * record list, and each field is read from the current record by the report field's name, so the
 * report's field names must match readable properties of PriceChangeRecord.
 */
package si.quasara.blagajna.inventory.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.PriceChangeRecord;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ReflectionUtils;

public class PriceChangesReport extends AbstractReportData{
    private List<PriceChangeRecord> data;
    private DateTimeInterval dateInterval;
    private Inventory inventory;
    private PriceList priceList;

    /**
     * The list is stored by reference, not copied, so it is read as it stands when the report is
     * filled.
     */
    public PriceChangesReport(List<PriceChangeRecord> data, DateTimeInterval dateInterval, Inventory inventory, PriceList priceList) {
        super("/si/quasara/blagajna/inventory/report/PriceChangesReport.jasper",
              I18n.i18n("PriceChangesReport.Title", "Price changes report"));
        this.data = data;
        this.dateInterval = dateInterval;
        this.inventory = inventory;
        this.priceList = priceList;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("fromDate", dateInterval.getFromDate());
        parameters.put("toDate", dateInterval.getToDate());
        // Taken at each call, so it marks when the parameters were built.
        parameters.put("printTimestamp", new Date());
        parameters.put("printedByUser", User.currentUser().getParty().getName());
        parameters.put("inventory", inventory.getName());
        parameters.put("priceList", priceList.getName());
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call starts a new iterator, so filling the report again reads every record from the
        // start.
        return new MyDataSource(data);
    }

    private class MyDataSource implements JRDataSource {
        private Iterator<PriceChangeRecord> iterator;
        private PriceChangeRecord record;

        private MyDataSource(List<PriceChangeRecord> data) {
            this.iterator = data.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (!iterator.hasNext()) {
                return false;
            }
            // Holds the row for the getFieldValue calls that follow; at the end of the list false
            // is returned and the last record stays put.
            record = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Only meaningful after next has returned true; before that, record is still null.
            return ReflectionUtils.getValueFromGetter(record, field.getName());
        }
    }
}
