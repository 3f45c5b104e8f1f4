/*
 * Shows a table of meal registration counts for today and later dates of the current organization
 * unit, grouped by date, daily offer type and selected meal. A button opens the registrations
 * report dialog. The constructor lays out the widgets, installs the column providers, runs one
 * Hibernate query through findRegistrations and wraps the resulting TableEntry rows in a list
 * model for the table. Rows are loaded once, at construction. The report button builds a fresh
 * RegistrationsReportForm and dialog on each click, and the dialog closes when the form fires an
 * action.
 */
package si.quasara.blagajna.registration.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class ShowRegistrationsForm extends JPanel
{
    /**
     * Holds the rows loaded at construction; the table reads from it once setListModel has been
     * called.
     */
    private MutableListModelListImpl listModel;
    private JSuperTable table;
    private JPanel mainPanel;
    private MgButton reportButton;

    public ShowRegistrationsForm()
    {
        super(new BorderLayout());
        // Must run before add and the table calls, because it creates mainPanel, table and
        // reportButton.
        $$$setupUI$$$();
        add(mainPanel);
        table.setName("RegistrationsStatisticsTable");
        // Allows only one row to be selected at a time.
        table.getTable().getViewSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setTableColumnProviders(createColumnProviders());
        listModel = new MutableListModelListImpl(findRegistrations());
        table.setListModel(listModel);
        reportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showReportDialog();
            }
        });
    }

    private void showReportDialog()
    {
        // A new form and dialog are made on every click, so each report dialog starts again with
        // the default interval.
        final RegistrationsReportForm form = new RegistrationsReportForm();
        final MgDialog dialog = new MgDialog(this, I18n.i18n("ShowRegistrationsForm.ReportDialog.Title", "Report"), form);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Runs when the report form fires an action, which it does after a POS print.
                dialog.dispose();
            }
        });
        // Closing the window also disposes the dialog, which covers the A4 path, since that path
        // fires no action.
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    // Counts today's and future registrations of the current organization unit per date, offer type and meal
    private List<TableEntry> findRegistrations()
    {
        // Each call opens its own session, and the finally block closes it even if the query or a
        // cast throws.
        Session session = HibernateUtils.createSession();
        try {
            // The LEFT JOINs keep registrations that have no offer type or no meal; these are
            // counted in rows with a null name. Grouping by id as well as name keeps two offer
            // types or products that share a name in separate rows. Example: three registrations
            // for the same date, offer type and meal give one row with count 3.
            Query query = session.createQuery("SELECT r.date, dot.name, cp.name, count(*) FROM MealRegistration r" +
                    " LEFT JOIN r.dailyOfferType dot" +
                    " LEFT JOIN r.catalogProduct cp" +
                    " WHERE r.date >= :today" +
                    " AND r.organizationUnit = :organizationUnit" +
                    " GROUP BY r.date, dot.id, dot.name, cp.id, cp.name" +
                    " ORDER BY r.date, dot.name, cp.name");
            // Truncating to midnight lets registrations dated earlier today still pass the >=
            // test.
            query.setParameter("today", DateUtils.truncToDate(new Date()));
            query.setParameter("organizationUnit", Party.currentOrganizationUnit());
            List<TableEntry> list = new ArrayList<TableEntry>();
            // Column order follows the SELECT list: date, offer type name, meal name, count;
            // count(*) comes back as a Long.
            for(Object row[] : (List<Object[]>) query.list()) {
                list.add(new TableEntry((Date) row[0], (String) row[1], (String) row[2], (Long) row[3]));
            }
            return list;
        }
        finally {
            session.close();
        }
    }

    /**
     * Column keys and property paths match the TableEntry getter names (date, dailyOfferTypeName,
     * catalogProductName, count), so renaming either side breaks the other. Only the date column
     * gets a custom renderer and an ascending SortOrder.
     */
    private List<? extends TableColumnProvider> createColumnProviders()
    {
        return Arrays.asList(
                new PropertyPathTableColumnProvider("date", I18n.i18n("ShowRegistrationsForm.DateColumn", "Date"), Date.class, "date",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), true,
                        SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider("dailyOfferTypeName", I18n.i18n("ShowRegistrationsForm.DailyOfferTypeColumn",
                        "Daily offer type"), String.class, "dailyOfferTypeName"),
                new PropertyPathTableColumnProvider("catalogProductName", I18n.i18n("ShowRegistrationsForm.CatalogProductColumn",
                        "Selected meal"), String.class, "catalogProductName"),
                new PropertyPathTableColumnProvider("count", I18n.i18n("ShowRegistrationsForm.CountColumn", "Number"), Long.class, "count")
        );
    }

    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        // Three stacked rows with 20-pixel insets and gaps: the title label, the table panel and
        // the report button.
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(20, 20, 20, 20), 20, 20));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 20, -1));
        mainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 5, null, null, null, 0, false));
        table = new JSuperTable();
        panel1.add(table.$$$getRootComponent$$$(), new GridConstraints(0, 0, 2, 1, 0, 3, 5, 3, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setFontSizeFactor(1.4F);
        mgLabel1.setText("Registrations");
        mgLabel1.setZz_i18n("ShowRegistrationsForm.Registrations");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        reportButton = new MgButton();
        reportButton.setText("Report");
        reportButton.setZz_i18n("ShowRegistrationsForm.ReportButton");
        mainPanel.add(reportButton, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$()
    {
        return mainPanel;
    }

    private static enum TableEntryType {UNKNOWN_CARD, NOT_REGISTERED, ALREADY_REDEEMED, NORMAL}

    public void addActionListener(ActionListener actionListener)
    {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Sends one shared event, with this panel as its source, to each listener added through
     * addActionListener.
     */
    protected void fireActionPerformed(String actionCommand)
    {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * One row of the statistics table per group in the query result; its fields are set only in
     * the constructor and have no setters.
     */
    private static class TableEntry
    {
        private Date date;
        private String dailyOfferTypeName;
        private String catalogProductName;
        private Long count;

        public TableEntry(Date date, String dailyOfferTypeName, String catalogProductName, Long count)
        {
            this.date = date;
            this.dailyOfferTypeName = dailyOfferTypeName;
            this.catalogProductName = catalogProductName;
            this.count = count;
        }

        public Date getDate()
        {
            return date;
        }

        public String getDailyOfferTypeName()
        {
            return dailyOfferTypeName;
        }

        public String getCatalogProductName()
        {
            return catalogProductName;
        }

        public Long getCount()
        {
            return count;
        }
    }

}
