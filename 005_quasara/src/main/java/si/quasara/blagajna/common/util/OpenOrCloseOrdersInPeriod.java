package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Open or close all orders in the given period.
 */
public class OpenOrCloseOrdersInPeriod extends JPanel implements ActionComponent {

    private JClose closeButton;
    private JPanel mainPanel;
    private JDateIntervalChooser datePeriodField;
    private MgButton closeOrdersButton;
    private MgButton openOrdersButton;

    public OpenOrCloseOrdersInPeriod() {
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        add(mainPanel);

        openOrdersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openOrCloseOrders(datePeriodField.getDateTimeInterval(), false);
            }
        });

        closeOrdersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openOrCloseOrders(datePeriodField.getDateTimeInterval(), true);
            }
        });

        closeButton.addActionListener(new ForwardingActionListener(this, true, "Close"));
    }

    private void openOrCloseOrders(final DateTimeInterval dateInterval, final boolean closeOrders) {
        setButtonsEnabled(false);
        JInternalFrame frame = MgWidgetUtils.getAncestorOfClass(JInternalFrame.class, this);
        frame.pack();
        LongRunningTaskUtils.runTask(this, new InterruptibleLongRunningTask() {
            volatile boolean interrupt = false;

            @Override
            public void interrupt(SwingWorker worker) {
                interrupt = true;
            }

            @Override
            public void run(ProgressCallBack progressCallBack) {
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    Query q = session.createQuery("FROM SalesOrder" +
                            DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "createdTimestamp"));
                    DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
                    List<SalesOrder> orders = q.list();
                    int progress = 0;
                    progressCallBack.updateProgress(0);
                    for (SalesOrder order : orders) {
                        progress++;
                        if (closeOrders && order.hasClosableStatus()) {
                            order.closeIfPossible();
                            order.save(session);
                        } else if (!closeOrders && order.getStatus() == OrderStatus.CLOSED) {
                            order.reopen("");
                            order.save(session);
                        }
                        progressCallBack.updateProgress(progress * 100 / orders.size());
                        if (interrupt) {
                            break;
                        }
                    }
                    if (interrupt) {
                        tx.rollback();
                    } else {
                        tx.commit();
                    }
                } finally {
                    session.close();
                }
            }

            @Override
            public String getTitle() {
                return I18n.i18n("OpenOrCloseOrdersInPeriod.RunningTitle", "Running...");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("OpenOrCloseOrdersInPeriod.RunningMessage", "Opening or closing orders");
            }

            @Override
            public String getMinorText() {
                return null;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {
                setButtonsEnabled(true);
            }
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        openOrdersButton.setEnabled(enabled);
        closeOrdersButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    {
        // GUI initializer generated by IntelliJ IDEA GUI Designer
        // >>> IMPORTANT!! <<<
        // DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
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
        mainPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        datePeriodField = new JDateIntervalChooser();
        mainPanel.add(datePeriodField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel periodLabel = new MgLabel();
        periodLabel.setText("Period:");
        periodLabel.setZz_i18n("Util.OpenOrCloseOrdersInPeriod.PeriodLabel");
        mainPanel.add(periodLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        openOrdersButton = new MgButton();
        openOrdersButton.setActionCommand("OpenOrders");
        openOrdersButton.setText("Open orders");
        openOrdersButton.setZz_i18n("Util.OpenOrCloseOrdersInPeriod.OpenOrdersButton");
        mainPanel.add(openOrdersButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeOrdersButton = new MgButton();
        closeOrdersButton.setActionCommand("CloseOrders");
        closeOrdersButton.setText("Close orders");
        closeOrdersButton.setZz_i18n("Util.OpenOrCloseOrdersInPeriod.CloseOrdersButton");
        mainPanel.add(closeOrdersButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        closeButton = new JClose();
        mainPanel.add(closeButton, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
