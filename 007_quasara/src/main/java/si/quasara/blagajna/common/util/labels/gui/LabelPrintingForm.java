/*
 * Builds a Swing panel where the user collects entities, such as catalog products or parties, each
 * with a label count, then prints them through a label template or exports them to a CSV or Excel
 * file. The chosen template decides which entity class is accepted, which per-class table shows
 * the rows and which panel of add buttons appears. Every table shares one list model backed by a
 * set of Wrapper rows keyed by entity. Rows come from those buttons, the Insert key, or barcode
 * scans while the panel is displayed, and adding an entity already present raises its count. One
 * Hibernate session, opened in the constructor, serves all lookups, selectors, printing and export
 * until the panel is finalized.
 */
package si.quasara.blagajna.common.util.labels.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.table.TableCellEditor;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.LabelTemplateDAO;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.LabelTemplateType;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.util.labels.LabelExporter;
import si.quasara.blagajna.common.util.labels.LabelPrinter;
import si.quasara.blagajna.common.workstation.InternalWorkstationProperties;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.inventory.gui.InventoryTransferSelector;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderField;
import si.quasara.blagajna.order.gui.selectors.PartySelectorForm;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.gui.JCatalogProductField;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.common.UserException;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.OkCancelDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.SpringUtils;

public class LabelPrintingForm extends JPanel implements ActionComponent {

    /**
     * Backing set of the table rows. Wrapper equality follows the entity, so the set holds at most
     * one row per entity, and addOrUpdateEntity scans it to find an existing row.
     */
    private Set<Wrapper> lines = new HashSet<Wrapper>();
    /**
     * Table currently shown for the selected template's entity class. It is replaced on each
     * template change and read by print, export, remove and handlePrintAction.
     */
    private MySuperTable superTable;
    /**
     * Single model over lines shared by every cached table, so rows added under one table are
     * still in the model when another table is shown, unless the template change removed them.
     */
    private MutableListModel model;
    /**
     * Opened once in the constructor and used by every DAO, selector, printer and exporter here;
     * it is closed only in finalize.
     */
    private Session session;
    /**
     * Template last accepted by the template combo listener. Its type drives barcode handling, the
     * Insert key, the add-button panel and the print layout check.
     */
    private LabelTemplate template;

    private JPanel buttonsPanel;
    private MgComboBox templateComboBox;
    private MgButton printButton;
    private JClose closeButton;
    private JPanel mainPanel;
    private JPanel tablePanel;
    private MgButton removeButton;
    private MgComboBox catalogCombo;
    private JPanel catalogPanel;
    private MgButton exportButton;
    /**
     * Catalog used to resolve scanned barcodes. It starts as the organization unit's catalog and
     * then follows the catalog combo.
     */
    private Catalog catalog;

    private CatalogProductDAO catalogProductDAO;

    /**
     * Cache so each entity class gets one table, built on first use by getTableForClass.
     */
    private Map<Class, MySuperTable> classToTableMap = new HashMap<Class, MySuperTable>();
    /**
     * Filled in the constructor for PRODUCT and PARTY only. The template listener and the Insert
     * key look the selected type up here, so every type offered in the combo needs an entry.
     */
    private Map<LabelTemplateType, ButtonsPanel> buttonsPanelByType = new HashMap<LabelTemplateType, ButtonsPanel>();

