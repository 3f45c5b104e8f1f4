/*
 * Swing panel that exports, for each chosen workstation, the non-empty tax references of its
 * invoices in a chosen interval to one JSON file per workstation in a chosen directory. Pressing
 * Export first validates the directory and interval fields on the calling thread and only then
 * hands the work to LongRunningTaskUtils. The task opens one Hibernate session, resolves the
 * selected workstations in it, and for each one collects the tax references, wraps them in a
 * DepExport, serializes that to JSON and writes the file. The session is closed in a finally
 * block, and a confirmation dialog follows completion.
 */
package si.quasara.fiscalisation.aut.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.aut.dep.DepExport;

public class DepExportForm extends JPanel
{
    private JPanel mainPanel;
    private JPanel topPanel;
    private JPanel bottomPanel;
    /**
     * Supplies both the DateTimeInterval used for the invoice query and the from/to dates that go
     * into each file name.
     */
    private JDateIntervalChooser dateIntervalField;
    /**
     * Switched to directory-only mode in the constructor and checked to be an existing directory
     * before any export starts.
     */
    private MgFileBrowseField fileBrowserField;
    private MgButton exportButton;
    /**
     * Multi-select of workstations; the selection is resolved against the export task's own
     * session, not a session of this panel.
     */
    private EntityMultiComboBox<Workstation> workstationComboBox;

