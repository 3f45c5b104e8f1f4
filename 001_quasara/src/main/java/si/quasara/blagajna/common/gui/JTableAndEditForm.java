/*
 * Shows records of type DATA in a JSuperTable and opens edit forms of type FORM to add, clone and
 * edit them. It also offers delete, undelete, print and export actions. Records come from a
 * TableRecordSource: a JFilter drives searches through a SearchTask run by LongRunningTaskUtils,
 * while a plain collection is shown once at construction. A Hibernate list session holds the
 * loaded rows; it is either borrowed from an enclosing component or created and owned here, and a
 * borrowed one is also registered on edit forms so they work on the same objects. Edit forms are
 * pooled in EditFormBundle objects, matched by owner and modality and reused once inactive.
 * Deletes and undeletes run in their own short sessions and transactions, after which the list
 * session's copy is refreshed.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumnModel;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.GenericJDBCException;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.DataSummary;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.data.Entity;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.data.SoftDeleteUtils;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.StringUtils;

/**
 * FORM is tied to DATA, so each pooled form edits exactly the row type this table lists. Closing
 * the panel is allowed only when every visible edit form bundle agrees, through canClose.
 */
public abstract class JTableAndEditForm<FORM extends AbstractEditForm<DATA>, DATA> extends JPanel implements ConditionallyCloseable, ActionComponent, BigPosForm {
    /**
     * Shared logger, used here for failed deletes and for errors while closing an owned list
     * session.
     */
    public static final Logger LOG = Logger.getLogger(JTableAndEditForm.class);

    /**
     * Set only when the record source given to the private constructor is a JFilter. It stays null
     * for collection-backed tables, so getTableDescription then returns null.
     */
    private JFilter filter;
    protected JSuperTable superTable;
    /**
     * Extra tabs shown beside the table. Each one receives the current list on every updateTable
     * call. When no panels are passed the varargs give an empty array, and the table is laid out
     * alone.
     */
    private JSuperPanel[] additionalPanels;

    /**
     * creates a new session for the list (which is used for session during editing).
     * Use this for data which is read from session attributes and is therefore not
     * bound to this session object.
     */
    private boolean createNewSession;

    /**
     * this session is used to hold the loaded list object(s).
     */
    private Session listSession;

    private String reportFilename;
    private List<? extends TableColumnProvider> reportColumnProviders;
    /**
     * Parameters handed to Jasper. TableReportData adds one name-plus-Title entry per report
     * column each time parameters are read, so subclasses can put their own entries here
     * beforehand.
     */
    private Map<String,Object> reportParameterMap = new HashMap<String, Object>();

    /**
     * Becomes true once getListSession adopts a session found on an enclosing component. Edit
     * forms are then registered on that same session, performUpdate skips reloading, and
     * performAdd skips loading into the list session.
     */
    private boolean listSessionUsedForEditing;
    /**
     * True only while listSession was created by this panel. closeListSessionIfMine acts only on
     * such sessions, leaving a borrowed session to its owner.
     */
    private boolean listSessionIsMine;

    /**
     * Pool of every bundle created so far. Bundles are reused rather than removed, so the list
     * grows only when no inactive bundle matches the requested owner and modality.
     */
    private List<EditFormBundle<FORM, DATA>> editFormBundles = new LinkedList<EditFormBundle<FORM, DATA>>();

    private AddAction addAction;
    private CloneAction cloneAction;
    private EditAction editAction;
    private DeleteAction deleteAction;
    private HardDeleteAction hardDeleteAction;
    private PrintAction printAction;
    private ExportAction exportAction;
    private boolean navigationPanelVisible = true;

    /**
     * Instantiated reflectively by createEditForm. Constructors taking only a title and a table
     * leave it null until setFormClass is called.
     */
    private Class<FORM> formClass;
    /**
     * Privilege a bundle requires for saving; handed to each bundle when a form opens and set by
     * setPrivileges.
     */
    private Privilege editFormPrivilege;

    /**
     * Enables all four row actions: add, clone, edit and delete.
     */
    public JTableAndEditForm(Class<FORM> formClass, Class<DATA> dataClass, List shortHandTableColumns) {
        this(formClass, dataClass, shortHandTableColumns, true, true, true, true);
    }

    /**
     * Builds the table from the data class and the shorthand columns, and uses the data class's
     * localized plural name as the title. formClass is assigned only after the delegated
     * constructor returns, so nothing run during construction can rely on createEditForm.
     */
    public JTableAndEditForm(Class<FORM> formClass, Class<DATA> dataClass, List shortHandTableColumns, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        this(I18n.i18nPlural(dataClass), new JSuperTable(dataClass, shortHandTableColumns), enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);
        this.formClass = formClass;
    }
    
    public JTableAndEditForm(String title, JSuperTable superTable) {
        this(title, superTable, true, true, true, true);
    }

    public JTableAndEditForm(String title, JSuperTable superTable, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        // The cast picks the Collection overload, so the table starts from a
        // CollectionTableRecordSource built on null.
        this(title, superTable, (Collection<DATA>) null, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);
    }

    public JTableAndEditForm(String title, JSuperTable superTable, JFilter<DATA> filter) {
        this(title, superTable, filter, true, true, true, true);
    }

    public JTableAndEditForm(String title, JSuperTable superTable, JFilter<DATA> filter, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction, JSuperPanel... additionalPanels) {
        // Casting to TableRecordSource selects the private constructor, which recognises the
        // JFilter and wires its Search and Clear commands.
        this(title, (TableRecordSource<DATA>) filter, superTable, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction, additionalPanels);
    }

    public JTableAndEditForm(String title, JSuperTable superTable, FilterProvider<DATA> filterProvider, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction, JSuperPanel... additionalPanels) {
        // The provider is asked for its filter once, here; later changes in the provider are not
        // seen.
        this(title, filterProvider.getFilter(), superTable, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction, additionalPanels);
    }

    public JTableAndEditForm(String title, JSuperTable superTable, Collection<DATA> collection) {
        this(title, superTable, collection, true, true, true, true);
    }

    public JTableAndEditForm(String title, JSuperTable superTable, Collection<DATA> collection, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        this(title, new CollectionTableRecordSource<DATA>(collection), superTable, enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);
    }

    /**
     * To be implemented by subclasses.
     * Use this method to provide a superTable.
     * In this case, the column providers will have to be specified in the subclass!
     *
     * @return the super table
     */
    protected JSuperTable createSuperTable() {
        // Default returns null. The private constructor calls this only when no table was passed
        // in. Because it runs inside the superclass constructor, an override sees the subclass's
        // own fields still uninitialised.
        return null;
    }

