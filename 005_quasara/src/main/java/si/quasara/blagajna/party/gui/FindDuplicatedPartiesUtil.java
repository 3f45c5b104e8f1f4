/*
 * Feeds a Jasper report listing parties whose VAT numbers match once non-digits are removed. The
 * constructor fixes the compiled report path and window title and stores the search type.
 * getParameters supplies the header values. Each getDataSource call builds a new MyDataSource,
 * which runs the query at once over the session from AbstractReportData. Jasper then calls next
 * and getFieldValue alternately, and the data source keeps only the current row.
 */
package si.quasara.blagajna.party.gui;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class FindDuplicatedPartiesUtil extends AbstractReportData {

    private FindDuplicatedPartiesType type;

    public FindDuplicatedPartiesUtil(FindDuplicatedPartiesType type) {
        super(
                "/si/quasara/blagajna/party/report/FindDuplicatedPartiesUtil.jasper",
                I18n.i18n("FindDuplicatedPartiesUtil.WindowTitle", "Find duplicated parties")
        );
        this.type = type;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String,Object> parameters = new HashMap<String, Object>();
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        // type must be non-null here, or toLocalizedString throws a NullPointerException.
        parameters.put("type", type.toLocalizedString());
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {

        private Iterator iterator;
        private Object[] row;

        public MyDataSource() {
            // Self-join of non-deleted parties that have non-empty VAT numbers, comparing digits
            // only, so SI12345678 and 12345678 count as a match. The p1 != p2 test stops a party
            // from matching itself. Grouping by the raw number and name collapses the repeated
            // rows a party gets when it matches several others. Ordering by the digits keeps each
            // duplicate group together.
            Query query = FindDuplicatedPartiesUtil.this.getSession().createQuery(
                    "SELECT p1.vatNumber, p1.name\n" +
                    "FROM Party p1, Party p2\n" +
                    "WHERE p1.vatNumber IS NOT null AND p1.vatNumber != '' AND p1.deleted = false " +
                    "AND p2.vatNumber IS NOT null AND p2.vatNumber != '' AND p2.deleted = false " +
                    "AND regexp_replace(p1.vatNumber, '[^0-9]', '', 'g') = regexp_replace(p2.vatNumber, '[^0-9]', '', 'g') AND p1 != p2 " +
                    "GROUP BY p1.vatNumber, p1.name " +
                    "ORDER BY regexp_replace(p1.vatNumber, '[^0-9]', '', 'g')"
            );
            // Each element is an Object[] holding vatNumber and then name, in the SELECT order.
            iterator = query.iterate();
        }

        @Override
        public boolean next() throws JRException {
            if (!iterator.hasNext()) {
                return false;
            }

            row = (Object[]) iterator.next();

            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if ("vatNumber".equals(field.getName())) {
                // Prints the digits-only form, the same value the rows are matched and ordered by.
                // Rows in one group therefore show the same number even when their stored formats
                // differ.
                return StringUtils.extractDigits((String) row[0]);
            }

            if ("partyName".equals(field.getName())) {
                return row[1];
            }

            // Any other field name gets null rather than an error.
            return null;
        }
    }
}