    public DepExportForm()
    {
        super( new BorderLayout() );
        // Must run before any field is used: it creates mainPanel and every widget field, which
        // are null until then.
        this.$$$setupUI$$$();

        this.putClientProperty( "title", I18n.i18n( "MenuBar.Tools.FiscalisationAut.DepExport.Text", "DEP export" ) );

        this.add( this.mainPanel );

        this.workstationComboBox.setEntityClass( Workstation.class );
        // Turned off so that, going by the setter, a full selection comes back as the actual
        // workstations rather than an empty set, which the export loop would treat as nothing to
        // export.
        this.workstationComboBox.setReturnEmptyCollectionWhenAllItemsSelected( false );
        this.workstationComboBox.setEntitySelected( Workstation.currentWorkstation(), true );

        // The field has to yield a directory because writeExport creates one file per workstation
        // inside it.
        fileBrowserField.setMode( JFileChooser.DIRECTORIES_ONLY );

        this.exportButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // validateFields throws FieldValidationException on failure, which skips
                // handleExport, so no task starts with a bad directory or an open interval.
                DepExportForm.this.validateFields();
                DepExportForm.this.handleExport();
            }
        } );
    }

    private void handleExport()
    {
        LongRunningTaskUtils.runTask( this, new LongRunningTask()
        {
            @Override
            public void run( ProgressCallBack progressCallBack )
            {
                File directory = DepExportForm.this.fileBrowserField.getFile();

                // One session serves the workstation lookup and every invoice query; it is closed
                // in finally even when a write or serialization throws UserException, which also
                // stops the remaining workstations.
                Session session = HibernateUtils.createSession();

                try
                {
                    Set<Workstation> workstations = DepExportForm.this.workstationComboBox.getSelectedEntities( session );

                    for ( Workstation workstation : workstations )
                    {
                        // Each workstation gets its own DepExport built from its own invoices over
                        // the same interval.
                        DepExport depExport = DepExportForm.this.getDep( session, workstation, DepExportForm.this.dateIntervalField.getDateTimeInterval() );

                        // File names carry the workstation prefix and both interval ends, so
                        // workstations with distinct prefixes never share a file; an existing file
                        // of the same name is truncated by FileOutputStream.
                        DepExportForm.this.writeExport( directory, workstation, depExport);
                    }
                }
                finally
                {
                    session.close();
                }
            }

            @Override
            public String getTitle()
            {
                return I18n.i18n( "MenuBar.Tools.FiscalisationAut.DepExport.Text", "DEP export" );
            }

            @Override
            public String getMajorText()
            {
                return I18n.i18n( "DepExportForm.ProgressDialog.Message", "Exporting DEP..." );
            }

            @Override
            public String getMinorText()
            {
                // No secondary progress line is shown; run never reports through progressCallBack.
                return null;
            }

            @Override
            public boolean isMinorTextVisible()
            {
                return false;
            }

            @Override
            public void performAfterCompletion()
            {
                // A single OK button reports the finish; the returned answer is not used.
                MgOptionPane.showConfirmDialog(
                    DepExportForm.this,
                    I18n.i18n( "DepExportForm.ExportFinished.Message", "DEP export finished." ),
                    I18n.i18n( "MenuBar.Tools.FiscalisationAut.DepExport.Text", "DEP export" ),
                    MgOptionPane.OptionType.OK_OPTION,
                    MgOptionPane.MessageType.INFORMATION_MESSAGE
                );
            }
        } );
    }

    @NotNull
    private DepExport getDep( Session session, Workstation workstation, DateTimeInterval dateTimeInterval )
    {
        // An empty list still yields a DepExport, so a workstation with no referenced invoices in
        // the interval still gets a file.
        List<String> jwsSignatures = this.getJwsSignatures( session, workstation, dateTimeInterval );

        return new DepExport( jwsSignatures );
    }

    private void validateFields()
    {
        // The directory is checked before the interval, so when both are wrong the directory error
        // is the one reported.
        this.validateFileChooserField();
        this.validateDateIntervalField();
    }

    private void validateDateIntervalField()
    {
        DateInterval dateInterval = this.dateIntervalField.getDateInterval();

        // Both ends are required; getFilename formats both dates and has nothing to format for an
        // open end.
        if ( dateInterval.getFromDate() == null || dateInterval.getToDate() == null )
        {
            throw new FieldValidationException(
                I18n.i18n( "DepExportForm.DateIntervalValidation.Failed", "You have to choose date interval for which you want to export DEP." ),
                this.dateIntervalField
            );
        }
    }

    private void validateFileChooserField()
    {
        // Rejects a path that does not exist as well as one that is a regular file, since
        // isDirectory is false for both.
        if ( ! this.fileBrowserField.getFile().isDirectory() )
        {
            throw new FieldValidationException(
                I18n.i18n( "DepExportForm.FileBrowseFieldValidation.Failed", "You have to choose a directoty to which DEP will be exported." ),
                this.fileBrowserField
            );
        }
    }

    private void writeExport( File directory, Workstation workstation, DepExport depExport )
    {
        // Serialization happens before the file is opened, so a JSON failure leaves no empty file
        // behind.
        String json = this.serialize( depExport );
        File file = new File( directory, this.getFilename( workstation ) );

        Writer writer = null;

        try
        {
            // No charset is passed to OutputStreamWriter, so the platform default encoding is
            // used.
            Writer out = new OutputStreamWriter( new FileOutputStream( file ) );
            writer = new BufferedWriter( out );

            writer.write( json );
            // Closing here flushes the buffer, so flush errors are caught below and reported; the
            // second close in finally then has no effect on the already closed BufferedWriter.
            writer.close();
        }
        catch ( IOException e )
        {
            e.printStackTrace();

            // The localized message is followed by the exception text on a new line, so the user
            // sees the cause, for example an access-denied message from FileOutputStream.
            throw new UserException(
                I18n.i18n( "DepExportForm.FileWriteFailed.Message", "Write to file failed." ) + "\n" + e.getMessage(),
                e,
                I18n.i18n( "DepExportForm.FileWriteFailed.Message", "Write to file failed." ) + "\n" + e.getMessage()
            );
        }
        finally
        {
            // Matters when write fails before the close above; a close error here is swallowed so
            // it cannot replace the UserException already being thrown.
            try
            {
                if ( writer != null )
                {
                    writer.close();
                }
            }
            catch ( IOException ignored )
            {
            }
        }
    }

    private String getFilename( Workstation workstation )
    {
        // Fourteen digits with no separators, in the order day, month, year (four digits), hour,
        // minute, second.
        SimpleDateFormat formatter = new SimpleDateFormat( "ddMMyyyyHHmmss" );

        Date fromDate = this.dateIntervalField.getFromDate();
        Date toDate = this.dateIntervalField.getToDate();

        // The first argument is the separator given to build; .json is appended to the to-date
        // itself so no separator comes before it.
        return StringUtils.build(
            "-",
            "dep-export",
            workstation.getNumberPrefix(),
            formatter.format( fromDate ),
            formatter.format( toDate ) + ".json"
        );
    }

    private String serialize( DepExport depExport )
    {
        JsonSerDeserializer<DepExport> serializer = new JsonSerDeserializer<DepExport>();

        try
        {
            return serializer.toJson( depExport );
        }
        catch ( JsonProcessingException e )
        {
            e.printStackTrace();
            // The Jackson exception is kept as the cause while the user gets a localized message.
            throw new UserException(
                I18n.i18n( "DepExportForm.JsonSerializationFailed.Message", "Cannot serialize DEP to JSON format." ),
                e,
                I18n.i18n( "DepExportForm.JsonSerializationFailed.Message", "Cannot serialize DEP to JSON format." )
            );
        }
    }

    private List<String> getJwsSignatures( Session session, Workstation workstation, DateTimeInterval interval )
    {
        List<String> jwsSignatures = new ArrayList<String>();

        InvoiceDAO invoiceDao = InvoiceDAO.getInstance( session );

        // The invoices of this workstation within the interval; how the bounds are compared is up
        // to InvoiceDAO.find.
        List<Invoice> invoices = invoiceDao.find( interval, workstation );

        for ( Invoice invoice : invoices )
        {
            String taxReference = invoice.getTaxReference();

            // Null or empty references are left out: of five invoices where two have none, the
            // list holds three entries, in the order find returned them.
            if ( StringUtils.isEmptyOrNull( taxReference ) )
            {
                continue;
            }

            jwsSignatures.add( taxReference );
        }

        return jwsSignatures;
    }

    /**
     * Builds the widget tree with the IntelliJ grid layout: mainPanel has three rows, the field
     * panel on top, a spacer taking spare height and the button row at the bottom.
     */
    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        topPanel = new JPanel();
        // topPanel rows are interval (0), workstation (1) and output directory (2), although the
        // directory widgets are added before the workstation ones.
        topPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Interval:");
        mgLabel1.setZz_i18n("DepExportForm.IntervalLabel");
        topPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalField = new JDateIntervalChooser();
        topPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Output file:");
        mgLabel2.setZz_i18n("DepExportForm.FileBrowserLabel");
        topPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fileBrowserField = new MgFileBrowseField();
        topPanel.add(fileBrowserField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Workstation:");
        mgLabel3.setZz_i18n("DepExportForm.WorkstationLabel");
        topPanel.add(mgLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workstationComboBox = new EntityMultiComboBox<Workstation>();
        topPanel.add(workstationComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(bottomPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        exportButton = new MgButton();
        exportButton.setText("Export");
        exportButton.setZz_i18n("DepExportForm.ExportButton");
        bottomPanel.add(exportButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        // The spacer in column 0 takes the spare width, pushing the Export button to the right
        // edge.
        bottomPanel.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        mgLabel3.setLabelFor(workstationComboBox);
    }

    /**
     * Returns the root panel, which the constructor has already added to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
