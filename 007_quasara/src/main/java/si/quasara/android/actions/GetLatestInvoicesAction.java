/*
 * Lists the invoices from the DAO's search interval as CSV, one record per invoice. execute opens
 * a Hibernate session, picks the order scope from the user's privilege through getMode, fetches
 * the entries and writes twelve fields for each, with formatTimestamp and getPaymentMethodsCodes
 * shaping two of them. The session is closed in a finally block whatever the outcome.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class GetLatestInvoicesAction extends WriteAction {

    private final Map<String, String> attributes;
    private User user;

    public GetLatestInvoicesAction(CsvWriter csvWriter, Map<String, String> attributes, User user) {
        super(csvWriter);
        this.attributes = attributes;
        this.user = user;
    }

    @Override
    public void execute() throws IOException {
        // Closed in the finally block below, so a failed query or an IOException from the writer
        // still releases the session.
        Session session = HibernateUtils.createSession();
        try {
            SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
            // The interval is chosen by the DAO rather than passed in by the caller.
            DateTimeInterval dateInterval = dao.createSearchDateInterval();
            List<PosOrderTableEntry> invoices = dao.findInvoices(null, getMode(), dateInterval);
            for (PosOrderTableEntry invoice : invoices) {
                csv.write(String.valueOf(invoice.getId()));
                csv.write(invoice.getServicePoints());
                csv.write(invoice.getSalesAgentName());
                csv.write(invoice.getDocumentAndNumber().toString());
                // A missing gross total is written as "0" here and as an empty currency code in
                // the ninth field, so each record still has twelve columns.
                csv.write(invoice.getGrossTotal() == null? String.valueOf(BigDecimal.ZERO) :
                        String.valueOf(invoice.getGrossTotal().getAmount()));
                csv.write(invoice.getComment());
                csv.write(StringUtils.build(invoice.getServicePointIds(), ","));
                csv.write(invoice.getPaymentMethods());
                csv.write(invoice.getGrossTotal() == null? "" : invoice.getGrossTotal().getCurrency().getCode());
                csv.write(String.valueOf(invoice.getOrderId()));
                csv.write(formatTimestamp(invoice.getTimestamp()));
                // The last field gives the payments as method codes, while the eighth field holds
                // the entry's own payment-method text.
                csv.write(getPaymentMethodsCodes(invoice));
                csv.endRecord();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Collects the code of each payment's method in payment order and passes them to
     * StringUtils.build with a comma separator; every payment must carry a payment method, or
     * getCode cannot be reached.
     */
    private String getPaymentMethodsCodes(PosOrderTableEntry invoice) {
        List<String> codes = new ArrayList<String>();
        for (Payment payment : invoice.getPayments()) {
            codes.add(payment.getPaymentMethod().getCode());
        }
        return StringUtils.build(codes, ",");
    }

    @NotNull
    private SalesOrderDAO.Mode getMode() {
        if (user.hasPrivilege(Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS)) {
            return SalesOrderDAO.Mode.ALL_PROCESSED_ORDERS;
        } else {
            return SalesOrderDAO.Mode.MY_PROCESSED_ORDERS;
        }
    }

    /**
     * An invoice from today shows only hour and minute, while an older one shows the short date
     * and time.
     */
    private String formatTimestamp(Date timestamp) {
        return I18n.i18n(timestamp, DateUtils.isToday(timestamp) ? DateFormatKey.HOUR_MINUTE : DateFormatKey.SHORT_DATETIME);
    }
}
