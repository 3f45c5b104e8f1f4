package si.quasara.blagajna.common.util.dbfixes;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.database.DbFixWithGUI;
import si.quasara.common.gui.JDurationField;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * @noinspection ALL
 */
public class FixDates implements DbFixWithGUI {

    private JPanel columnsPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private JDurationField durationField;
    private MgRadioButton increaseRadioButton;
    private MgRadioButton decreaseRadioButton;
    private JOkCancel okCancel;
    private JPanel mainPanel;
    
    public FixDates() {
         $$$setupUI$$$();
    }

    @Override
    public boolean showForm() {
        Session session = HibernateUtils.createSession();
        List<Object[]> list;
        try {
            list = (List<Object[]>) session.createSQLQuery(
                    "SELECT c.table_name, c.column_name \n" +
                    "FROM information_schema.columns c\n" +
                    "JOIN information_schema.tables t ON c.table_name = t.table_name AND c.table_schema = t.table_schema\n" +
                    "WHERE c.table_schema = 'public'\n" +
                    "AND (c.data_type='date' OR c.data_type LIKE 'timestamp%')\n" +
                    "AND t.table_type='BASE TABLE' ORDER BY c.table_name")
                    .list();
        } finally {
            session.close();
        }

        columnsPanel.setLayout(new BoxLayout(columnsPanel, BoxLayout.Y_AXIS));

        for (Object[] row : list) {
            String tableName = (String)row[0];
            String colName = (String)row[1];
            MgCheckBox checkBox = new MgCheckBox(tableName+"."+colName);
            checkBox.setSelected(true);
            columnsPanel.add(checkBox);
        }

        final boolean[] okClicked = {false};
        final MgDialog dialog = new MgDialog(null, "Fix dates", true, mainPanel);
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                okClicked[0] = "OK".equals(e.getActionCommand());
            }
        });

        dialog.setVisible(true);
        return okClicked[0];
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(0);

        List<String> tablesAndColumns = new LinkedList<String>();
        for (Component component : columnsPanel.getComponents()) {
            if (component instanceof MgCheckBox) {
                MgCheckBox checkBox = (MgCheckBox) component;
                String tableAndColumn = checkBox.getText();
                // only the columns the user left ticked are shifted
                if (checkBox.isSelected())
                    tablesAndColumns.add(tableAndColumn);
            }
        }

        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                int i = 0;
                for (String tableAndColumn : tablesAndColumns) {
                    StringTokenizer tokenizer = new StringTokenizer(tableAndColumn, ".");
                    fixDates(session, tokenizer.nextToken(), tokenizer.nextToken());
                    progressCallBack.updateProgress(++i * 100 / tablesAndColumns.size());
                }
                tx.commit();
            } catch (HibernateException e) {
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    private void fixDates(Session session, String tableName, String colName) {
        SQLQuery sqlQuery = session.createSQLQuery("UPDATE " + tableName + " SET " + colName + "=" + colName + (increaseRadioButton.isSelected() ? "+" : "-") + getSqlInterval() + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateIntervalChooser.getDateTimeInterval(), colName));
        DateTimeInterval.Hql.setQueryParameters(sqlQuery, dateIntervalChooser.getDateTimeInterval());
        sqlQuery.executeUpdate();
    }

    private String getSqlInterval() {
        Duration duration = durationField.getDuration();
        return "cast ('"
                +(duration.getYears() == null ? "" : duration.getYears() + " years ")
                +(duration.getMonths() == null ? "" : duration.getMonths() + " months ")
                +(duration.getDays() == null ? "" : duration.getDays() + " days ")
                +(duration.getHours() == null ? "" : duration.getHours() + " hours ")
                +(duration.getMinutes() == null ? "" : duration.getMinutes() + " minutes") + "' AS interval)";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getProgressText() {
        return "Premikam datume...";
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }

    @Override
    public void performAfterCompletion() {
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
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Obdobje:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        durationField = new JDurationField();
        durationField.setRadioButtonsVisible(false);
        mainPanel.add(durationField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Datum:");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        increaseRadioButton = new MgRadioButton();
        increaseRadioButton.setSelected(true);
        increaseRadioButton.setText("povečaj");
        panel1.add(increaseRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        decreaseRadioButton = new MgRadioButton();
        decreaseRadioButton.setText("zmanjšaj");
        panel1.add(decreaseRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("za:");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("V tabelah:");
        mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        scrollPane1.setHorizontalScrollBarPolicy(31);
        mainPanel.add(scrollPane1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        columnsPanel = new JPanel();
        columnsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        scrollPane1.setViewportView(columnsPanel);
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(decreaseRadioButton);
        buttonGroup.add(decreaseRadioButton);
        buttonGroup.add(increaseRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