    /**
     * Registered with the shared scanner only between addNotify and removeNotify. A scan is used
     * only under a PRODUCT template: the barcode is looked up in the selected catalog and, if
     * found, adds one label or one more to the existing row. Unknown barcodes are ignored without
     * a message.
     */
    private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerAdapter() {
        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            if (template.getType() == LabelTemplateType.PRODUCT) {
                CatalogProduct catalogProduct = catalogProductDAO.findByBarcode(catalog, event.getBarcode());
                if (catalogProduct != null) {
                    addOrUpdateEntity(catalogProduct, 1);
                }
            }
        }
    };

    /**
     * Order matters here: the generated UI must exist before widgets are configured, the session
     * before any DAO, and the template listener before the initial selection that fills template,
     * buttonsPanel and superTable. Throws UserException when no label template exists at all.
     */
    public LabelPrintingForm() {
        super(new BorderLayout(10, 10));
        $$$setupUI$$$();

        putClientProperty("title", I18n.i18n("LabelPrintingForm.Title", "Print labels"));

        // The session is opened before any lookup because the catalog, catalog product and
        // template DAOs below all use it.
        session = HibernateUtils.createSession();
        catalogProductDAO = CatalogProductDAO.getInstance(session);

        catalogCombo.setRenderer(MgListCellRenderer.createNameRenderer());
        catalogCombo.addItems(CatalogDAO.getInstance(session).findAll());
        // Keeps catalog in step with the user's choice. It is registered before the default is
        // set, so setting the default also goes through this listener.
        catalogCombo.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent event) {
                        catalog = (Catalog) catalogCombo.getSelectedItem();
                    }
                }
        );
        // The default catalog comes from the organization unit settings.
        catalog = OrganizationUnitSettings.getInstance().getCatalog();
        catalogCombo.setSelectedItem(catalog);
        // With a single catalog there is nothing to choose, so the catalog selector is hidden.
        if (catalogCombo.getItemCount() == 1) {
            catalogPanel.setVisible(false);
        }

        final List<LabelTemplate> templates = LabelTemplateDAO.getInstance(session).findAll();
        if (templates.isEmpty()) {
            throw new UserException(
                    I18n.i18n("LabelPrintingForm.NoTemplatesException", "No templates were found, one must be created first"));
        }

        // The model wraps lines; addOrUpdateEntity reads lines directly but adds and updates rows
        // only through this model.
        model = new MutableListModelSetImpl(lines);

        // Only these two template types get a button panel.
        buttonsPanelByType.put(LabelTemplateType.PRODUCT, new CatalogProductButtonsPanel());
        buttonsPanelByType.put(LabelTemplateType.PARTY, new PartyButtonsPanel());

        templateComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // Templates whose type is not printable from the GUI are left out of the combo, though
        // they still counted for the emptiness check above.
        for (LabelTemplate template : templates) {
            if (template.getType().isPrintableFromGUI()) {
                templateComboBox.addItem(template);
            }
        }

        // Handles template switches. On SELECTED it first drops rows whose entity is not an
        // instance of the new type's class, asking once before the first removal, then stores the
        // template and swaps in that type's buttons panel and table. On DESELECTED it remembers
        // the outgoing template so that a refused switch can restore it.
        templateComboBox.addItemListener(
                new ItemListener() {
                    private LabelTemplate lastTemplate = null;

                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            LabelTemplate template = (LabelTemplate) e.getItem();
                            LabelTemplateType type = template.getType();
                            boolean remove = false;
                            // Iterates a copy because rows are removed from the model inside the
                            // loop.
                            for (Wrapper line : new HashSet<Wrapper>(lines)) {
                                if (type.getAssociatedClass().isInstance(line.getEntity())) {
                                    continue;
                                }
                                // The dialog appears only for the first incompatible row; after
                                // Yes, remove stays true and the remaining incompatible rows go
                                // without asking. If every row is compatible, no dialog appears at
                                // all.
                                if (!remove) {
                                    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                                            LabelPrintingForm.this,
                                            I18n.i18n("LabelPrintingForm.ChangeTypeText",
                                                    "You've selected a different template type, all incompatible entries will be removed.\nAre you sure you wish to continue?"),
                                            I18n.i18n("LabelPrintingForm.changeTypeTitle", "Confirmation"),
                                            MgOptionPane.OptionType.YES_NO_OPTION
                                    );
                                    // On any answer but Yes the combo goes back to the previous
                                    // template and the method returns before template, panels or
                                    // table change, and no row has been removed yet.
                                    if (answer != MgOptionPaneAnswer.YES) {
                                        templateComboBox.setSelectedItem(lastTemplate);
                                        return;
                                    }
                                    remove = true;
                                }
                                model.removeElement(line);
                            }

                            // From here the form fully commits to the new template.
                            LabelPrintingForm.this.template = template;
                            buttonsPanel.removeAll();
                            buttonsPanel.add(buttonsPanelByType.get(template.getType()));
                            buttonsPanel.revalidate();

                            tablePanel.removeAll();
                            // The table comes from the per-class cache, so switching back to an
                            // earlier type reuses its earlier table.
                            superTable = getTableForClass(template.getType().getAssociatedClass());
                            tablePanel.add(superTable);
                            superTable.repaint();
                        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                            lastTemplate = (LabelTemplate) e.getItem();
                        }
                    }
                }
        );

        // on form open, this will populate everything ...
        templateComboBox.setSelectedIndex(-1);
        // Clearing the selection first makes index 0 a real change, so the listener's SELECTED
        // branch runs even if the combo had already selected its first item while being filled.
        templateComboBox.setSelectedIndex(0);

        // Export flow: refuse an empty table, then show a dialog for output file, encoding and the
        // quantities-to-rows option, prefilled from the workstation properties saved by the
        // previous successful export.
        exportButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Rows are read in the order the user sorted the table, and the same
                        // ordered list is what the exporter receives.
                        if (superTable.getObjectsAsSortedByUser().isEmpty()) {
                            throw new UserException(si.quasara.common.i18n.I18n.i18n("LabelPrintingFOrm.NoDataToPrint",
                                    "Please add at least one row."));
                        }

                        MgLabel fileLabel = new MgLabel(si.quasara.common.i18n.I18n.i18n(
                                "LabelPrintingForm.ExportDialog.OutputFileLabel", "Output file:"));
                        final MgFileBrowseField fileField = createFileBrowseField();
                        fileField.setFilenameWithPath(getDefaultFilePath());

                        MgLabel encodingLabel = new MgLabel(si.quasara.common.i18n.I18n.i18n(
                                "LabelPrintingForm.ExportDialog.EncodingLabel", "Encoding:"));
                        final MgComboBox fileEncodingComboBox = new MgComboBox();
                        // Every charset name the running JVM supports is offered.
                        fileEncodingComboBox.addItems(Charset.availableCharsets().keySet());
                        fileEncodingComboBox.setDefaultSelectedItem(getDefaultEncoding());

                        final MgCheckBox quantitiesToRows = new MgCheckBox(
                                si.quasara.common.i18n.I18n.i18n("LabelPrintingForm.ExportDialog.QuantitiesToRows",
                                        "Quantities to rows"));
                        quantitiesToRows.setSelectedDefault(getDefaultQuantitiesToRows());

                        JPanel panel = new JPanel();
                        panel.setLayout(new SpringLayout());
                        panel.add(fileLabel);
                        panel.add(fileField);
                        panel.add(encodingLabel);
                        panel.add(fileEncodingComboBox);
                        panel.add(new JLabel());
                        panel.add(quantitiesToRows);
                        // Lays the six components out as 3 rows by 2 columns; the empty JLabel
                        // fills the label cell so the check box sits under the input column.
                        SpringUtils.makeCompactGrid(panel, 3, 2, 0, 0, 5, 5);

                        final OkCancelDialog dialog = new OkCancelDialog(
                                LabelPrintingForm.this,
                                si.quasara.common.i18n.I18n.i18n("LabelPrintingForm.ExportDialog.Title",
                                        "Export labels to Excel"),
                                panel
                        );
                        // OK and Cancel both end in dispose, but the UserException thrown for a
                        // missing file leaves the method before dispose, so the dialog stays open
                        // for the user to pick one.
                        dialog.addActionListener(
                                new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        if ("OK".equals(e.getActionCommand())) {
                                            File file = fileField.getFile();
                                            if (file == null) {
                                                throw new UserException(
                                                        si.quasara.common.i18n.I18n.i18n(
                                                                "LabelPrintingForm.ExportDialog.OutputFileInsMandatory",
                                                                "Please select output file to proceed."));
                                            }

                                            // The encoding name passed to Charset.forName was
                                            // taken from Charset.availableCharsets, so it names a
                                            // charset this JVM supports.
                                            LabelExporter exporter = new LabelExporter(
                                                    file,
                                                    session,
                                                    quantitiesToRows.isSelected(),
                                                    Charset.forName((String) fileEncodingComboBox.getSelectedItem())
                                            );
                                            exporter.export(superTable.getObjectsAsSortedByUser());
                                            // Settings are saved only after export returns, so a
                                            // failed export keeps the previous defaults.
                                            saveInternalProperties(file, (String) fileEncodingComboBox.getSelectedItem(),
                                                    quantitiesToRows.isSelected());
                                        }
                                        dialog.dispose();
                                    }
                                }
                        );
                        dialog.setVisible(true);
                    }

                    // Stores the three choices under fixed keys that the getDefault methods below
                    // read back on the next export.
                    private void saveInternalProperties(File file, String charset, boolean quantitiesToRows) {
                        InternalWorkstationProperties workstationProperties = InternalWorkstationProperties.getInstance();
                        workstationProperties.setProperty(
                                "LabelPrintingForm.ExportDialog.OutputFileAbsolutePath", file.getAbsolutePath());
                        workstationProperties.setProperty("LabelPrintingForm.ExportDialog.FileEncoding", charset);
                        workstationProperties.setProperty("LabelPrintingForm.ExportDialog.QuantitiesToRows", quantitiesToRows);
                    }

                    // Prefills the file field with the absolute path saved by the last successful
                    // export.
                    private String getDefaultFilePath() {
                        InternalWorkstationProperties workstationProperties = InternalWorkstationProperties.getInstance();
                        return workstationProperties.getProperty("LabelPrintingForm.ExportDialog.OutputFileAbsolutePath");
                    }

                    // Falls back to windows-1250 when nothing, or an empty string, was saved.
                    private String getDefaultEncoding() {
                        InternalWorkstationProperties workstationProperties = InternalWorkstationProperties.getInstance();
                        String encoding = workstationProperties
                                .getProperty("LabelPrintingForm.ExportDialog.FileEncoding");
                        if (encoding == null || encoding.isEmpty()) {
                            return "windows-1250";
                        }
                        return encoding;
                    }

                    // Missing or empty gives false; otherwise Boolean.valueOf yields true only for
                    // the text true in any letter case, so a stored value such as yes gives false.
                    private boolean getDefaultQuantitiesToRows() {
                        InternalWorkstationProperties workstationProperties = InternalWorkstationProperties.getInstance();
                        String quantitiesToRows = workstationProperties
                                .getProperty("LabelPrintingForm.ExportDialog.QuantitiesToRows");
                        if (quantitiesToRows == null || quantitiesToRows.isEmpty()) {
                            return false;
                        }
                        return Boolean.valueOf(quantitiesToRows);
                    }

                    // Only the CSV and XLS filters are offered, with the all-files filter turned
                    // off; XLS is the filter selected at first.
                    private MgFileBrowseField createFileBrowseField() {
                        MgFileBrowseField fileField = new MgFileBrowseField();
                        fileField.setAcceptAllFileFilterUsed(false);
                        fileField.addChoosableFileFilter(
                                new FileExtensionFilter("csv", "CSV (Comma separated values) (*.csv)"));
                        fileField.setFileFilter(
                                new FileExtensionFilter("xls", "Excel file (*.xls)"));
                        return fileField;
                    }
                }
        );

        // Print flow: check that templates and rows exist, then print directly when a page holds a
        // single label, or first ask how many label positions to skip.
        printButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (templates.size() == 0) {
                            throw new UserException(
                                    I18n.i18n("LabelPrintingForm.NoTemplatesException",
                                            "No templates were found, one must be created first"));
                        }
                        if (superTable.getObjectsAsSortedByUser().isEmpty()) {
                            throw new UserException(
                                    si.quasara.common.i18n.I18n.i18n("LabelPrintingFOrm.NoDataToPrint",
                                            "Please add at least one row."));
                        }
                        // Labels per page is labels per row times rows per page. With 1 there is
                        // no partly used sheet to skip into, so printing starts at position 0;
                        // with 3 per row and 8 rows, 24 positions exist and the options form is
                        // shown.
                        if (template.getLabelsPerRow() * template.getRowsPerPage() == 1) {
                            LabelPrintingForm.this.handlePrintAction(0);
                        } else {
                            final LabelPrintOptionsForm form = new LabelPrintOptionsForm(template);
                            final MgDialog dialog = new MgDialog(
                                    LabelPrintingForm.this,
                                    I18n.i18n("LabelPrintingForm.PrintOptionsFormTitle", "Print options"),
                                    form
                            );
                            dialog.pack();
                            dialog.setResizable(true);
                            // A null skip count from the form is treated as 0, and the dialog is
                            // hidden, not disposed, after OK or Cancel.
                            form.addActionListener(
                                    new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            if ("OK".equals(e.getActionCommand())) {
                                                Integer number = form.getNumberToSkip();
                                                LabelPrintingForm.this.handlePrintAction(number == null ? 0 : number);
                                            }
                                            dialog.setVisible(false);
                                        }
                                    }
                            );
                            dialog.setVisible(true);
                        }
                    }
                }
        );

        removeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        removeSelectedItems();
                    }
                }
        );


        // Delete anywhere in the focused window removes the selected rows, like the Remove button.
        registerKeyboardAction(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        removeSelectedItems();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // superTable is already set here because the initial combo selection ran the template
        // listener.
        tablePanel.add(superTable);


        // Insert runs the main add action of the panel for the current template type, for example
        // the add-product dialog under a PRODUCT template.
        registerKeyboardAction(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        buttonsPanelByType.get(template.getType()).handleInsertKey();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        add(mainPanel);
    }

    /**
     * Returns the cached table for an entity class, creating it on first request. Party,
     * CatalogProduct and OrderLine are supported; null gives NullPointerException and any other
     * class IllegalArgumentException. Each new table is named and bound to the shared model before
     * it is cached, so all tables show the same rows.
     */
    private MySuperTable getTableForClass(Class clazz) {
        if (clazz == null) {
            throw new NullPointerException("Class cannot be null");
        }

        MySuperTable table = classToTableMap.get(clazz);
        if (table == null) {
            if (Party.class.equals(clazz)) {
                table = new MyPartySuperTable();
            } else if (CatalogProduct.class.equals(clazz)) {
                table = new MyCatalogProductSuperTable();
            } else if (OrderLine.class.equals(clazz)) {
                table = new MyOrderLineSuperTable();
            } else {
                throw new IllegalArgumentException("Illegal class parameter " + clazz.getSimpleName());
            }
            table.setName("LabelPriningSuperTable");
            table.setListModel(model);
            classToTableMap.put(clazz, table);
        }
        return table;
    }

    /**
     * Listening only while the panel is in a displayed hierarchy keeps scans from reaching a form
     * that is not shown.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
    }

    /**
     * Unregisters the listener added in addNotify, so a removed form no longer adds scanned
     * products.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
    }

    /**
     * Adds count labels for entity. If a row with an equal entity exists, its quantity grows by
     * count and the model is told that row changed; otherwise a new row is added. Example: adding
     * product P with 2 and later with 3 leaves one row for P with quantity 5. Callers pass
     * positive counts: the add dialog rejects zero and below, while scans and parties pass 1.
     */
    public void addOrUpdateEntity(NamedAndDescribedEntity entity, int count) {
        for (Wrapper wrapper : lines) {
            if (wrapper.getEntity().equals(entity)) {
                wrapper.addQuantity(count);
                model.elementUpdated(wrapper);
                return;
            }
        }
        model.addElement(new Wrapper(entity, count));
    }

    /**
     * Builds the flat list handed to LabelPrinter: numberToSkip nulls first, one per position the
     * user asked to skip, then each row's entity repeated by its quantity in the table's current
     * row order. Example: skip 2, row A with 3 and row B with 1 gives [null, null, A, A, A, B]. A
     * row with quantity 0 or below yields no labels.
     */
    private void handlePrintAction(int numberToSkip) {
        List<NamedAndDescribedEntity> entities = new ArrayList<NamedAndDescribedEntity>();
        for (int i = 0; i < numberToSkip; i++) {
            entities.add(null);
        }
        for (int index = 0; index < model.getSize(); index++) {
            // Row indexes are those of the table, so the user's sort decides label order, while
            // the loop bound comes from the model size.
            Wrapper wrapper = (Wrapper) superTable.getObjectAt(index);
            for (int i = 0; i < wrapper.getQuantity(); i++) {
                entities.add(wrapper.getEntity());
            }
        }
        LabelPrinter.printLabelsFromTemplate(entities, template, session);
    }

    /**
     * Removes every selected row from the shared model; an empty selection does nothing.
     */
    private void removeSelectedItems() {
        for (Object o : superTable.getSelectedObjects()) {
            model.removeElement(o);
        }
    }

    /**
     * Closes the form's session when the garbage collector finalizes the panel; no other code here
     * closes it.
     */
    @SuppressWarnings("ObjectFinalizeCalledExcplicitly")
    @Override
    protected void finalize() throws Throwable {
        session.close();
        super.finalize();
    }

    /**
     * The host's listener is attached to the close button, so closing the form is reported through
     * that button's action events.
     */
    @Override
    public void addActionListener(ActionListener actionListener) {
        closeButton.addActionListener(actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        closeButton.removeActionListener(actionListener);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Builds the fixed layout: a 4-row by 3-column grid with the template label, template
        // combo and catalog panel in row 0, the table panel across row 1, the add-buttons panel
        // and Remove button in row 2, and Export, Print and Close at the right of row 3.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel templateLabel = new MgLabel();
        templateLabel.setText("Template:");
        templateLabel.setZz_i18n("LabelPrintingForm.TemplateLabel");
        mainPanel.add(templateLabel,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        templateComboBox = new MgComboBox();
        mainPanel.add(templateComboBox,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(337, 23), null, 0, false));
        // tablePanel uses BorderLayout, so adding the table without a constraint places it in the
        // center.
        tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout(0, 5));
        mainPanel.add(tablePanel,
                new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel
                .add(panel1, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        removeButton = new MgButton();
        removeButton.setText("Remove");
        removeButton.setZz_i18n("LabelPrintingForm.RemoveButton");
        panel1.add(removeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                false));
        // buttonsPanel is emptied and refilled by the template listener with the panel for the
        // current type, right-aligned by its FlowLayout.
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel1.add(buttonsPanel,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK
                        | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                        null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_VERTICAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        printButton = new MgButton();
        printButton.setText("Print");
        printButton.setZz_i18n("LabelPrintingForm.PrintButton");
        panel2.add(printButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                false));
        closeButton = new JClose();
        panel2.add(closeButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportButton = new MgButton();
        exportButton.setText("Export");
        exportButton.setZz_i18n("LabelPrintingForm.ExportButton");
        panel2.add(exportButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                false));
        catalogPanel = new JPanel();
        catalogPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel
                .add(catalogPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel catalogLabel = new MgLabel();
        catalogLabel.setText("Catalog");
        catalogLabel.setZz_i18n("LabelPrintingForm.CatalogLabel");
        catalogPanel.add(catalogLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogCombo = new MgComboBox();
        catalogPanel.add(catalogCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }


    /**
     * Base for the per-type add panels: buttons are appended in creation order, and
     * handleInsertKey gives the Insert key the panel's main add action.
     */
    private abstract class ButtonsPanel extends JPanel {

        protected void addButtonWithListener(WidgetI18n i18n, ActionListener listener) {
            MgButton button = new MgButton(i18n);
            button.addActionListener(listener);
            add(button);
        }

        protected abstract void handleInsertKey();

    }

    /**
     * Add panel for PRODUCT templates: one product with a chosen quantity, all eligible lines of a
     * purchase order, or all eligible lines of selected inventory transfers. The order and
     * transfer dialogs are built on first use and afterwards only hidden, so they are reused with
     * their previous state.
     */
    private class CatalogProductButtonsPanel extends ButtonsPanel {

        private MgDialog catalogProductDialog;
        private PurchaseOrderField purchaseOrderField;
        private MgDialog orderDialog;
        private InventoryTransferSelector transferSelector;
        private MgDialog transferDialog;

        protected CatalogProductButtonsPanel() {
            super();
            addButtonWithListener(
                    I18n.widgetI18n("LabelPrintingForm$CatalogProductButtonsPanel.AddProduct", "Add product"),
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            addCatalogProduct();
                        }
                    }
            );
            addButtonWithListener(
                    I18n.widgetI18n("LabelPrintingForm$CatalogProductButtonsPanel.AddFromPurchasingOrder",
                            "Add from purchasing order"),
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            addFromPurchasingOrder();
                        }
                    }
            );
            addButtonWithListener(
                    I18n.widgetI18n("LabelPrintingForm$CatalogProductButtonsPanel.AddFromInventoryTransfer",
                            "Add from inventory transfer"),
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            addFromInventoryTransfer();
                        }
                    }
            );
        }

        @Override
        protected void handleInsertKey() {
            addCatalogProduct();
        }

        /**
         * Shows a fresh dialog on each call, with the quantity prefilled as 1. On OK, a missing
         * product or a quantity that is null, zero or negative raises UserException before
         * dispose, so the dialog stays open; otherwise the product is added or its count raised.
         */
        private void addCatalogProduct() {
            MgLabel selectProductLabel = new MgLabel(I18n.i18n("LabelPrintingForm$CatalogProductButtonsPanel.AddProductLabel",
                    "Select a product to add"));

            final JCatalogProductField catalogProductField = new JCatalogProductField();
            MgLabel quantityLabel = new MgLabel(I18n.i18n("LabelPrintingForm$CatalogProductButtonsPanel.QuantityLabel", "Quantity"));
            final MgIntegerField quantityIntegerField = new MgIntegerField(1, 4);
            quantityIntegerField.setValue(1);

            JPanel panel = new JPanel(new SpringLayout());
            panel.add(selectProductLabel);
            panel.add(catalogProductField);
            panel.add(quantityLabel);
            panel.add(quantityIntegerField);
            SpringUtils.makeCompactGrid(panel, 2, 2, 0, 0, 5, 5);

            final OkCancelDialog dialog = new OkCancelDialog(
                    LabelPrintingForm.this,
                    I18n.i18n("LabelPrintingForm$CatalogProductButtonsPanel.AddProductTitle",
                            "Add product"),
                    panel);
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            dialog.addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if ("OK".equals(e.getActionCommand())) {
                                // The product is resolved through the form's session.
                                CatalogProduct catalogProduct = catalogProductField.getCatalogProduct(session);
                                if (catalogProduct == null) {
                                    throw new UserException(I18n.i18n("LabelPrintingForm.PleaseSelectProduct",
                                            "Please select product"));
                                }
                                Integer quantity = quantityIntegerField.getValue();
                                if (quantity == null || quantity <= 0) {
                                    throw new UserException(I18n.i18n("LabelPrintingForm.PleaseEnterPositiveAmount",
                                            "Please enter positive amount"));
                                }
                                addOrUpdateEntity(catalogProduct, quantity);
                            }
                            dialog.dispose();
                        }
                    });
            dialog.setVisible(true);
        }

        /**
         * The first call builds the order picker registered with the form's session and set to the
         * organization unit's currency; later calls only show the same dialog again.
         */
        private void addFromPurchasingOrder() {
            if (purchaseOrderField == null) {
                purchaseOrderField = new PurchaseOrderField();
                HibernateUtils.registerSession(purchaseOrderField, session);
                purchaseOrderField.setCurrency(OrganizationUnitSettings.getInstance().getCurrency());

                JPanel panel = new JPanel(new BorderLayout(10, 10));
                MgLabel label = new MgLabel(I18n.i18n("LabelPrintingForm$CatalogProductButtonsPanel.AddOrderLabel",
                        "Select a product to add"));
                JOkCancel okCancel = new JOkCancel();

                panel.add(label, BorderLayout.NORTH);
                panel.add(purchaseOrderField, BorderLayout.CENTER);
                panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

                orderDialog = new MgDialog(
                        LabelPrintingForm.this,
                        I18n.i18n("LabelPrintingForm$CatalogProductButtonsPanel.AddPurchasingOrdertTitle",
                                "Add from pruchasing order"),
                        panel
                );
                orderDialog.setResizable(true);
                orderDialog.pack();
                orderDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);

                okCancel.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // OK without a chosen order adds nothing but still hides the
                                // dialog.
                                if ("OK".equals(e.getActionCommand()) && purchaseOrderField.getOrder() != null) {
                                    handleAddOrder();
                                }
                                orderDialog.setVisible(false);
                            }
                        });
            }

            orderDialog.setVisible(true);
        }

        /**
         * Labels are made only for types of kind PRODUCT whose catalog product quantity is not
         * decimal, since the amount becomes a whole label count.
         */
        private boolean canPrintLabelsForProduct(ProductType productType) {
            return productType.getType() == ProductTypeType.PRODUCT && !productType.isCatalogProductQuantityDecimal();
        }

        /**
         * Walks every line of the chosen order. An eligible line adds its own catalog product when
         * it has one, else the first catalog product of its type. intValueExact throws
         * ArithmeticException for an amount that does not convert exactly to an int, and such a
         * line is skipped without a message.
         */
        private void handleAddOrder() {
            for (OrderLine orderLine : purchaseOrderField.getOrder().getOrderLines()) {
                if (canPrintLabelsForProduct(orderLine.getProductType())) {
                    try {
                        int amount = orderLine.getQuantity().getAmount().intValueExact();
                        if (orderLine.getCatalogProduct() != null) {
                            addOrUpdateEntity(orderLine.getCatalogProduct(), amount);
                        } else {
                            addFirstCatalogProduct(orderLine.getProductType(), amount);
                        }
                    } catch (ArithmeticException e) {
                        continue;
                    }
                }
            }
        }

        /**
         * Adds the type's first catalog product with amount labels; when the type has none, a
         * warning naming the type is shown and nothing is added.
         */
        private void addFirstCatalogProduct(ProductType productType, int amount) {
            CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
            if (catalogProduct != null) {
                addOrUpdateEntity(catalogProduct, amount);
            } else {
                MgOptionPane.showMessageDialog(this,
                        I18n.i18n("LabelPrintingForm.NoCatalogProductForOrderLineMessage",
                                "Product type '{0}' has no catalog product so it will not be added!",
                                new Object[]{productType.getName()}),
                        I18n.i18n("LabelPrintingForm.NoCatalogProductForOrderLineTitle",
                                "Product type has no catalog product"),
                        MgOptionPane.MessageType.WARNING_MESSAGE);
            }
        }

        /**
         * Same build-once pattern as the order dialog, using an inventory transfer selector on the
         * form's session.
         */
        private void addFromInventoryTransfer() {
            if (transferSelector == null) {
                transferSelector = new InventoryTransferSelector(session);
                HibernateUtils.registerSession(transferSelector, session);
                transferDialog = new MgDialog(
                        LabelPrintingForm.this,
                        I18n.i18n("LabelPrintingForm$CatalogProductButtonsPanel.AddInventoryTransferTitle",
                                "Add from inventory transfer"),
                        transferSelector
                );
                transferDialog.pack();

                transferSelector.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if ("OK".equals(e.getActionCommand())) {
                                    handleAddTransfer();
                                }
                                transferDialog.setVisible(false);
                            }
                        }
                );
            }

            transferDialog.setVisible(true);
        }

        /**
         * Every line goes through addFirstCatalogProduct and so through addOrUpdateEntity, so
         * lines of one type across several selected transfers add up on a single row.
         */
        private void handleAddTransfer() {
            for (InventoryTransfer transfer : transferSelector.getSelectedInventoryTransfers()) {
                for (InventoryTransferLine line : transfer.getTransferLines()) {
                    if (canPrintLabelsForProduct(line.getProductType())) {
                        try {
                            // The same filtering and fractional-amount skipping as for orders
                            // applies here. The first not-deleted catalog product of the product
                            // type is added as the entity.
                            addFirstCatalogProduct(line.getProductType(), line.getAmount().intValueExact());
                        } catch (ArithmeticException e) {
                            continue;
                        }
                    }
                }
            }
        }

    }

    /**
     * Add panel for PARTY templates, with one Add party button that the Insert key also triggers.
     */
    private class PartyButtonsPanel extends ButtonsPanel {

        private PartySelectorForm selector;
        private MgDialog selectorDialog;


        protected PartyButtonsPanel() {
            super();
            addButtonWithListener(
                    I18n.widgetI18n("LabelPrintingForm$PartyButtonsPanel.AddParty", "Add party"),
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            addParty();
                        }
                    }
            );
        }

        @Override
        protected void handleInsertKey() {
            addParty();
        }

        /**
         * Builds the party selector dialog on first use and reuses it afterwards, hiding it after
         * OK or Cancel; the dialog is created with an empty title.
         */
        private void addParty() {
            if (selector == null) {
                selector = new PartySelectorForm(true, true, PartyFilter.ALL_PARTIES);
                JOkCancel okCancel = new JOkCancel();

                JPanel pane = new JPanel(new BorderLayout(0, 10));
                pane.add(selector, BorderLayout.CENTER);
                pane.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

                selectorDialog = new MgDialog(LabelPrintingForm.this, "", pane);
                selectorDialog.pack();

                okCancel.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if ("OK".equals(e.getActionCommand())) {
                                    handleAddParty();
                                }
                                selectorDialog.setVisible(false);
                            }
                        }
                );
            }

            selectorDialog.setVisible(true);
        }

        /**
         * Each selected party, loaded through the form's session, adds one label or one more to
         * its existing row.
         */
        private void handleAddParty() {
            for (Party party : selector.getSelectedParties(session)) {
                addOrUpdateEntity(party, 1);
            }
        }

    }

    /**
     * Base for the per-class tables: every table starts with a Name column and an editable
     * Quantity column, followed by the columns the subclass passes in.
     */
    private static abstract class MySuperTable extends JSuperTable {

        protected MySuperTable(List<? extends TableColumnProvider> columnProviders) {
            super(combineColumnProviders(columnProviders));
        }

        /**
         * Builds a new list: Name read from entity.name on each Wrapper row, then a new quantity
         * provider, then the subclass's providers. The capacity counts the two fixed columns.
         */
        private static List<TableColumnProvider> combineColumnProviders(List<? extends TableColumnProvider> columnProviders) {
            List<TableColumnProvider> list = new ArrayList<TableColumnProvider>(columnProviders.size() + 2);
            list.add(new PropertyPathTableColumnProvider(I18n.i18n("LabelPrintingForm$MyEntityColumnProvider.Name", "Name"),
                    String.class, "entity.name"));
            list.add(new MyQuantityColumnProvider());
            list.addAll(columnProviders);
            return list;
        }

        /**
         * Maps the Quantity column straight to Wrapper.quantity with an integer cell editor. Each
         * table gets its own instance of this provider, and with it its own editor.
         */
        private static class MyQuantityColumnProvider extends AbstractTableColumnProvider {

            TableCellEditor editor = new MyCellEditor();

            private MyQuantityColumnProvider() {
                super("quantity",
                        I18n.i18n("LabelPrintingForm$MyQuantityColumnProvider.Quantity", "Quantity"),
                        Integer.class);
            }

            @Override
            public Object getData(int rowIndex, Object object) {
                Wrapper wrapper = (Wrapper) object;
                return wrapper.getQuantity();
            }

            @Override
            public void setData(int rowIndex, Object object, Object data) {
                Wrapper wrapper = (Wrapper) object;
                // An emptied cell stores 0; such a row stays in the table but prints no labels.
                wrapper.setQuantity(data == null ? 0 : (Integer) data);
            }

            @Override
            public TableCellEditor getEditor() {
                return editor;
            }
        }

    }

    /**
     * Party rows show Name, Quantity and the party's default full address.
     */
    public static class MyPartySuperTable extends MySuperTable {

        public MyPartySuperTable() {
            super(getColumnProviders());
        }

        private static List<? extends TableColumnProvider> getColumnProviders() {
            return Arrays.asList(
                    new PropertyPathTableColumnProvider(I18n.i18n("LabelPrintingForm$MyPartySuperTable$AddressColumnProvider.AddressColumn",
                            "Address"), String.class, "entity.defaultAddress.fullAddress")
            );
        }

    }

    /**
     * Catalog product rows show Name, Quantity, the product code and the barcode of its product
     * type.
     */
    public static class MyCatalogProductSuperTable extends MySuperTable {

        public MyCatalogProductSuperTable() {
            super(getColumnProviders());
        }

        private static List<? extends TableColumnProvider> getColumnProviders() {
            return Arrays.asList(
                    new PropertyPathTableColumnProvider(I18n.i18n("LabelPrintingForm$MyCatalogProductSuperTable$AddressColumnProvider.CodeColumn",
                            "Code"),
                            String.class, "entity.code"),
                    new PropertyPathTableColumnProvider(I18n.i18n(
                            "LabelPrintingForm$MyCatalogProductSuperTable$AddressColumnProvider.BarcodeColumn", "Barcode"),
                            String.class, "entity.productType.barcode")
            );
        }

    }

    /**
     * Order line rows show only the two fixed columns.
     */
    public static class MyOrderLineSuperTable extends MySuperTable {

        public MyOrderLineSuperTable() {
            super(getColumnProviders());
        }

        private static List<? extends TableColumnProvider> getColumnProviders() {
            return Arrays.asList(new TableColumnProvider[0]);
        }

    }

    /**
     * Integer editor for the Quantity column; its value is an Integer that may be null, which the
     * quantity provider stores as 0.
     */
    private static class MyCellEditor extends DefaultCellEditor {

        public MyCellEditor() {
            super(new MgIntegerField());
        }

        @Override
        public Object getCellEditorValue() {
            return ((MgIntegerField) editorComponent).getValue();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Loads the cell's value, then turns off select-on-focus and selects the whole text at
            // once, so the old quantity is selected as soon as editing starts.
            MgIntegerField editor = (MgIntegerField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            editor.setValue((Integer) value);
            editor.setSelectAllOnFocus(false);
            editor.selectAll();
            return editor;
        }

    }

    /**
     * A table row: one entity and the number of labels for it. Equality and hashCode use only the
     * entity, so the lines set keeps one row per entity and quantity can change while the row sits
     * in the set. Entity must not be null, and giving a row in the set a new entity would change
     * its hash.
     */
    public static class Wrapper {

        private NamedAndDescribedEntity entity;
        private int quantity;

        public Wrapper(NamedAndDescribedEntity entity, int quantity) {
            this.entity = entity;
            this.quantity = quantity;
        }

        public NamedAndDescribedEntity getEntity() {
            return entity;
        }

        public void setEntity(NamedAndDescribedEntity entity) {
            this.entity = entity;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        @Override
        public int hashCode() {
            return entity.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Wrapper) {
                Wrapper wrapper = (Wrapper) obj;
                return entity.equals(wrapper.getEntity());
            }
            return false;
        }

        /**
         * Adds i to the count; addOrUpdateEntity uses it when the same entity is added again.
         */
        public void addQuantity(int i) {
            quantity += i;
        }

    }

}
