package si.quasara.blagajna.common.util.export.normasoft;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class ExportNormasoftEurotasConsumption extends JPanel implements ActionComponent {

    private static final String FILE_NAME_PREFIX = "poraba_";
    private static final String FILE_NAME_EXTENSION = ".json";

    private JDateIntervalChooser dateIntervalChooser;
    private MgFileBrowseField outputFileBrowseField;
    private JPanel mainPanel;
    private JOkCancel okCancel;


    public ExportNormasoftEurotasConsumption() {
        super(new BorderLayout(5, 5));

        $$$setupUI$$$();

        outputFileBrowseField.setMode(JFileChooser.DIRECTORIES_ONLY);
        outputFileBrowseField.setStorageKey("ExportNormasoftEurotasConsumption.dateIntervalChooser");

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    validateForm();

                    handleExport(dateIntervalChooser.getDateTimeInterval(), outputFileBrowseField.getFile());
                }
                fireActionPerformed("Close");
            }
        });

        add(mainPanel);
    }


    private void validateForm() {
        if (outputFileBrowseField.getFile() == null) {
            throw new UserException(I18n.i18n("ExportNormasoftEurotasConsumption.OutputFileIsMandatory",
                    "Please select output folder.")
            );
        }
        if (!outputFileBrowseField.getFile().isDirectory()) {
            throw new UserException(I18n.i18n("ExportNormasoftEurotasConsumption.OutputDestinationIsNotFolder",
                    "Selected output destination is not folder.")
            );
        }
        if (dateIntervalChooser.getDateInterval(false) == null) {
            throw new UserException(I18n.i18n("ExportNormasoftEurotasConsumption.DateIntervalIsMandatory",
                    "Please select date interval."));
        }
    }


    private void handleExport(DateTimeInterval dateInterval, File folder) {
        Session session = HibernateUtils.createSession();
        try {
            SQLQuery query = session.createSQLQuery("SELECT pt.code AS ptc, pt.name AS ptname, so.sales_order_type AS sotype, " +
                    "oiev.amount AS amount, m.code AS mc, p.code AS orgUnitCode \n" +
                    "FROM order_inventory_events_ungrouped_view oiev\n" +
                    "JOIN inventories inv ON inv.id = oiev.inventory_id\n" +
                    "JOIN parties p ON p.id = inv.organization_unit_id\n" +
                    "JOIN order_events oe ON oe.id = oiev.order_event_id\n" +
                    "JOIN orders so ON so.id = oe.order_id\n" +
                    "JOIN product_types pt ON pt.id = oiev.product_type_id\n" +
                    "LEFT JOIN metrics m ON m.id = pt.metric_id\n" +
                    "WHERE oiev.timestamp BETWEEN ? AND ? \n");
            query.addScalar("ptc", Hibernate.STRING);
            query.addScalar("ptname", Hibernate.STRING);
            query.addScalar("sotype", Hibernate.STRING);
            query.addScalar("amount", Hibernate.BIG_DECIMAL);
            query.addScalar("mc", Hibernate.STRING);
            query.addScalar("orgUnitCode", Hibernate.STRING);
            query.setTimestamp(0, dateInterval.getFromDate());
            query.setTimestamp(1, dateInterval.getToDate());

            Consumptions consumptions = new Consumptions(new Date(), dateInterval);

            List list = query.list();
            for (Object o : list) {
                Object[] objects = (Object[]) o;
                consumptions.add((String) objects[2], (String) objects[0], (String) objects[1],
                        ((BigDecimal) objects[3]).negate(), (String) objects[4], (String) objects[5]);
            }

            consumptions.compact();

            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.writerWithDefaultPrettyPrinter().writeValue(new File(folder, generateFileName()), consumptions);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } finally {
            session.close();
        }
    }


    private String generateFileName() {
        return FILE_NAME_PREFIX + I18n.i18n(new Date(),
                DateFormatKey.SHORT_DATETIME_ZEROPAD).replace('.', '_').replace(':', '_').replace(' ', '_') + FILE_NAME_EXTENSION;
    }



    /* ACTION COMPONENT IMPLEMENTATION: */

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

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        outputFileBrowseField = new MgFileBrowseField();
        mainPanel.add(outputFileBrowseField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Output folder:");
        mgLabel1.setZz_i18n("ExportNormasoftEurotasConsumption.outputFolderLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Consumption from:");
        mgLabel2.setZz_i18n("ExportNormasoftEurotasConsumption.consumptionFromLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