    /**
     * The order of steps matters. The table must exist before createActions registers row and
     * table actions on it. The actions must exist before initActionVisibility and setPrivileges
     * use them. additionalPanels must be assigned before the first updateTable, which loops over
     * it.
     */
    private JTableAndEditForm(String title, TableRecordSource<DATA> recordSource, JSuperTable superTable, boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction, JSuperPanel... additionalPanels) {
        setTitle(title);
        setLayout(new BorderLayout(10, 20));

        // A null source becomes a collection source over null, so the getRecords call below has
        // something to call.
        if (recordSource == null) {
            recordSource = new CollectionTableRecordSource<DATA>(null);
        }

        // Only a filter gets a listener and a place at the top of the layout. Its Search command
        // starts an asynchronous search, and Clear just empties the table.
        if (recordSource instanceof JFilter) {
            filter = (JFilter) recordSource;
            filter.setOwner(this);
            filter.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("Search".equals(e.getActionCommand())) {
                        doSearch();
                    } else if ("Clear".equals(e.getActionCommand())) {
                        updateTable(new ArrayList<DATA>());
                    }
                }
            });
            add(filter, BorderLayout.NORTH);
        }

        // A subclass that passes no table must override createSuperTable, since the base version
        // returns null.
        if (superTable == null)
            superTable = createSuperTable();

        this.superTable = superTable;
        initSuperTable();

        createActions();
        initActionVisibility(enableAddAction, enableCloneAction, enableEditAction, enableDeleteAction);

        this.additionalPanels = additionalPanels;
        // With extra panels, the table becomes the first tab of a tabbed pane; without them it is
        // added directly.
        if(additionalPanels.length > 0) {
            JSuperTabbedPane tabbedPane = createTabbedPaneForTableAndAdditionalPanels();
            addMainComponent(tabbedPane);
        } else {
            addMainComponent(this.superTable);
        }

        // Fills the table with whatever the source returns before any search runs.
        updateTable(recordSource.getRecords());
        // Default privilege for add, clone, delete and saving in edit forms; subclasses may call
        // setPrivileges again to change it.
        setPrivileges(Privilege.EDIT_DATA);
    }

    public void setFormClass(Class<FORM> formClass) {
        this.formClass = formClass;
    }

    /**
     * Uses add without a constraint, which in a BorderLayout means CENTER, so the main component
     * fills the space below the filter.
     */
    protected void addMainComponent(JComponent mainComponent) {
        add(mainComponent);
    }

    /**
     * The table tab gets a localized title, and each extra panel's tab uses that panel's component
     * name.
     */
    private JSuperTabbedPane createTabbedPaneForTableAndAdditionalPanels() {
        JSuperTabbedPane tabbedPane = new JSuperTabbedPane();
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.addTab(si.quasara.blagajna.common.I18n.i18n("JTableAndEditForm.TableTabTitle", "Table view"), superTable);
        for (JSuperPanel additionalPanel : additionalPanels) {
            tabbedPane.add(additionalPanel.getName(), additionalPanel);
        }
        return tabbedPane;
    }

    /**
     * Hard delete shows only when delete is enabled, SoftDeleteUtils.isDataSoftDeletable accepts
     * getClass(), and the current user is hardcoded. The table's show-deleted checkbox follows
     * that same visibility.
     */
    private void initActionVisibility(boolean enableAddAction, boolean enableCloneAction, boolean enableEditAction, boolean enableDeleteAction) {
        addAction.setVisible(enableAddAction);
        cloneAction.setVisible(enableCloneAction);
        editAction.setVisible(enableEditAction);
        deleteAction.setVisible(enableDeleteAction);
        hardDeleteAction.setVisible(enableDeleteAction && SoftDeleteUtils.isDataSoftDeletable(getClass()) && User.currentUser().isHardcoded());
        superTable.setShowDeletedEntriesCheckboxVisible(hardDeleteAction.isVisible());
    }

    /**
     * Hides the five row actions, and with them the show-deleted checkbox. Print and export stay
     * as they are.
     */
    public void hideAllActions() {
        initActionVisibility(false, false, false, false);
    }

    /**
     * Each action comes from an overridable factory so subclasses can substitute their own. Row
     * actions and table-level actions are registered separately on the table.
     */
    private void createActions() {
        addAction = createAddAction();
        cloneAction = createCloneAction();
        editAction = createEditAction();
        deleteAction = createDeleteAction();
        hardDeleteAction = createHardDeleteAction();
        printAction = createPrintAction();
        exportAction = createExportAction();

        superTable.addRowAction(addAction);
        superTable.addRowAction(cloneAction);
        superTable.addRowAction(editAction);
        superTable.addRowAction(deleteAction);
        superTable.addRowAction(hardDeleteAction);

        superTable.addTableAction(printAction);
        superTable.addTableAction(exportAction);
    }

    /**
     * Names the table after the concrete panel class and limits its visible row count to four. It
     * installs an import handler that declines every import. It forwards table modification events
     * to this panel's TableListeners and routes the table's action commands to the handle methods.
     */
    private void initSuperTable() {
        superTable.getTable().setName(getClass().getSimpleName());
        superTable.getTable().setVisibleRowCount(4);
        superTable.setImportHandler(new MyImportHandler());
        superTable.addSuperTableListener(new SuperTableListener() {
            public void tableModified(JSuperTable superTable) {
                fireTableModified();
            }
        });
        superTable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Delete maps to handleDelete(false). Any action command not listed here is
                // ignored.
                if ("Edit".equals(e.getActionCommand())) {
                    handleEdit();
                } else if ("Add".equals(e.getActionCommand())) {
                    handleAdd();
                } else if ("Clone".equals(e.getActionCommand())) {
                    handleClone();
                } else if ("Delete".equals(e.getActionCommand())) {
                    handleDelete(false);
                } else if ("RowDoubleClicked".equals(e.getActionCommand())) {
                    handleRowDoubleClicked();
                } else if ("Print".equals(e.getActionCommand())) {
                    handlePrint();
                }
            }
        });
    }

    public void setCloseEditFormsWhenTableIsClosed(boolean closeEditFormsWhenTableIsClosed) {
    }

    public boolean isNavigationPanelVisible() {
        return navigationPanelVisible;
    }

    /**
     * Read each time an edit form opens, so a change affects only bundles opened afterwards.
     */
    public void setNavigationPanelVisible(boolean navigationPanelVisible) {
        this.navigationPanelVisible = navigationPanelVisible;
    }

    protected AddAction createAddAction() {
        return new AddAction(this);
    }

    protected CloneAction createCloneAction() {
        return new CloneAction(this);
    }

    protected EditAction createEditAction() {
        return new EditAction(this);
    }

    protected DeleteAction createDeleteAction() {
        return new DeleteAction(this);
    }

    protected HardDeleteAction createHardDeleteAction() {
        return new HardDeleteAction(this);
    }

    protected PrintAction createPrintAction() {
        return new PrintAction(this);
    }

    protected ExportAction createExportAction() {
        return new ExportAction(this, ',');
    }

    protected AddAction getAddAction() {
        return addAction;
    }

    protected CloneAction getCloneAction() {
        return cloneAction;
    }

    protected EditAction getEditAction() {
        return editAction;
    }

    protected DeleteAction getDeleteAction() {
        return deleteAction;
    }

    public PrintAction getPrintAction() {
        return printAction;
    }

    public ExportAction getExportAction() {
        return exportAction;
    }

    /**
     * Switches the five edit-related actions together; print and export are left untouched.
     */
    public void enableAllEditActions(boolean enabled) {
        addAction.setEnabled(enabled);
        cloneAction.setEnabled(enabled);
        editAction.setEnabled(enabled);
        deleteAction.setEnabled(enabled);
        hardDeleteAction.setEnabled(enabled);
    }

    /**
     * Clears the table, then closes an owned list session so the next getListSession creates or
     * borrows a fresh one. It then runs the subclass hook and starts a search capped at the
     * filter's maximum. Synchronized on this panel, like recreateListSession.
     */
    public synchronized void doSearch() {
        clearTableBeforeSearch();
        recreateListSession();
        performBeforeSearch();
        doSearch(true);
    }

    protected void performBeforeSearch() {
        /* override by subclasses */
    }

    /**
     * Also called with false when the user agrees to continue past the maximum, which passes no
     * limit to the filter. The query runs in a SearchTask, and the table is filled in its
     * performAfterCompletion.
     */
    protected void doSearch(boolean honorMaxResults) {
        clearTableBeforeSearch();
        LongRunningTaskUtils.runTask(this, new SearchTask(honorMaxResults));
    }

    /**
     * Only closes an owned session and clears the field. The next getListSession call then creates
     * or borrows a session.
     */
    private synchronized void recreateListSession() {
        /* close the session if it is owned by us */
        closeListSessionIfMine();

    }

    protected void showNoResultsMessageDialog() {
        MgOptionPane.showMessageDialog(this,
                                I18n.i18n("JTableAndEditForm.NoResults.Message", "The search yielded no results."),
                                I18n.i18n("JTableAndEditForm.NoResults.Title", "No results"),
                                MgOptionPane.MessageType.INFORMATION_MESSAGE);
    }

    /**
     * Shows an empty table and repaints it immediately, so old rows vanish before a possibly long
     * search starts.
     */
    private void clearTableBeforeSearch() {
        updateTable(new ArrayList<DATA>());
        getSuperTable().getTable().validate();
        MgWidgetUtils.paintImmediately(this);
    }

    public JSuperTable getSuperTable() {
        return superTable;
    }

    /**
     * Finds the column's provider, uses its position in the provider list as the model column
     * index, and shows or hides that column. Nothing happens when the table's column model is not
     * a HidingTableColumnModel.
     */
    protected void setColumnVisible(String columnName, boolean visible) {
        TableColumnModel columnModel = getSuperTable().getTable().getColumnModel();
        if (columnModel instanceof HidingTableColumnModel) {
            HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) columnModel;
            TableColumnProvider provider = getSuperTable().getTableColumnProvider(columnName);
            int index = getSuperTable().getTableColumnProviders().indexOf(provider);
            hidingTableColumnModel.setColumnVisible(index, visible);
        }
    }

    /**
     * With createNewSession set, the panel uses its own session and creates it once. Otherwise it
     * prefers the session MgWidgetUtils finds for this component, adopts it on every call and
     * marks it as shared with editing. Only when no such session exists does it create and own
     * one.
     */
    protected Session getListSession() {
        if (createNewSession) {
            createNewListSessionIfNull();
            return listSession;
        } else {
            Session session = MgWidgetUtils.getSession(this);
            if (session == null) {
                createNewListSessionIfNull();
            } else {
                listSession = session;
                listSessionUsedForEditing = true;
            }
        }
        return listSession;
    }

    /**
     * Sessions are named after the concrete class with a .listSession suffix; for example, a
     * subclass FooTable gets FooTable.listSession.
     */
    private void createNewListSessionIfNull() {
        if (listSession == null) {
            listSession = HibernateUtils.createSession(getClass().getSimpleName() + ".listSession");
            listSessionIsMine = true;
        }
    }

    public void clearTable() {
        updateTable(new ArrayList<DATA>());
    }

    public void updateTable(Collection<DATA> collection) {
        updateTable(createListModel(collection));
    }

    /**
     * Replaces the whole model and selects the first view row when there is one. It then passes
     * the same list to every extra panel.
     */
    public void updateTable(MutableListModel listModel) {
        superTable.setListModel(listModel);
        if (superTable.getTable().getRowCount() > 0)
            superTable.setSelectedViewRow(0);
        for (JSuperPanel additionalPanel : additionalPanels) {
            additionalPanel.updateData(listModel.getList());
        }
    }

    /**
     * Sets and Lists get matching model wrappers. Any other collection type, including null,
     * throws IllegalArgumentException.
     */
    protected MutableListModel createListModel(Collection<DATA> collection) {
        if (collection instanceof Set) {
            return new MutableListModelSetImpl((Set<DATA>) collection);
        } else if (collection instanceof List) {
            return new MutableListModelListImpl((List<DATA>) collection);
        } else {
            throw new IllegalArgumentException("collection is neither a List nor a Set. You should override method updateTable() and handle the collection as you wish!");
        }
    }

    /**
     * Needs a no-argument constructor on formClass that newInstance can reach; reflective failures
     * are wrapped in RuntimeException.
     */
    protected FORM createEditForm() {
        if (formClass == null) {
            throw new IllegalStateException("formClass is not set in " + getClass().getName() + ". You should pass it to the constructor or override method createEditForm()");
        }

        try {
            return formClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void setTitle(String title) {
        // The title is kept as client property title, which getTitle reads back.
        putClientProperty("title", title);
    }

    public String getTitle() {
        return (String) getClientProperty("title");
    }

    public String getReportFilename() {
        return reportFilename;
    }

    /**
     * With no report file, the built-in table print option is on. With a file, that option is off
     * and a custom table-level option prints through handlePrint, using that file.
     */
    public void setReportFilename(String reportFilename) {
        this.reportFilename = reportFilename;
        if (reportFilename == null) {
            printAction.setDefaultTablePrintOptionEnabled(true);
        } else {
            printAction.setDefaultTablePrintOptionEnabled(false);
            printAction.addTableLevelOption("custom", new Runnable() {
                public void run() {
                    handlePrint();
                }
            });
        }
    }

    public void setReportColumns(List<? extends TableColumnProvider> reportColumnProviders) {
        this.reportColumnProviders = reportColumnProviders;
    }

    public List<? extends TableColumnProvider> getReportColumnProviders() {
        // Falls back to the table's own column providers when no report columns were set.
        return reportColumnProviders == null?getSuperTable().getTableColumnProviders():reportColumnProviders;
    }

    protected Map<String, Object> getReportParameterMap() {
        return reportParameterMap;
    }

    /**
     * Collects the forms of all pooled bundles, visible or not, into a new list.
     */
    protected List<FORM> getEditForms() {
        List<FORM> list = new ArrayList<FORM>();
        for (EditFormBundle<FORM, DATA> editFormBundle : editFormBundles) {
            list.add(editFormBundle.getEditForm());
        }
        return list;
    }

    private List<EditFormBundle<FORM, DATA>> getVisibleEditFormBundles() {
        List<EditFormBundle<FORM, DATA>> list = new ArrayList<EditFormBundle<FORM, DATA>>();
        for (EditFormBundle<FORM, DATA> editFormBundle : editFormBundles) {
            if (editFormBundle.isVisible())
                list.add(editFormBundle);
        }
        return list;
    }

    /**
     * False when no bundle edits the object, or when the bundle that does is hidden.
     */
    private boolean isEditFormVisible(DATA object) {
        EditFormBundle bundle = findBundle(object);
        return bundle != null && bundle.isVisible();
    }

    /**
     * Reuses the first bundle that is inactive and has an equal owner and the same modality.
     * Otherwise it creates one through the overridable factory and keeps it in the pool.
     */
    private EditFormBundle<FORM, DATA> getInactiveEditFormBundle(JComponent owner, boolean modal) {
        for (EditFormBundle<FORM, DATA> editFormBundle : editFormBundles) {
            if (!editFormBundle.isActive() && editFormBundle.getOwner().equals(owner) && modal==editFormBundle.isModal())
                return editFormBundle;
        }

        EditFormBundle<FORM, DATA> bundle = createEditFormBundle(owner, modal);
        editFormBundles.add(bundle);
        return bundle;
    }

    protected EditFormBundle<FORM, DATA> createEditFormBundle(JComponent owner, boolean modal) {
        return new EditFormBundle<FORM, DATA>(this, owner, modal);
    }

    public MutableListModel getListModel() {
        return superTable.getSuperTableModel().getListModel();
    }

    /**
     * Unchecked cast, because the table hands back plain objects.
     */
    public DATA getSelectedData() {
        return (DATA) superTable.getSelectedObject();
    }

    public void setSelectedData(DATA selectedData) {
        superTable.setSelectedItem(selectedData);
    }

    public void setSelectedDataObjects(Collection<DATA> selectedDataObjects) {
        superTable.setSelectedItems(selectedDataObjects);
    }

    public List<DATA> getSelectedDataObjects() {
        return (List<DATA>) superTable.getSelectedObjects();
    }

    /**
     * Hook for subclasses. Rows it rejects are left out of the edit forms' navigation list.
     */
    protected boolean mayOpenEditForm(DATA data) {
        return true;
    }

    /**
     * Opens a modal editor owned by the given component; a null owner falls back to this panel.
     */
    public void showEditDialog(JComponent owner, DATA dataToEdit) {
        showEditForm(dataToEdit, false, null, null, owner, true);
    }

    /**
     * Does nothing when no row is selected.
     */
    final protected void handleEdit() {
        if (getSelectedData() != null)
            handleEdit(getSelectedData());
    }

    public void handleEdit(DATA selectedObject) {
        showEditForm(selectedObject, false, null, null);
    }

    /**
     * Removes rows in place through the iterator, so the list passed in must support remove.
     */
    public void removeUneditableObjects(List<DATA> selectedObjects) {
        Iterator<DATA> iter = selectedObjects.iterator();
        while (iter.hasNext()) {
            DATA data = iter.next();
            if (!mayOpenEditForm(data)) {
                iter.remove();
            }
        }
    }

    public void showAddDialog(JComponent owner) {
        showAddDialog(null, owner);
    }
    
    /**
     * Opens a modal add form owned by the given component. A given decorator is chained with this
     * panel's own decorator.
     */
    public void showAddDialog(@Nullable EditFormDecorator<FORM> editFormDecorator, JComponent owner) {
        handleAdd(editFormDecorator, owner, true);
    }

    public void handleAdd() {
        handleAdd(null);
    }

    public void handleAdd(@Nullable EditFormDecorator<FORM> editFormDecorator) {
        handleAdd(editFormDecorator, false);
    }

    public void handleAdd(@Nullable EditFormDecorator<FORM> editFormDecorator, boolean modal) {
        handleAdd(editFormDecorator, null, modal);
    }

    /**
     * isAddPossible lets a subclass refuse. An add is an edit form opened with no data.
     */
    private void handleAdd(@Nullable EditFormDecorator<FORM> editFormDecorator, @Nullable JComponent owner, boolean modal) {
        if (!isAddPossible()) {
            return;
        }

        showEditForm(null, false, editFormDecorator, null, owner, modal);
    }

    protected boolean isAddPossible() {
        return true;
    }

    void handleClone() {
        handleClone(null);
    }

    /**
     * Uses the current selection as the template. With nothing selected, null is passed while
     * isClone stays true.
     */
    protected void handleClone(EditFormDecorator<FORM> editFormDecorator) {
        showEditForm(getSelectedData(), true, editFormDecorator, null);
    }

    private void showEditForm(@Nullable DATA data, boolean isClone, @Nullable EditFormDecorator<FORM> editFormDecorator, @Nullable EditFormListener listener) {
        showEditForm(data, isClone, editFormDecorator, listener, null, false);
    }

    /**
     * For an existing row that is not being cloned, a bundle already editing it is brought to the
     * front instead of opening a second editor. Otherwise a pooled bundle is set up: navigation
     * over the user-sorted editable rows, add and clone buttons that follow this panel's actions,
     * the decorator, the listener and the save privilege. For example, data null with isClone
     * false gives isAddOrClone true, and so does data set with isClone true.
     */
    private void showEditForm(@Nullable DATA data, final boolean isClone, @Nullable EditFormDecorator<FORM> editFormDecorator, @Nullable EditFormListener listener, @Nullable final JComponent owner, boolean modal) {
        JComponent myOwner = owner == null ? this : owner;

        if (data != null && !isClone) {
            //check if already editing
            EditFormBundle<FORM, DATA> bundle = findBundle(data);
            if (bundle != null) {
                bundle.toFront();
                return;
            }
        }

        //open new
        final EditFormBundle<FORM, DATA> bundle = getInactiveEditFormBundle(myOwner, modal);

        // Called for its effect: it chooses or creates the list session and brings
        // listSessionUsedForEditing up to date before the check below.
        getListSession();
        if (listSessionUsedForEditing) {
            HibernateUtils.registerSession(bundle.getEditForm(), listSession);
        }
        bundle.initNavigation(getEditableRecords(), navigationPanelVisible, addAction.isVisible(), cloneAction.isVisible());
        // Without a caller decorator, only the panel's decorator is used, which may be null. With
        // one, both are chained, with the panel's decorator as the first argument.
        bundle.setEditFormDecorator(editFormDecorator == null ? getEditFormDecorator() : new ChainedEditFormDecorator<FORM>(getEditFormDecorator(), editFormDecorator));
        bundle.setEditFormListener(listener);
        bundle.setSaveOkPrivilege(editFormPrivilege);
        boolean isAddOrClone = isClone || data == null;
        bundle.updateForm(data, isAddOrClone, isClone);

        // In development mode, once the queued events have run, a non-clone form whose
        // isModified() already returns true raises an error dialog naming the form class.
        if (Application.isDevelopmentMode()) {
            //check if form was properly initialized:
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (!isClone && bundle.getEditForm().isModified()) {
                        UserExceptionDialog.showError("Dragi developer! Tale forma ima narobe implementiran isModified(), saj le-ta vra\u010da true, \u010deprav nisi na formi spremenil \u0161e nobenega podatka.\nProsim, popravi isModified() na " + bundle.getEditForm().getClass().getSimpleName());
                    }
                }
            });
        }

        bundle.showDialog();
    }

    /**
     * Takes the rows in the user's current sort order and drops those that mayOpenEditForm
     * rejects.
     */
    private List<DATA> getEditableRecords() {
        List<DATA> list = superTable.getObjectsAsSortedByUser();
        removeUneditableObjects(list);
        return list;
    }

    protected boolean isAncestorFrameSelected() {
        return MgWidgetUtils.isAncestorFrameSelected(this);
    }

    protected EditFormDecorator<FORM> getEditFormDecorator() {
        return null;
    }

    /**
     * Linear scan over the pool; each bundle decides through isEditingData whether it holds the
     * object.
     */
    private EditFormBundle<FORM, DATA> findBundle(DATA data) {
        if (data == null)
            return null;

        for (EditFormBundle<FORM, DATA> editFormBundle : editFormBundles) {
            if (editFormBundle.isEditingData(data)) {
                return editFormBundle;
            }
        }
        return null;
    }

    /**
     * Throws a UserException if any selected row is open in a visible editor. A soft delete on
     * rows the table reports as already deleted becomes an undelete; a hard delete goes straight
     * to deletion.
     */
    protected void handleDelete(boolean isHardDelete) {
        assertSelectedObjectsNotBeingEdited();

        if (!isHardDelete && areSelectedObjectsAlreadyDeleted())
            handleUndelete(getSelectedDataObjects());
        else
            handleActualDelete(isHardDelete, getSelectedDataObjects());
    }

    private boolean areSelectedObjectsAlreadyDeleted() {
        return getSuperTable().areSelectedObjectsAlreadyDeleted();
    }

    /**
     * Only visible bundles block deletion; hidden pooled ones do not.
     */
    private List<DATA> assertSelectedObjectsNotBeingEdited() {
        List<DATA> selectedObjects = getSelectedDataObjects();
        for (DATA selectedObject : selectedObjects) {
            if (isEditFormVisible(selectedObject)) {
                throw new UserException(I18n.i18n("JTableAndEditForm.DeletingRowWhichIsOpenInEditWindow", "You are trying to delete an entry, which you are currently editing in another window!"));
            }
        }
        return selectedObjects;
    }

    /**
     * Passes a callback that does nothing.
     */
    protected void handleActualDelete( boolean isHardDelete, List<DATA> selectedObjects) {
        handleActualDelete(isHardDelete, selectedObjects, new DeletionCallback() {
            @Override
            public void onDeletionSuccess() {
            }
        });
    }

    /**
     * Asks for confirmation once, then resolves each row to its underlying object, deletes it, and
     * removes the row if it was hard-deleted or refreshes it in place if it was only soft-deleted.
     * Objects that are not Deletable count as hard-deleted and are just removed from the table. A
     * UserException from a constraint violation ends the loop, so earlier rows stay processed and
     * the callback is not run.
     */
    protected void handleActualDelete(boolean isHardDelete, List<DATA> selectedObjects, DeletionCallback callback) {

        if (!confirmDeletion(isHardDelete)) return;

        for (DATA selectedObject : selectedObjects) {
            final Object objectToDelete = getActualObject(selectedObject);

            boolean wasHardDeleted = true;
            if (objectToDelete instanceof Deletable) {
                wasHardDeleted = performDelete((Deletable) objectToDelete, isHardDelete);
            }

            if (wasHardDeleted) {
                superTable.deleteObject(selectedObject);
            } else {
                if (selectedObject instanceof DataSummary) {
                    DataSummary dataSummary = (DataSummary) selectedObject;
                    dataSummary.update(objectToDelete);
                }
                superTable.updateObject(selectedObject);
                // The soft-deleted row stays in the table with changed values, so the sorter
                // recomputes order and filtering for all rows.
                superTable.getTable().getRowSorter().allRowsChanged();
            }
        }
        callback.onDeletionSuccess();
    }

    /**
     * A DataSummary row is resolved to its data object through the list session; any other row is
     * its own data object.
     */
    private Object getActualObject(DATA selectedObject) {
        if (selectedObject instanceof DataSummary) {
            DataSummary summary = (DataSummary) selectedObject;
            return summary.getDataObject(getListSession());
        } else {
            return selectedObject;
        }
    }

    /**
     * Asks once. Then, for each soft-deletable object, it clears the deleted flag in a separate
     * transaction, refreshes Entities in the list session, and updates summary rows. All selected
     * rows are redrawn at the end, including objects that are not SoftDeletable and were left
     * unchanged.
     */
    private void handleUndelete(List<DATA> selectedObjects) {
        MgOptionPaneAnswer option = MgOptionPane.showConfirmDialog(this,
                            I18n.i18n("TableForm.UndeleteConfirmationDialog.Message", "Are you sure you want to undelete the selected item(s)?"),
                            I18n.i18n("TableForm.UndeleteConfirmationDialog.Title", "Undeletion confirmation"),
                            MgOptionPane.OptionType.YES_NO_OPTION);
        boolean confirmed = option == MgOptionPaneAnswer.YES;
        if (!confirmed)
            return;

        for (DATA selectedObject : selectedObjects) {
            final Object objectToUndelete = getActualObject(selectedObject);

            if(objectToUndelete instanceof SoftDeletable) {
                performUndelete((SoftDeletable)objectToUndelete);
                if(objectToUndelete instanceof Entity) {
                    getListSession().refresh(objectToUndelete);
                }
                if(selectedObject instanceof DataSummary) {
                    DataSummary dataSummary = (DataSummary) selectedObject;
                    dataSummary.update(objectToUndelete);
                }
            }
        }
        superTable.updateObjects(selectedObjects);
    }

    /**
     * Both dialogs pass No as the default answer. Only an explicit Yes returns true; any other
     * outcome refuses.
     */
    protected boolean confirmDeletion(boolean isHardDelete) {
        if(isHardDelete) {
            MgOptionPaneAnswer option = MgOptionPane.showConfirmDialog(this,
                                I18n.i18n("TableForm.HardDeleteConfirmationDialog.Message", "Are you sure you want to PERMANENTLY delete the selected item(s)?"),
                                I18n.i18n("TableForm.HardDeleteConfirmationDialog.Title", "Permanent deletion confirmation"),
                                MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE, MgOptionPaneAnswer.NO);
            return option == MgOptionPaneAnswer.YES;
        } else {
            MgOptionPaneAnswer option = MgOptionPane.showConfirmDialog(this,
                                    I18n.i18n("TableForm.DeleteConfirmationDialog.Message", "Are you sure you want to delete the selected item(s)?"),
                                    I18n.i18n("TableForm.DeleteConfirmationDialog.Title", "Deletion confirmation"),
                                    MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE, MgOptionPaneAnswer.NO);
            return option == MgOptionPaneAnswer.YES;
        }
    }

    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        return performDelete(deletable, isHardDelete, Collections.<Deletable>emptyList());
    }

    /**
     * Returns false without touching the database for non-Entity objects and unsaved entities with
     * a null id. Otherwise a fresh session and transaction delete the sub-entities first, then the
     * entity reloaded in that session; if the reload finds nothing, the result stays true. A
     * constraint violation rolls back and becomes a UserException naming the dependent table.
     * After a soft delete, the list session's copy is refreshed so the table shows the new flag.
     */
    protected boolean performDelete(Deletable deletable, boolean isHardDelete, List<Deletable> subEntities) {
        boolean wasHardDeleted;
        if(!(deletable instanceof Entity)) {
            return false;
        }
        Entity entity = (Entity) deletable;
        if(entity.getId() == null) {
            return false;
        }
        wasHardDeleted = true;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                for (Deletable subEntity : subEntities) {
                    performEntityDelete(HibernateUtils.loadInSession(session, (Entity) subEntity), isHardDelete, session);
                }
                Entity entityInNewSession = HibernateUtils.loadInSession(session, entity);
                if (entityInNewSession != null) {
                    wasHardDeleted = performEntityDelete(entityInNewSession, isHardDelete, session);
                }
                tx.commit();
            } catch(ConstraintViolationException ex) {
                LOG.warn("Could not delete entity "+entity, ex);
                tx.rollback();
                String additionalDescription = getAdditionalConstraintViolationDescription(entity, getDependantTable(ex), ex);
                throw new UserException(
                    si.quasara.blagajna.common.I18n.i18n("JTableAndEditForm.Delete.ConstraintViolationException", "Could not delete record because records in table {0} depend on it. See log for more details.", new Object[]{getDependantTable(ex)})+
                        (StringUtils.isEmptyOrNull(additionalDescription) ? "" : "\n" + additionalDescription)
                );
            }
        } finally {
            session.close();
        }
        if(!wasHardDeleted) {
            getListSession().refresh(entity);
        }
        return wasHardDeleted;
    }

    /**
     *
     * Use this method to append additional info on which records can not be removed
     * because {@link ConstraintViolationException} gets thrown due to reference to this entity.
     * @param entity Entity set to get deleted from database
     * @param dependantTable Table which references the entity.
     * @param ex {@link ConstraintViolationException} that is being thrown
     * @return Additional info that will be appended to user message.
     */
    protected String getAdditionalConstraintViolationDescription(Entity
            entity, String dependantTable, ConstraintViolationException ex) {
        return null;
    }

    /**
     * Extracts the quoted table name from the underlying SQL error text. For example, a message
     * containing: still referenced from table "invoice" yields invoice. With no cause or no match
     * it returns *unknown*.
     */
    protected String getDependantTable(ConstraintViolationException ex) {
        if(ex.getCause()==null) return "*unknown*";

        String sqlError = ex.getCause().getMessage();
        Matcher matcher = Pattern.compile("still referenced from table \"(\\w+)\"").matcher(sqlError);
        return matcher.find()?matcher.group(1):"*unknown*";
    }

    /**
     * Takes the first parenthesised text that follows an equals sign; for example, text containing
     * =(42) yields 42. With no cause or no match it returns *unknown*.
     */
    protected String getDependantRecordId(ConstraintViolationException ex) {
        if(ex.getCause()==null) return "*unknown*";

        String sqlError = ex.getCause().getMessage();
        Matcher matcher = Pattern.compile("=\\(([^()]+)\\)").matcher(sqlError);
        return matcher.find()?matcher.group(1):"*unknown*";
    }

    /**
     * Unless a hard delete is requested, a soft-deletable entity is only flagged and saved. The
     * return value tells callers whether the row is gone (true) or still present (false).
     */
    protected boolean performEntityDelete(Entity entity, boolean isHardDelete, Session session) {
        if(entity instanceof SoftDeletable && !isHardDelete) {
            SoftDeletable softDeletable = (SoftDeletable) entity;
            softDeletable.setDeleted(true);
            entity.save(session);
            return false;
        } else {
            entity.delete(session);
            return true;
        }
    }

    /**
     * Acts only on Entities with an id. The flag is changed on a copy loaded and committed in a
     * fresh session, so callers must refresh their own copy, as handleUndelete does for Entities.
     */
    protected void performUndelete(SoftDeletable softDeletable) {
        if(softDeletable instanceof Entity) {
            Entity entity = (Entity) softDeletable;
            if(entity.getId() != null) {
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    SoftDeletable softDeletableInSession = (SoftDeletable) HibernateUtils.loadInSession(session, entity);
                    performSoftDeletableUndelete(softDeletableInSession);
                    tx.commit();
                } finally {
                    session.close();
                }
            }
        }
    }

    /**
     * Override to reset more state on undelete; the default clears only the deleted flag.
     */
    protected void performSoftDeletableUndelete(SoftDeletable softDeletable) {
        softDeletable.setDeleted(false);
    }

    /**
     * Opens the editor only when the edit action is visible and enabled and PrivilegeUtils grants
     * its privilege for this panel.
     */
    protected void handleRowDoubleClicked() {
        if (editAction.isVisible() && editAction.isEnabled() && PrivilegeUtils.obtainPrivilege(this, editAction.getPrivilege())) {
            handleEdit();
        }
    }

    protected void handlePrint() {
        handlePrint(getReportData());
    }

    /**
     * A UserException is rethrown as it is; any other exception is wrapped in a RuntimeException.
     */
    protected void handlePrint(ReportData reportData) {
        try {
            JasperUtils.showReport(this, reportData);
        } catch (UserException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return The report data for the current list view.
     * Override this only if you reeeeaallly need to have control over the report data.
     */
    protected ReportData getReportData() {
        return new TableReportData();
    }

    protected ReportData getReportData(String reportFilename) {
        return new TableReportData(reportFilename);
    }

    /**
     * Feeds the table's current view to Jasper under the name Table. Column titles become
     * parameters, and each view row becomes one record.
     */
    private class TableReportData extends AbstractReportData {
        public TableReportData() {
            this(JTableAndEditForm.this.reportFilename);
        }

        public TableReportData(String reportFilename) {
            super(reportFilename, "Table");
        }

        /**
         * Adds one entry per report column, keyed by name plus Title; a column named price adds
         * priceTitle, and null providers are skipped. The shared map is returned, so entries
         * remain between prints.
         */
        public Map<String, Object> getParameters() {
            for (TableColumnProvider provider : getReportColumnProviders()) {
                if (provider != null)
                    getReportParameterMap().put(provider.getName() + "Title", provider.getTitle());
            }
            return getReportParameterMap();
        }

        public JRDataSource getDataSource() {
            return new TableReportDataSource();
        }

        /**
         * Walks the view rows from zero. row starts at -1 so the first next() moves to row 0. With
         * three rows, next() returns true three times, for rows 0, 1 and 2, then false.
         */
        private class TableReportDataSource implements JRDataSource {
            private int row = -1;

            public boolean next() throws JRException {
                if (row + 1 < getSuperTable().getTable().getRowCount()) {
                    row++;
                    return true;
                }
                return false;
            }

            /**
             * A field matching a column name returns that column's value, reading the object at
             * the view row after converting it to a model index. The configured row-count field
             * returns the 1-based row number, and any other field returns null.
             */
            public Object getFieldValue(JRField jrField) throws JRException {
                TableColumnProvider columnProvider = getColumnProvider(jrField);

                if (columnProvider == null) {
                    return isRowField(jrField)?row + 1:null;
                } else {
                    Object data = getSuperTable().getSuperTableModel().getObjectAt(getSuperTable().getTable().getModelIndex(row));
                    return columnProvider.getData(row, data);
                }
            }

            /**
             * The first non-null provider whose name equals the field name wins.
             */
            private TableColumnProvider getColumnProvider(JRField jrField) {
                for (TableColumnProvider provider : getReportColumnProviders()) {
                    if (provider != null && jrField.getName().equals(provider.getName()))
                        return provider;
                }
                return null;
            }

            private boolean isRowField(JRField jrField) {
                String rowCountFieldName = getRowCountFieldName();
                return rowCountFieldName!=null && rowCountFieldName.equals(jrField.getName());
            }
        }
    }

    /**
     * Null by default, so no field is treated as the row number.
     */
    protected String getRowCountFieldName() {
        return null;
    }

    /**
     * When the list session is shared with editing, the edited object is used as it is; otherwise
     * it is reloaded into the list session. The row is replaced and reselected only when the
     * edited object is found in the model.
     */
    protected void performUpdate(DATA editData) {
        DATA updatedEditData = listSessionUsedForEditing ? editData : reload(editData);
        // check if existsInModel:
        int index = superTable.getSuperTableModel().indexOf(editData);
        if (index != -1) {
            superTable.getSuperTableModel().replaceElement(editData, updatedEditData);
            superTable.setSelectedItem(editData);
        }
    }

    /**
     * Entry point for a row created in an edit form; delegates to the overridable performAdd.
     */
    public void rowAdded(DATA editData) {
        performAdd(editData);
    }

    /**
     * A persisted entity from a separate editing session is first loaded into the list session, so
     * the table holds the list session's instance.
     */
    protected void performAdd(DATA editData) {
        if(!listSessionUsedForEditing && editData instanceof Entity && HibernateUtils.isPersistent((Entity) editData)) {
            editData = (DATA) loadInListSession((Entity) editData);
        }

        superTable.addObject(editData);
    }

    /**
     * Evicts the list session's cached instance, so the second load does not return the same
     * cached object. Objects that are not persistent Entities, or a missing or closed list
     * session, return the argument unchanged.
     */
    protected DATA reload(DATA editData) {
        if(editData instanceof Entity) {
            Entity entity = (Entity) editData;
            if(getListSession() != null && getListSession().isOpen() && HibernateUtils.isPersistent(entity)) {
                getListSession().evict(loadInListSession(entity));
                return (DATA) loadInListSession(entity);
            }
        }

        return editData;
    }

    private Entity loadInListSession(Entity entity) {
        return HibernateUtils.loadInSession(getListSession(), entity);
    }

    /**
     * True if any visible edit form has unsaved changes; hidden pooled bundles are ignored.
     */
    public boolean isModified() {
        for (EditFormBundle bundle : getVisibleEditFormBundles()) {
            if (bundle.isModified())
                return true;
        }
        return false;
    }

    /**
     * Asks each visible bundle in turn and stops at the first refusal.
     */
    public boolean canClose() {
        for (EditFormBundle bundle : getVisibleEditFormBundles()) {
            if (!bundle.canClose())
                return false;
        }
        return true;
    }

    /**
     * Runs when the panel leaves its container hierarchy. It closes every pooled bundle, then an
     * owned list session, before Swing's own cleanup.
     */
    @Override
    public void removeNotify() {
        for (EditFormBundle bundle : editFormBundles) {
            bundle.close();
        }

        closeListSessionIfMine();

        super.removeNotify();
    }

    /**
     * Errors while closing are logged and swallowed. The field is cleared either way, so a new
     * session can be created later.
     */
    private void closeListSessionIfMine() {
        if (listSessionIsMine && listSession != null) {
            if (listSession.isOpen()) {
                try {
                    listSession.close();
                } catch (Exception e) {
                    LOG.warn("Error while closing session", e);
                }
            }
            listSession = null;
            listSessionIsMine = false;
        }
    }

    /**
     * Turning the flag on also sets the client property MgDialog.CreateNewSession on this panel;
     * turning it off leaves that property as it was.
     */
    public void setCreateNewSession(boolean createNewSession) {
        this.createNewSession = createNewSession;
        if (createNewSession) {
            putClientProperty("MgDialog.CreateNewSession", Boolean.TRUE);
        }
    }

    /**
     * Stops editing in each visible bundle, letting the bundle handle any errors, then closes it.
     */
    public void stopEditing() {
        for (EditFormBundle bundle : getVisibleEditFormBundles()) {
            bundle.stopEditingAndHandleExceptions();
            bundle.close();
        }
    }

    public JFilter getFilter() {
        return filter;
    }

    /**
     * Removes print and export from the table's actions.
     */
    public void disableExportingAndPrinting() {
        getSuperTable().removeTableAction(exportAction);
        getSuperTable().removeTableAction(printAction);
    }

    /**
     * Uses JComponent's listenerList, which also holds TableListeners, kept apart by listener
     * type.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Calls listeners synchronously on the caller's thread, in the order getListeners returns
     * them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Edit is not given the privilege here. Saving in edit forms is guarded through
     * editFormPrivilege instead, which is read when a form opens.
     */
    protected void setPrivileges(Privilege privilege) {
        getAddAction().setPrivilege(privilege);
        getCloneAction().setPrivilege(privilege);
        getDeleteAction().setPrivilege(privilege);

        editFormPrivilege = privilege;
    }

    /**
     * Returns the filter's description, or null for tables without a filter; it also serves as the
     * print subtitle.
     */
    public String getTableDescription() {
        return filter == null ? null : filter.getDescription();
    }

    public void addTableListener(TableListener tableListener) {
        listenerList.add(TableListener.class, tableListener);
    }

    public void removeTableListener(TableListener tableListener) {
        listenerList.remove(TableListener.class, tableListener);
    }

    private void fireTableModified() {
        for (TableListener listener : listenerList.getListeners(TableListener.class)) {
            listener.tableModified(this);
        }
    }

    /**
     * Replaces the table footer with a left-aligned localized label.
     */
    protected void addTableFooterMessage(String translationKey, String defaultText) {
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        MgLabel message = new MgLabel(I18n.i18n(translationKey, defaultText));
        messagePanel.add(message);
        getSuperTable().setTableFooter(messagePanel);
    }

    /**
     * Each getter reads the title and description when called, not when the header is created.
     */
    public PrintHeader getPrintHeader() {
        return new PrintHeader() {
            public String getTitle() {
                return JTableAndEditForm.this.getTitle();
            }

            public String getSubtitle() {
                return JTableAndEditForm.this.getTableDescription();
            }
        };
    }

    /**
     * Declines every import.
     */
    private static class MyImportHandler implements ImportHandler {
        public boolean canHandleImport(List list) {
            return false;
        }

        public boolean handleImport(List list) {
            return false;
        }
    }

    /**
     * Runs the filter query as an interruptible task and applies its results in
     * performAfterCompletion. collection stays null when the search is cancelled or fails with one
     * of the matched SQL states, so the table is left unchanged.
     */
    private class SearchTask<DATA> implements InterruptibleLongRunningTask {
        private FilterSearchResult<DATA> searchResult;
        private Collection collection;
        private boolean isCancelled;
        private final boolean honorMaxResults;

        public SearchTask(boolean honorMaxResults) {
            this.honorMaxResults = honorMaxResults;
        }

        /**
         * Sets the flag first, so a run() that returns late discards its result. It then cancels
         * the running query on the list session and cancels the worker with interruption.
         */
        public void interrupt(SwingWorker worker) {
            isCancelled = true;

            Session listSession = getListSession();
            // first make sure this request will fail!
            if (listSession != null && listSession.isOpen()) {
                listSession.cancelQuery();
            }

            worker.cancel(true);
        }

        public void run(ProgressCallBack progressCallBack) {
            progressCallBack.updateProgress(null);
            try {
                collection = null;
                // collection is reset before the query, so a cancelled or failed search leaves it
                // null. With honorMaxResults false, the limit passed is null. Other JDBC errors in
                // the catch below are rethrown.
                searchResult = filter.getSearchResult(getListSession(), honorMaxResults ? filter.getMaxResults() : null);
                if (this.isCancelled)
                    return;
                collection = searchResult.getResults();
            } catch (GenericJDBCException e) {
                /* if it was a cancelQuery exception, just reconnect */
                if ("55000".equals(e.getSQLState()) || "57014".equals(e.getSQLState()))
                    recreateListSession();
                else
                    throw e;
            }
        }

        public String getTitle() {
            return I18n.i18n("JTableAndEditForm.SearchProgressDialog.Title", "Search");
        }

        public String getMajorText() {
            return I18n.i18n("JTableAndEditForm.SearchProgressDialog.MajorText", "Search in progress. This may take a while...");
        }

        public String getMinorText() {
            return null;
        }

        public boolean isMinorTextVisible() {
            return false;
        }

        /**
         * Fills the table. If the capped search reported too many results, it offers to rerun
         * without a limit, and Yes starts a new asynchronous search. Finally, an empty table shows
         * the no-results message; otherwise the table takes focus.
         */
        public void performAfterCompletion() {
            if (collection == null)
                return;

            updateTable(collection);
            if (honorMaxResults && searchResult.isTooManyResults()) {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(JTableAndEditForm.this,
                                        I18n.i18n("JTableAndEditForm.TooManyResults.Message",
                                                "The search yielded more than {0} results. Should I continue searching (your computer may not be able to handle all of the results)?", new Object[]{filter.getMaxResults()}),
                                        I18n.i18n("JTableAndEditForm.TooManyResults.Title", "Too many results"),
                                        MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
                if (answer == MgOptionPaneAnswer.YES) {
                    doSearch(false);
                }
            }
            if (getSuperTable().getTable().getRowCount() == 0) {
                showNoResultsMessageDialog();
            } else {
                getSuperTable().requestFocusInWindow();
            }
        }
    }

    /**
     * Supplies a filter from the caller; the constructor calls getFilter once.
     */
    protected interface FilterProvider<DATA> {
        JFilter<DATA> getFilter();
    }

    /**
     * Run once after every selected row has been processed without an exception.
     */
    protected interface DeletionCallback {
        void onDeletionSuccess();
    }
}
