package si.quasara.blagajna.common.util.dbfixes;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DummyProgressCallBack;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.database.DbFix;
import si.quasara.common.database.DbFixWithGUI;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.BatchedEntityProcess;
import si.quasara.common.util.DateUtils;

public class FixAcceptedPayments implements DbFixWithGUI {

    public static final Logger LOG = Logger.getLogger(DbFix.class);

    private DateTimeInterval dateInterval;
    private boolean withNoPaymentsOnly;
    private long paymentMethodId;
    private Boolean returnValue;
    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalField;
    private MgCheckBox withNoPaymentsOnlyCheckBox;
    private MgComboBox paymentMethodField;
    private JOkCancel okCancel;

    public FixAcceptedPayments() {
        $$$setupUI$$$();
        paymentMethodField.setRenderer(MgListCellRenderer.createNameRenderer());
        Session session = HibernateUtils.createSession();
        try {
            List<IdNameSummary> summaries = new ArrayList<IdNameSummary>();
            for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findAll())
                summaries.add(new IdNameSummary(paymentMethod.getId(), paymentMethod.getName()));
            paymentMethodField.addItems(summaries);
        } finally {
            session.close();
        }
    }

    public FixAcceptedPayments(DateTimeInterval dateInterval, boolean withNoPaymentsOnly) {
        $$$setupUI$$$();
        this.dateInterval = dateInterval;
        this.withNoPaymentsOnly = withNoPaymentsOnly;
        this.paymentMethodId = GlobalSettings.getInstance().getDefaultPaymentMethod().getId();
    }

    @Override
    public boolean showForm() {
        final MgDialog dialog = new MgDialog(null, I18n.i18n("FixAcceptedPayments.Title",
                "Fix Accepted Payments"), mainPanel);
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    if (dateIntervalField.getDateTimeInterval() == null
                            || dateIntervalField.getFromDate() == null || dateIntervalField.getToDate() == null) {
                        UserExceptionDialog.showError(mainPanel, "Date interval should not be empty!");
                        return;
                    }
                    returnValue = true;
                } else if ("Cancel".equals(e.getActionCommand())) {
                    dialog.dispose();
                    returnValue = false;
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
        if (!Boolean.TRUE.equals(returnValue))
            return false;
        this.dateInterval = dateIntervalField.getDateTimeInterval();
        this.withNoPaymentsOnly = withNoPaymentsOnlyCheckBox.isSelected();
        this.paymentMethodId = ((IdNameSummary) paymentMethodField.getSelectedItem()).getId();
        return true;
    }

    @Override
    public void run(final ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Query q = session.createQuery(
                    "SELECT o.id\n"
                    + "FROM Invoice i\n"
                    + "JOIN i.order o\n"
                    + "WHERE i.cancelled = false "
                    + DateTimeInterval.Hql.createDateIntervalCondition(" AND ", dateInterval, "i.documentTimestamp")
                    + (withNoPaymentsOnly
                    ? " AND i.paidTotalAmount = 0 AND i.grossTotal.amount > 0 "
                    : " AND i.paidTotalAmount < i.grossTotal.amount")
            );
            DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
            List<Long> ids = q.list();
            final int total = ids.size();

            BatchedEntityProcess<Order> process = new BatchedEntityProcess<Order>(ids, 1000, session, Order.class, 1000) {
                int processed = 0;
                private PaymentMethod paymentMethod;

                @Override
                public void run(Order order, Session session) {
                    Money paidAmount = order.getPaidTotal();
                    Money orderAmount = order.getGrossTotalWithBothDiscounts();
                    if (orderAmount.compareTo(paidAmount) == 0) {
                        processed++;
                        progressCallBack.updateProgress(processed * 100 / total);
                        return;
                    }

                    Money paymentDifference = orderAmount.subtract(paidAmount);
                    List<Payment> payments = new ArrayList<Payment>(order.getPayments());
                    for (Payment payment : payments) {
                        if (paymentDifference.isZero()) {
                            break;
                        }

                        Money moneyPaid = payment.getMoneyPaidInOrderCurrency();
                        Money newMoneyPaid = moneyPaid.add(paymentDifference);
                        AcceptedPayment newPayment = null;
                        if (newMoneyPaid.getAmount().signum() == 1) {
                            newPayment = new AcceptedPayment(
                                    order, payment.getUser(), payment.getInvoice(),
                                    payment.getPaymentMethod(), newMoneyPaid, null,
                                    newMoneyPaid, payment.getWorkstation());
                            paymentDifference = paymentDifference.subtract(newMoneyPaid);
                        }

                        order.replacePayment(payment, newPayment, session);
                        paymentDifference = paymentDifference.add(moneyPaid);
                    }

                    if (paymentDifference.isPositive()) {
                        Invoice invoice = order.getValidInvoice();
                        if (invoice != null) {
                            Money newMoneyPaid = paymentDifference;
                            AcceptedPayment newPayment = new AcceptedPayment(order, invoice.getUser(),
                                    invoice, paymentMethod, newMoneyPaid, null,
                                    newMoneyPaid, invoice.getWorkstation(),
                                    invoice.getEventTimestamp());
                            order.replacePayment(null, newPayment, null);
                        }
                    }

                    order.save(session);
                    processed++;
                    progressCallBack.updateProgress(processed * 100 / total);
                }

                @Override
                protected void doBeforeBlock() {
                    paymentMethod = (PaymentMethod) session.get(PaymentMethod.class, paymentMethodId);
                }
            };
            process.start();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Doda manjkajoča plačila, kjer se ne ujemajo z zneski računov";
    }

    @Override
    public String getProgressText() {
        return null;
    }

    @Override
    public boolean isProgressTextVisible() {
        return false;
    }

    @Override
    public void performAfterCompletion() {
    }

    public static void main(String[] args) {
        try {
            Application.loadProperties();

            // The session factory's proxies read the settings, which are the placeholder ones until the program runs.
            Session session = HibernateUtils.createSession();
            Application.setRunning(true);
            try {
                Globals.getInstance().setSession(session, false);
                Globals.getInstance().setWorkstation(WorkstationDAO.getInstance(session).findByCode(Configuration.getProperty("workstation.code")));
                User user = UserDAO.getInstance(session).findByUsername("mgpadmin");
                Globals.getInstance().setUser(user);
                Globals.getInstance().loadMissingEntities();
                Application.initApplication(null);

                FixAcceptedPayments fixAcceptPaymentEvents = new FixAcceptedPayments(
                        new DateTimeInterval(DateUtils.createDate(2000, Calendar.JANUARY, 1), DateUtils.createDate(2008, Calendar.MAY, 23)), true);
                fixAcceptPaymentEvents.run(new DummyProgressCallBack());
            } finally {
                session.close();
            }
            System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalField = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Period:");
        mgLabel1.setZz_i18n("FixAcceptedPayments.PeriodLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        withNoPaymentsOnlyCheckBox = new MgCheckBox();
        withNoPaymentsOnlyCheckBox.setText("only those with no payments");
        withNoPaymentsOnlyCheckBox.setZz_i18n("FixAcceptedPayments.WithNoPaymentsOnlyLabel");
        mainPanel.add(withNoPaymentsOnlyCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Payment method:");
        mgLabel2.setZz_i18n("FixAcceptedPayments.PaymentMethodLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentMethodField = new MgComboBox();
        mainPanel.add(paymentMethodField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
