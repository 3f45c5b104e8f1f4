/*
 * Shows a catalog's category hierarchy as a Swing tree next to an editor for the selected
 * category, and lets the user edit, add, soft-delete and restore categories, drag categories to
 * reorder or re-parent them, drop products from the editor's product table onto a category, and
 * print a product and price report. The tree is built from one query into lightweight summary
 * objects holding id, name, color, deleted flag and parent/child links. After each persisted
 * change, the code patches those summaries in memory and fires tree events instead of reloading.
 * Each operation opens its own Hibernate session and reloads the entity by the summary's id. The
 * tree stays empty until updateForm supplies a catalog, and the shared deletedEntriesVisible flag
 * decides which children the model exposes.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.common.gui.MultiCatalogPriceListComboBox;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.PriceInputOption;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptions;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptionsForm;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptions.CodeOption;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.selector.dao.CatalogShortcutDAO;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.DataSummary;
import si.quasara.common.Pair;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.AbstractTreeModel;
import si.quasara.common.gui.JDisablableFrame;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.dnd.LocalObjectDataFlavor;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.DnDTreeModel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSplitPane;
import si.quasara.common.gui.mgwidget.MgTree;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.LocalizedTreeCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.StringUtils;

/**
 * Panel combining the category tree (left) with a CatalogCategoryForm editor (right). It keeps its
 * own listener list for catalog-entry and action listeners.
 */
public class CatalogCategoriesForm extends JPanel implements ActionComponent {

    /**
     * Tree whose model is always a CategoryTreeModel; getCategoryTreeModel casts to it.
     */
    private MgTree tree;
    /**
     * Editor for the currently selected category; it is refilled from a fresh session on each tree
     * selection change.
     */
    private CatalogCategoryForm editForm;
    /**
     * Wraps the editor so it can be disabled as a whole while nothing is selected.
     */
    private JDisablableFrame editFormFrame;

    private String title;

    /**
     * Read by the tree model on every child lookup, so changing it changes which nodes exist in
     * the view and how view indexes map to the full child lists.
     */
    private boolean deletedEntriesVisible;
    /**
     * Set while a category is selected from code in response to the editor, so the selection
     * listener does not reload the editor and reset what the user was looking at.
     */
    private boolean ignoreSelection = false;

    /**
     * Mirrors deletedEntriesVisible. setDeletedEntriesVisible keeps it in step when the flag is
     * changed from outside the menu.
     */
    private final JCheckBoxMenuItem showDeletedEntriesCheckboxMenuItem;

    /**
     * Delete and undelete share one slot: the selection listener makes exactly one of them
     * visible, depending on the selected node's deleted flag.
     */
    private final MgButton deleteButton;
    private final MgButton undeleteButton;

    /**
     * Builds the layout and wiring only. The tree has no catalog until updateForm is called, so
     * the root is null at first.
     */
    public CatalogCategoriesForm() {
        setLayout(new BorderLayout());
        title = I18n.i18n("CatalogCategoriesForm.Title", "Products");
        
        // ------------------------------------------------------------------------------------------------------------
        // Create the tree view with categories
        tree = new CategoriesTree() {

            // Row height follows the font, for example a 12-point font gives 22-pixel rows. The
            // null check skips this when no font is given.
            @Override
            public void setFont(Font font) {
                super.setFont(font);
                if (font != null) {
                    setRowHeight(font.getSize() + 10);
                }
            }
        };
        JPopupMenu popupMenu = new JPopupMenu("Tree options");
        tree.setComponentPopupMenu(popupMenu);
        showDeletedEntriesCheckboxMenuItem = new JCheckBoxMenuItem(I18n.i18n("JSuperTable.ShowDeletedEntriesCheckboxMenuItem.Text", "Show deleted entries"));
        // Starts unchecked because the field still has its default false value here.
        showDeletedEntriesCheckboxMenuItem.setState(deletedEntriesVisible);
        showDeletedEntriesCheckboxMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                setDeletedEntriesVisible(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        // Only the hard-coded user gets the menu entry. For everyone else the flag changes only
        // through setDeletedEntriesVisible called by other code.
        if (User.currentUser().isHardcoded()) {
            tree.getComponentPopupMenu().add(showDeletedEntriesCheckboxMenuItem);
        }

        editForm = new CatalogCategoryForm();
        // Starts with an empty editor, since no category is selected yet.
        editForm.setDataAndUpdateForm(null);

        JPanel leftPanel = new JPanel(new BorderLayout(5, 5));
        JScrollPane treeScrollPane = new JScrollPane(tree);
        leftPanel.add(treeScrollPane, BorderLayout.CENTER);

        MgButton editButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.EditCategoryButton", "Edit"));
        MgButton addButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.AddCategoryButton", "Add"));
        deleteButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.RemoveCategoryButton", "Delete"));
        undeleteButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.UndeleteCategoryButton", "Undelete"));
        // Hidden until a deleted category is selected; the selection listener swaps the visibility
        // of delete and undelete.
        undeleteButton.setVisible(false);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(editButton);
        buttonsPanel.add(Box.createHorizontalStrut(5));
        buttonsPanel.add(addButton);
        buttonsPanel.add(Box.createHorizontalStrut(5));
        buttonsPanel.add(deleteButton);
        buttonsPanel.add(undeleteButton);
        leftPanel.add(new RightAlignedPanel(buttonsPanel), BorderLayout.SOUTH);
        leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        editButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                editCategory();
            }
        });
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addCategory();
            }
        });
        deleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                changeCategoryDeletedStatus(true);
            }
        });
        undeleteButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                changeCategoryDeletedStatus(false);
            }
        });

        // ------------------------------------------------------------------------------------------------------------
        editFormFrame = new JDisablableFrame(editForm);

        MgSplitPane horizontalSplitPane = new MgSplitPane(
                JSplitPane.HORIZONTAL_SPLIT, leftPanel, editFormFrame);
        horizontalSplitPane.setName("CatalogCategoriesForm.HorizontaSplitPane");
        // Gives the tree about 30 percent of the width.
        horizontalSplitPane.setDividerLocation(0.3);
        horizontalSplitPane.setContinuousLayout(true);
        horizontalSplitPane.setOneTouchExpandable(false);
        add(horizontalSplitPane);

        // ------------------------------------------------------------------------------------------------------------
        // renderer and listener for tree selection

        tree.setCellRenderer(new LocalizedTreeCellRenderer() {

            @Override
            public Component getTreeCellRendererComponent(JTree tree,
                    Object value, boolean sel, boolean expanded, boolean leaf,
                    int row, boolean hasFocus) {
                // The base renderer supplies the label text through toLocalizedString, which
                // returns the summary's name.
                JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                label.setIconTextGap(8);
                if (value instanceof CatalogCategorySummary) {
                    CatalogCategorySummary summary = (CatalogCategorySummary) value;
                    // Uses the inherited color, so a category without its own color shows its
                    // nearest colored ancestor's square.
                    label.setIcon(new ColorSquareIcon(summary.getColor(true)));
                    // Deleted categories, visible only when deleted entries are shown, are drawn
                    // in the deleted-row color.
                    label.setForeground(summary.isDeleted() ? AdvantikConstants.DELETED_ENTITY_ROW_COLOR : Color.BLACK);
                } else {
                    label.setIcon(null);
                    label.setForeground(Color.BLACK);
                }
                return label;
            }
        });
        // The model is empty until updateForm calls setCatalog.
        tree.setModel(new CategoryTreeModel());
        tree.setRootVisible(true);
        // No handles at root level. CategoriesTree also refuses to collapse the root, so the whole
        // tree stays reachable.
        tree.setShowsRootHandles(false);
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // Skips the reload while a selection is being made from code.
                if (!ignoreSelection) {
                    CatalogCategorySummary selectedSummary = getSelectedCategory();
                    boolean isRootSelected = tree.getModel().getRoot().equals(selectedSummary);
                    // A session is opened per selection only to load the entity for the editor,
                    // and it is closed right after the editor has been filled.
                    Session session = HibernateUtils.createSession();
                    try {
                        editForm.setDataAndUpdateForm(selectedSummary == null ? null : selectedSummary.getDataObject(session));
                    } finally {
                        session.close();
                    }
                    editFormFrame.setEnabled(selectedSummary != null);
                    editButton.setEnabled(selectedSummary != null);
                    addButton.setEnabled(selectedSummary != null);
                    // The root category can be neither deleted nor undeleted.
                    deleteButton.setEnabled(selectedSummary != null && !isRootSelected);
                    undeleteButton.setEnabled(selectedSummary != null && !isRootSelected);
                    // Delete stays visible when nothing is selected, so the button bar keeps its
                    // layout, while undelete shows only for a selected deleted node.
                    deleteButton.setVisible(selectedSummary == null || !selectedSummary.isDeleted());
                    undeleteButton.setVisible(selectedSummary != null && selectedSummary.isDeleted());
                }
            }
        });

        editForm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The editor sends this command to jump to a product's category: the matching
                // summary is selected and scrolled into view.
                if ("SelectCategoryFromProduct".equals(e.getActionCommand())) {
                    ignoreSelection = true;
                    try {
                        CatalogProduct product = editForm.getSelectedCatalogProduct();
                        if (product != null) {
                            CategoryTreeModel model = getCategoryTreeModel();
                            // findSummary returns null for a category not loaded into the model,
                            // and then nothing is selected.
                            CatalogCategorySummary categorySummary = model.findSummary(product.getParentCategory());
                            if (categorySummary != null) {
                                TreePath path = model.buildTreePath(categorySummary);
                                tree.setSelectionPath(path);
                                tree.scrollPathToVisible(path);

                            }
                        }
                    } finally {
                        // Reset in finally so that an exception during selection does not leave
                        // the selection listener switched off.
                        ignoreSelection = false;
                    }
                }
            }
        });



    }

    /**
     * Toggles whether soft-deleted categories appear. Because the model filters children on every
     * call, a structure-changed event from the root is enough to rebuild the view. After that,
     * expandAll reopens the nodes collapsed by the rebuild.
     */
    public void setDeletedEntriesVisible(boolean deletedEntriesVisible) {
        this.deletedEntriesVisible = deletedEntriesVisible;

        showDeletedEntriesCheckboxMenuItem.setState(deletedEntriesVisible);
        // When no catalog is loaded the root is null, and a null path is passed.
        getCategoryTreeModel().fireTreeStructureChanged(getCategoryTreeModel().getRoot() == null ? null : new TreePath(getCategoryTreeModel().getRoot()));
        tree.expandAll();
    }

    /**
     * The listener is registered with the editor for its own events and also here, so that
     * changeCategoryDeletedStatus can call beforeEntryDeleted on it.
     */
    public void addCatalogEntryFormListener(CatalogEntryFormListener listener) {
        editForm.addCatalogProductsFormListener(listener);
        listenerList.add(CatalogEntryFormListener.class, listener);
    }

    /**
     * Opens the basics form in a dialog for the selected category. The edit button is enabled only
     * while something is selected. The OK handler reuses this session, which is closed only after
     * dialog.setVisible returns, and the handler then saves, commits and patches the summary and
     * the tree node in place.
     */
    private void editCategory() {
        Session session = HibernateUtils.createSession();
        try {
            final CatalogCategorySummary selectedSummary = getSelectedCategory();
            final CatalogCategory selectedCategory = selectedSummary.getDataObject(session);
            final TreePath selectionPath = tree.getSelectionPath();
            final CatalogCategoryBasicsForm categoryForm = new CatalogCategoryBasicsForm();
            categoryForm.updateForm(selectedCategory, false);
            OkCancelPanel okCancelPanel = new OkCancelPanel(categoryForm);
            final MgDialog dialog = MgWidgetUtils.createDialog(this, I18n.i18n("CatalogCategoriesForm.EditForm.Title", "Update category"), true, okCancelPanel);
            okCancelPanel.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        Transaction tx = session.beginTransaction();
                        CatalogCategory category = categoryForm.updateData(session, selectedCategory);
                        category.save(session);
                        tx.commit();
                        // Copies the new name and color into the summary. The deleted flag is not
                        // touched by update.
                        selectedSummary.update(category);
                        editForm.refreshCategory();
                        // Repaints just this node. Children are unchanged, so no structural event
                        // is needed.
                        getCategoryTreeModel().fireTreeNodeChanged(selectionPath);
                    }
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        } finally {
            session.close();
        }
    }

    /**
     * Shows the new-category wizard. On OK, the new category becomes the last child of the
     * selected category, both in the entity and in its summary. The model then registers the
     * summary and fires an insertion before the transaction commits, and the new node is selected.
     */
    private void addCategory() {
        final AddCategoryWizardForm addCategoryWizardForm = new AddCategoryWizardForm();
        final MgDialog dialog = MgWidgetUtils.createDialog(this, I18n.i18n("CatalogCategoriesForm.AddWizardForm.Title", "Create new category"), true, addCategoryWizardForm);
        addCategoryWizardForm.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    Session session = HibernateUtils.createSession();
                    try {
                        Transaction tx = session.beginTransaction();
                        CatalogCategorySummary selectedSummary = getSelectedCategory();
                        CatalogCategory selectedCategory = selectedSummary.getDataObject(session);
                        CatalogCategory category = addCategoryWizardForm.getNewCategory();
                        selectedCategory.getChildCategories().add(category);
                        category.save(session);
                        CatalogCategorySummary summary = new CatalogCategorySummary(category);
                        // Links the summary to its parent before categoryAdded, because
                        // categoryAdded builds the tree path by walking parent links.
                        selectedSummary.addChild(summary);
                        getCategoryTreeModel().categoryAdded(summary);
                        tx.commit();
                        TreePath path = tree.findPath(summary);
                        tree.setSelectionPath(path);
                        tree.scrollPathToVisible(path);
                    } finally {
                        session.close();
                    }
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Soft-deletes or restores the selected category after confirmation. Non-empty categories are
     * rejected with a BusinessException before the question is asked, for undelete as well as
     * delete. Shortcuts to the category are removed in both directions, and registered entry
     * listeners are notified after the commit.
     */
    private void changeCategoryDeletedStatus(final boolean deleted) {
        TreePath selectionPath = tree.getSelectionPath();
        final CatalogCategorySummary selectedSummary = (CatalogCategorySummary) selectionPath.getLastPathComponent();
        // Throws when the category has child categories or products, which aborts the whole
        // action.
        validateCategoryEmpty(selectedSummary);
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                this,
                deleted ? I18n.i18n("CatalogCategoriesForm.DeleteConfirmationDialog.Message", "Are you sure you want to delete the selected category?") :
                I18n.i18n("CatalogCategoriesForm.UndeleteConfirmationDialog.Message", "Are you sure you want to undelete the selected category?"),
                deleted ? I18n.i18n("CatalogCategoriesForm.DeleteConfirmationDialog.Title", "Deletion confirmation") :
                I18n.i18n("CatalogCategoriesForm.UndeleteConfirmationDialog.Title", "Undeletion confirmation"),
                MgOptionPane.OptionType.YES_NO_OPTION);
        if (answer == MgOptionPaneAnswer.YES) {

            // Taken before the flag changes. Once a category is marked deleted while deleted
            // entries are hidden, the filtered child list no longer contains it, and indexOf would
            // return -1. The removal event needs the old position.
            int indexOfChild = getCategoryTreeModel().getIndexOfChild(selectionPath.getParentPath().getLastPathComponent(), selectedSummary);

            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                CatalogCategory selectedCategory = selectedSummary.getDataObject(session);
                // Entity and summary are flagged together, so the tree reflects the change without
                // a reload.
                selectedCategory.setDeleted(deleted);
                selectedSummary.setDeleted(deleted);
                // Every shortcut found for the category is deleted, whether it is being deleted or
                // restored.
                for (CatalogShortcut catalogShortcut : CatalogShortcutDAO.getInstance(session).find(selectedCategory)) {
                    catalogShortcut.delete(session);
                }
                tx.commit();
                for (CatalogEntryFormListener listener : listenerList.getListeners(CatalogEntryFormListener.class)) {
                    listener.beforeEntryDeleted(selectedCategory);
                }
            } finally {
                session.close();
            }
            // With deleted entries shown, the node stays and is only repainted in the deleted
            // color. Otherwise it disappears from the view at the index captured before the
            // change.
            if (deletedEntriesVisible) {
                getCategoryTreeModel().fireTreeNodeChanged(selectionPath);
            } else {
                if (deleted) {
                    getCategoryTreeModel().fireTreeNodeRemoved(selectionPath, indexOfChild);
                } else {
                    throw new RuntimeException("Should never come here, since you cannot undelete a category if it is not visible");
                }
            }
        }
    }

    /**
     * Loads the category in a short-lived session and fails unless it has no child category and
     * hasProducts(true) reports no products.
     */
    private void validateCategoryEmpty(CatalogCategorySummary selectedSummary) {
        Session session = HibernateUtils.createSession();
        try {
            CatalogCategory category = selectedSummary.getDataObject(session);
            boolean isEmpty = !category.hasChild() && !category.hasProducts(true);
            if (!isEmpty) {
                throw new BusinessException(I18n.i18n("CatalogCategoriesForm.CategoryNotEmptyDialog.Message", "Category contains subcategory or product.\nDelete of such category is not permitted."));
            }
        } finally {
            session.close();
        }
    }

    /**
     * Prints every product of the catalog with its prices. The code and barcode dialog appears
     * only when either option is enabled in the global settings; otherwise nothing is printed in
     * the code column. A null result means the dialog was cancelled. The report reads entities
     * loaded in this session, which is closed only after showReport returns.
     */
    public void printCategories() {
        Session session = HibernateUtils.createSession();
        try {

            boolean isUseCodes = GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible();
            boolean isUseBarcodes = GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible();
            CodeAndPriceListProductPrintingOptions options
                    = isUseCodes || isUseBarcodes
                    ? CodeAndPriceListProductPrintingOptionsForm.showDialog(
                    this, I18n.i18n("CatalogCategriesForm.CodeForPrintingDialogTitle",
                    "Choose codes to be printed"), false)
                    : new CodeAndPriceListProductPrintingOptions(CodeOption.NONE, null, false, false, false);
            if (options == null) {
                return;
            }

            final CatalogCategorySummary rootSummary = (CatalogCategorySummary) tree.getModel().getRoot();
            final CatalogCategory rootCategory = rootSummary.getDataObject(session);
            final List<PriceList> priceLists = rootCategory.getCatalog().getPriceLists();
            // With one or zero price lists nobody is asked, and all of them, if any, are used.
            boolean masMultiplePriceLists = priceLists.size() > 1;
            Set<PriceList> selectedPriceLists = new HashSet<PriceList>();
            if (masMultiplePriceLists) {
                handlePriceListSelection(session, rootCategory, selectedPriceLists);
            } else {
                selectedPriceLists.addAll(priceLists);
            }
            // Products are gathered from the root category downward, so the whole catalog is
            // printed regardless of the tree selection.
            ReportData reportData = new MyAbstractReportData(rootCategory, options, selectedPriceLists);
            JasperUtils.showReport(this, reportData);
        } finally {
            session.close();
        }
    }

    /**
     * Asks which price lists to print and adds the chosen ones to selectedPriceLists. The set is
     * filled only when OK is pressed, so if the dialog closes another way the set stays empty and
     * the report then has no price rows.
     */
    private void handlePriceListSelection(final Session session, final CatalogCategory rootCategory, final Set<PriceList> selectedPriceLists) {
        // Fixes the combo box to the root category's catalog instead of letting it choose one.
        final MultiCatalogPriceListComboBox multiCatalogPriceListComboBox = new MultiCatalogPriceListComboBox() {

            @Override
            public Catalog getSelectedCatalog() {
                return rootCategory.getCatalog();
            }
        };
        // Starts with every price list of the catalog preselected.
        multiCatalogPriceListComboBox.setSelectedPriceLists(new HashSet<PriceList>(rootCategory.getCatalog().getPriceLists()));

        JOk okButton = new JOk();
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                selectedPriceLists.addAll(multiCatalogPriceListComboBox.getSelectedPriceLists(session));
            }
        });

        JPanel editorComponent = new JPanel();
        editorComponent.add(multiCatalogPriceListComboBox);

        MgOptionPane.showDialog(
                this,
                I18n.i18n("CatalogCategoriesForm.SelectPriceListsMessage", "Select price lists"),
                I18n.i18n("CatalogCategoriesForm.SelectPriceListsTitle", "Price lists"),
                editorComponent,
                MgOptionPane.MessageType.QUESTION_MESSAGE,
                okButton,
                okButton);
    }

    public String getTitle() {
        return title;
    }

    private CategoryTreeModel getCategoryTreeModel() {
        return (CategoryTreeModel) tree.getModel();
    }

    /**
     * Returns null before the tree exists, when nothing is selected, or when the selected node is
     * not a category summary. Callers use null to disable buttons.
     */
    private CatalogCategorySummary getSelectedCategory() {
        if (tree == null) {
            return null;
        }
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        Object selectedNode = selectionPath.getLastPathComponent();
        if (selectedNode instanceof CatalogCategorySummary) {
            return (CatalogCategorySummary) selectedNode;
        } else {
            return null;
        }
    }

    /**
     * Collects the summaries of all selected paths, skipping nodes of any other type.
     */
    private List<CatalogCategorySummary> getSelectedCategories() {
        if (tree == null) {
            return null;
        }
        List<CatalogCategorySummary> list = new ArrayList<CatalogCategorySummary>();
        for (TreePath treePath : tree.getSelectionPaths()) {
            Object selectedNode = treePath.getLastPathComponent();
            if (selectedNode instanceof CatalogCategorySummary) {
                CatalogCategorySummary categorySummary = (CatalogCategorySummary) selectedNode;
                list.add(categorySummary);
            }
        }
        return list;
    }

    /**
     * Loads a catalog. The editor gets the catalog first, then the model is rebuilt from the
     * database. Selecting the root fires the selection listener, which loads the root into the
     * editor, and the tree is fully expanded.
     */
    public void updateForm(Catalog catalog) {
        editForm.setCatalog(catalog);
        getCategoryTreeModel().setCatalog(catalog);
        final Object root = getCategoryTreeModel().getRoot();
        if (root == null) {
            tree.clearSelection();
        } else {
            tree.setSelectionPath(new TreePath(root));
            tree.expandAll();
        }
    }

    public void updatePriceLists() {
        editForm.refreshPriceLists();
    }

    /**
     * Tree model over CatalogCategorySummary nodes. Child lists are filtered by the enclosing
     * deletedEntriesVisible on every call, so the indexes the tree sees ("view") can differ from
     * positions in a summary's full child list ("model"). idsToSummaries lets entities be mapped
     * back to their nodes by id.
     */
    private class CategoryTreeModel extends AbstractTreeModel implements DnDTreeModel {

        private CatalogCategorySummary rootSummary;
        /**
         * Filled by setCatalog and by categoryAdded. Summaries of moved or deleted categories stay
         * in it.
         */
        private Map<Long, CatalogCategorySummary> idsToSummaries = new HashMap<Long, CatalogCategorySummary>();

        public CategoryTreeModel() {
        }

        /**
         * Rebuilds the model with one projection query instead of loading entities. All summaries
         * are created first, so parent lookups work whatever the row order. Linking comes second,
         * and because rows are ordered by parent id and then index, each parent receives its
         * children in index order.
         */
        public void setCatalog(Catalog catalog) {
            idsToSummaries.clear();
            rootSummary = null;
            Session session = HibernateUtils.createSession();
            try {
                List<Object[]> list = session.createQuery(
                        // id, name, color, parentID, parentCatalogID, deleted
                        "SELECT cc.id, cc.name, cc.displayColor, cc.parentCatalogCategory.id, cc.parentCatalog.id, cc.deleted FROM CatalogCategory cc\n" +
                        "WHERE cc.catalog = :catalog\n" +
                        "ORDER BY cc.parentCatalogCategory.id, cc.index").setParameter("catalog", catalog).list();
                createSummariesAndFindRootSummary(list);
                addChildrenToParents(list);
            } finally {
                session.close();
            }
            // A null path is passed when the catalog has no root row.
            fireTreeStructureChanged(rootSummary == null ? null : new TreePath(rootSummary));
        }

        /**
         * Attaches each row's summary to its parent. Rows without a parent id (the root) are
         * skipped, as are rows whose parent was not loaded, so such categories do not appear in
         * the tree.
         */
        private void addChildrenToParents(List<Object[]> list) {
            for (Object[] row : list) {
                Long id = (Long) row[0];
                Long parentId = (Long) row[3];
                if (parentId != null) {
                    CatalogCategorySummary summary = idsToSummaries.get(id);
                    CatalogCategorySummary parentSummary = idsToSummaries.get(parentId);
                    if (parentSummary != null) {
                        parentSummary.addChild(summary);
                    }
                }
            }
        }

        /**
         * Row positions follow the select list: 0 id, 1 name, 2 color, 4 owning catalog id, 5
         * deleted. The row with a non-null owning catalog id becomes the root; if several have
         * one, the last one read wins.
         */
        private void createSummariesAndFindRootSummary(List<Object[]> list) {
            for (Object[] row : list) {
                Long id = (Long) row[0];
                final CatalogCategorySummary summary = new CatalogCategorySummary(id,
                        (String) row[1], (Color) row[2], (Boolean) row[5]);
                idsToSummaries.put(id, summary);
                Long parentCatalogId = (Long) row[4];
                if (parentCatalogId != null) {
                    rootSummary = summary;
                }
            }
        }

        public Object getRoot() {
            return rootSummary;
        }

        /**
         * index is a view index into the list filtered by the current deleted-entries setting.
         */
        public Object getChild(Object parent, int index) {
            return ((CatalogCategorySummary) parent).getChildren(deletedEntriesVisible).get(index);
        }

        public int getChildCount(Object parent) {
            if (parent instanceof CatalogCategorySummary) {
                return ((CatalogCategorySummary) parent).getChildren(deletedEntriesVisible).size();
            } else {
                return 0;
            }
        }

        /**
         * Always returns false, so even categories without children are shown as expandable
         * branches.
         */
        public boolean isLeaf(Object node) {
            return false;
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
            // no changes to the tree from the user
        }

        /**
         * Uses the filtered list, so a hidden deleted child returns -1.
         */
        public int getIndexOfChild(Object parent, Object child) {
            return ((CatalogCategorySummary) parent).getChildren(deletedEntriesVisible).indexOf(child);
        }

        /**
         * Refuses a drop whose target parent is the dragged node itself or lies below it, since
         * that would make a category its own ancestor. The check walks the drop parent's path from
         * the root and compares node identity.
         */
        public boolean canHandleDrop(TreePath draggedPath, TreePath dropParentPath, int index) {
            for (Object node : dropParentPath.getPath()) {
                if (draggedPath.getLastPathComponent() == node) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Moves a category to a new parent or position, updating entity collections, summaries and
         * tree events together and committing at the end. View indexes are first converted to
         * full-list indexes. For example, with children [A, B(deleted), C] and deleted entries
         * hidden, the view is [A, C], and a drop at view index 1 (before C) becomes model index 2.
         * An index of -1 means the drop landed on the node itself, and the category is appended as
         * the last child.
         */
        public boolean handleDrop(TreePath draggedPath, TreePath dropParentPath, int newViewIndex) {

            int newModelIndex = convertToModelIndex(dropParentPath, newViewIndex);

            CatalogCategorySummary draggedSummary
                    = (CatalogCategorySummary) draggedPath.getLastPathComponent();

            CatalogCategorySummary oldParentSummary
                    = (CatalogCategorySummary) draggedPath.getParentPath().getLastPathComponent();

            CatalogCategorySummary newParentSummary
                    = (CatalogCategorySummary) dropParentPath.getLastPathComponent();

            int childViewIndex = getIndexOfChild(oldParentSummary, draggedSummary);
            int childModelIndex = convertToModelIndex(draggedPath.getParentPath(), childViewIndex);

            // Same parent, and dropped just before or just after itself: the order would not
            // change, so nothing is saved. For example, a child at model index 2 dropped at index
            // 2 or 3 stays where it is.
            if (newModelIndex != -1 && oldParentSummary.equals(newParentSummary) && (childModelIndex == newModelIndex
                    || childModelIndex == newModelIndex - 1)) {
                return false;
            }

            // OK, let's do actual moving
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();

                final CatalogCategory oldParentCategory = oldParentSummary.getDataObject(session);
                final CatalogCategory draggedCategory = draggedSummary.getDataObject(session);
                // Removed from the old parent first. The removal event uses the view index taken
                // before removal.
                oldParentCategory.getChildCategories().remove(draggedCategory);
                oldParentSummary.removeChild(draggedSummary);
                fireTreeNodeRemoved(draggedPath, childViewIndex);

                CatalogCategory newParentCategory = newParentSummary.getDataObject(session);
                if (newModelIndex == -1) {
                    newParentCategory.getChildCategories().add(draggedCategory);
                    newParentSummary.addChild(draggedSummary);
                } else {
                    // Within one parent, moving down shifts the target left by one once the node
                    // has been removed. For example, in [A, B, C, D], dragging A (0) to before D
                    // (3) gives [B, C, D] and insertion index 2, which yields [B, C, A, D].
                    if (newParentCategory.equals(oldParentCategory) && childModelIndex < newModelIndex) {
                        newModelIndex--;
                    }
                    newParentCategory.getChildCategories().add(newModelIndex, draggedCategory);
                    newParentSummary.addChild(newModelIndex, draggedSummary);
                }
                // The new path is built from the drop parent path. The moved node is then
                // reselected and its subtree expanded before the commit.
                fireTreeNodeInserted(dropParentPath.pathByAddingChild(draggedSummary));
                TreePath path = tree.findPath(draggedSummary);
                tree.setSelectionPath(path);
                tree.expandDescendants(path);
                tx.commit();
            } finally {
                session.close();
            }

            return true;
        }

        /**
         * Maps a view index under parentPath to a position in the parent's full child list. With
         * deleted entries visible the two are equal, and -1 is kept as "append". An index at or
         * past the visible count maps to the end of the full list, for example a full list [A,
         * B(deleted)], visible [A], and view index 1 gives 2.
         */
        private int convertToModelIndex(TreePath parentPath, int viewIndex) {
            if (viewIndex == -1) {
                return -1;
            } else if (deletedEntriesVisible) {
                return viewIndex;
            }
            CatalogCategorySummary parent = (CatalogCategorySummary) parentPath.getLastPathComponent();
            if (viewIndex < getChildCount(parent)) {
                Object selectedChild = getChild(parent, viewIndex);
                return parent.getChildren(true).indexOf(selectedChild);
            } else {
                return parent.getChildren(true).size();
            }

        }

        /**
         * The summary must already be linked to its parent so that buildTreePath can reach the
         * root.
         */
        public void categoryAdded(CatalogCategorySummary category) {
            idsToSummaries.put(category.getId(), category);
            fireTreeNodeInserted(buildTreePath(category));
        }

        /**
         * Walks parent links upward and prepends each node, giving a root-first path as TreePath
         * expects.
         */
        private TreePath buildTreePath(CatalogCategorySummary category) {
            LinkedList<CatalogCategorySummary> list
                    = new LinkedList<CatalogCategorySummary>();
            while (category != null) {
                list.addFirst(category);
                category = category.getParent();
            }
            return new TreePath(list.toArray());
        }

        public void categoryUpdated(CatalogCategorySummary selectedCategory) {
            fireTreeNodeChanged(buildTreePath(selectedCategory));
        }

        /**
         * Counts visible children only. When no catalog is loaded, getChildCount(null) returns 0,
         * so the result is true.
         */
        public boolean containsOnlyRootNode() {
            return getChildCount(getRoot()) == 0;
        }

        /**
         * Looks up by entity id. Returns null for categories that are not in the map.
         */
        public CatalogCategorySummary findSummary(CatalogCategory category) {
            return idsToSummaries.get(category.getId());
        }
    }

    /**
     * Action listeners share the panel's listener list with the catalog-entry listeners; each kind
     * is kept apart by its class key.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Delivers one event with the given command to every registered ActionListener.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public CatalogProduct getSelectedCatalogProduct() {
        return editForm.getSelectedCatalogProduct();
    }

    public void disableExportingAndPrinting() {
        editForm.disableExportingAndPrinting();
    }

    public static class CatalogCategorySummary implements DataSummary<CatalogCategory>, Localized, SoftDeletable {

        private long id;
        private String name;
        private CatalogCategorySummary parent;
        /**
         * Full child list including deleted children. Filtering happens on read in getChildren.
         */
        private List<CatalogCategorySummary> children;
        private Color color;
        private boolean deleted;

        private CatalogCategorySummary(CatalogCategory catalogCategory) {
            this(catalogCategory.getId(), catalogCategory.getName(), catalogCategory.getDisplayColor(), catalogCategory.isDeleted());
        }

        private CatalogCategorySummary(long id, String name, Color color, boolean deleted) {
            super();
            this.children = new ArrayList<CatalogCategorySummary>();
            this.id = id;
            this.name = name;
            this.color = color;
            this.deleted = deleted;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public CatalogCategorySummary getParent() {
            return parent;
        }

        public void setParent(CatalogCategorySummary parent) {
            this.parent = parent;
        }

        /**
         * Returns a read-only view, so the tree cannot change the children behind the parent
         * links. The list with deleted children removed is built by CollectionUtils.removeDeleted.
         */
        public List<CatalogCategorySummary> getChildren(boolean includeDeleted) {
            if (includeDeleted) {
                return Collections.unmodifiableList(children);
            } else {
                return Collections.unmodifiableList(CollectionUtils.removeDeleted(children));
            }
        }

        /**
         * Sets the parent link only when the list accepted the child. It does not detach the child
         * from a previous parent; handleDrop calls removeChild first.
         */
        public boolean addChild(CatalogCategorySummary child) {
            if (children.add(child)) {
                child.setParent(this);
                return true;
            }
            return false;
        }

        /**
         * Inserts at a full-list position. Callers pass model indexes, not view indexes.
         */
        public void addChild(int index, CatalogCategorySummary child) {
            children.add(index, child);
            child.setParent(this);
        }

        /**
         * Clears the parent link only when the child was actually present.
         */
        public boolean removeChild(CatalogCategorySummary child) {
            if (children.remove(child)) {
                child.setParent(null);
                return true;
            }
            return false;
        }

        public Color getColor() {
            return color;
        }

        /**
         * With recursive set, climbs parent links until a color is found. For example, an
         * uncolored child under a red parent yields red, and the result is null when no ancestor
         * has a color.
         */
        public Color getColor(boolean recursive) {
            if (recursive) {
                Color color = this.color;
                CatalogCategorySummary summary = this;
                while (color == null && summary.getParent() != null) {
                    summary = summary.getParent();
                    color = summary.getColor();
                }
                return color;
            } else {
                return getColor();
            }
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        /**
         * Loads the entity by id into the given session. Hibernate's get returns null when no row
         * has that id.
         */
        public CatalogCategory getDataObject(Session session) {
            return (CatalogCategory) session.get(CatalogCategory.class, id);
        }

        public Class<CatalogCategory> getDataClass() {
            return CatalogCategory.class;
        }

        /**
         * Refreshes id, name and color from a saved entity. The deleted flag is left as is and
         * changed only through setDeleted.
         */
        public void update(CatalogCategory catalogCategory) {
            this.id = catalogCategory.getId();
            this.name = catalogCategory.getName();
            this.color = catalogCategory.getDisplayColor();
        }

        public String toLocalizedString() {
            return name;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, because both depend only on the id.
            return new Long(id).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof CatalogCategorySummary) && id == ((CatalogCategorySummary) obj).id;
        }
    }

    /**
     * Tree that never collapses the root (a path of length one) and whose transfer handler also
     * accepts products dragged from the editor's product table.
     */
    private class CategoriesTree extends MgTree {

        protected void setExpandedState(TreePath path, boolean state) {
            if (path.getPathCount() <= 1) {
                // cannot collapse root node
            } else {
                super.setExpandedState(path, state);
            }
        }

        @Override
        protected TransferHandler createTransferHandler() {
            return new MyTransferHandler();
        }

        private class MyTransferHandler extends MgTree.TreeTransferHandler {

            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                return isImportingCatalogProductFromMyProductsTable(support) ? true :
                        super.canImport(support);
            }

            @Override
            public boolean importData(TransferHandler.TransferSupport support) {
                // For a drop, the target is the node under the cursor; for a paste, it is the
                // current selection. The transferred product list is moved to that category by the
                // products form. A failure to read the transfer data falls through to the default
                // handling.
                if (isImportingCatalogProductFromMyProductsTable(support)) {
                    try {
                        TreePath targetPath;
                        if (support.isDrop()) {
                            JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
                            targetPath = dropLocation.getPath();
                        } else {
                            targetPath = getSelectionPath();
                        }
                        CatalogCategorySummary categorySummary = (CatalogCategorySummary) targetPath.getLastPathComponent();
                        @SuppressWarnings("unchecked")
                        List<CatalogProduct> list = (List<CatalogProduct>) support
                                .getTransferable().getTransferData(LocalObjectDataFlavor.GENERIC);
                        // The session only serves to load the target category entity passed to the
                        // products form.
                        Session session = HibernateUtils.createSession();
                        try {
                            editForm.getProductsForm().moveProductsToAnotherCategory(
                                    categorySummary.getDataObject(session),
                                    list);
                        } finally {
                            session.close();
                        }
                        return true;
                    } catch (UnsupportedFlavorException e) {
                    } catch (IOException e) {
                    }
                }
                return super.importData(support);
            }

            /**
             * True for transfers from the editor's own product table, but for drops only when they
             * land on a node (child index -1). Drops between nodes are left to the category-moving
             * logic.
             */
            private boolean isImportingCatalogProductFromMyProductsTable(final TransferHandler.TransferSupport support) {
                if (editForm.getProductsForm().getSuperTable().originatesFromYou(support)) {
                    if (support.isDrop()) {
                        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
                        return dropLocation.getChildIndex() == -1;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Report data for the catalog product report. The parameters control which columns appear, and
     * the data source yields one row per product and selected price list, walking categories
     * depth-first from the root.
     */
    private class MyAbstractReportData extends AbstractReportData {

        private final CatalogCategory rootCategory;
        private final CodeAndPriceListProductPrintingOptions options;
        /**
         * Holds the caller's set. For multi-list catalogs, handlePriceListSelection filled it
         * before this object was built.
         */
        private Set<PriceList> selectedPriceLists;
        private final List<Pair<CatalogProduct, PriceList>> list;

        public MyAbstractReportData(CatalogCategory rootCategory, CodeAndPriceListProductPrintingOptions options, Set<PriceList> selectedPriceLists) {
            super("/CatalogProductsReport.jasper", I18n.i18n("CatalogCategoriesForm.ReportTitle", "Catalog products"));
            this.rootCategory = rootCategory;
            this.options = options;
            this.selectedPriceLists = selectedPriceLists;
            list = new ArrayList<Pair<CatalogProduct, PriceList>>();
        }

        /**
         * Column visibility follows the global price input option: GROSS_AND_NET shows both price
         * columns. The price-list column appears whenever the catalog has more than one price
         * list, regardless of how many were selected.
         */
        public Map<String, Object> getParameters() {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            boolean gross = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS);
            boolean net = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.NET);
            boolean both = GlobalSettings.getInstance().getPriceInputOption().equals(PriceInputOption.GROSS_AND_NET);
            parameters.put("isGrossVisible", gross || both);
            parameters.put("isNetVisible", net || both);
            parameters.put("isPricelistVisible", rootCategory.getCatalog().getPriceLists().size() > 1);
            parameters.put("showCodes", options.isShowCodes());
            parameters.put("showBarcodes", options.isShowBarcodes());
            parameters.put("catalogName", rootCategory.getCatalog().getName());
            parameters.put("pageLabel", I18n.i18n("CatalogProductsReport.Page"));
            return parameters;
        }

        /**
         * Fills the row list by walking the category tree, then exposes it as an iterator source.
         * Fields are resolved by name for each row, and unknown field names yield null.
         */
        public JRDataSource getDataSource() {
            addProducts(list, rootCategory, selectedPriceLists);
            return new IteratorDataSource<Pair<CatalogProduct, PriceList>>(list) {

                public Object getFieldValue(JRField jrField) throws JRException {
                    Pair<CatalogProduct, PriceList> currentElement = getCurrentElement();
                    if ("catalogCategory".equals(jrField.getName())) {
                        // Line breaks in category names become spaces and pairs of spaces are then
                        // collapsed once. For example, "Hot\ndrinks" prints as "Hot drinks".
                        return currentElement.getFirst().getParentCategory().getName()
                                .replaceAll("\\n", " ").replaceAll("  ", " ");
                    } else if ("pricelist".equals(jrField.getName())) {
                        return currentElement.getSecond().getName();
                    } else if ("netPrice".equals(jrField.getName())) {
                        CatalogProductPrice productPrice = currentElement.getFirst().getPrice(currentElement.getSecond());
                        // Null when the product has no price in that list or no net price;
                        // otherwise the rounded net price.
                        return productPrice != null && productPrice.getNetPrice() != null ? productPrice.getNetPrice().round() : null;
                    } else if ("grossPrice".equals(jrField.getName())) {
                        CatalogProductPrice productPrice = currentElement.getFirst().getPrice(currentElement.getSecond());
                        return productPrice != null && productPrice.getGrossPrice() != null ? productPrice.getGrossPrice().round() : null;
                    } else if ("catalogProduct".equals(jrField.getName())) {
                        return currentElement.getFirst().getProductType().getName();
                    } else if ("codes".equals(jrField.getName())) {
                        ProductType productType = currentElement.getFirst().getProductType();
                        // Code and barcode are joined with " / ". A part that is switched off in
                        // the options is passed as an empty string.
                        return StringUtils.build(" / ",
                                options.isShowCodes() ? productType.getCode() : "",
                                options.isShowBarcodes() ? productType.getBarcode() : "");
                    }
                    return null;
                }
            };
        }

        /**
         * Adds one row for each price of each product whose price list is selected. For example, a
         * product priced in three lists with two of them selected gives two rows. Rows of one
         * category are sorted by product name, and a product's own rows by price list name. The
         * method then recurses into the child categories returned by getChildCategories(false), so
         * parents precede their subcategories.
         */
        private void addProducts(List<Pair<CatalogProduct, PriceList>> list, CatalogCategory category, Set<PriceList> selectedPriceLists) {
            List<Pair<CatalogProduct, PriceList>> productPairs = new ArrayList<Pair<CatalogProduct, PriceList>>();
            for (CatalogProduct catalogProduct : category.getProducts(false, true)) {
                for (CatalogProductPrice catalogProductPrice : catalogProduct.getPrices()) {
                    PriceList priceList = catalogProductPrice.getPriceList();
                    if (selectedPriceLists.contains(priceList)) {
                        productPairs.add(new Pair<CatalogProduct, PriceList>(catalogProduct, priceList));
                    }
                }
            }
            Collections.sort(productPairs, new Comparator<Pair<CatalogProduct, PriceList>>() {

                public int compare(Pair<CatalogProduct, PriceList> o1, Pair<CatalogProduct, PriceList> o2) {
                    // Pairs of the same product are ordered by price list name. Different products
                    // are ordered by product name, and products with equal names keep their
                    // relative order because Collections.sort is stable.
                    if (o1.getFirst().equals(o2.getFirst())) {
                        return StringUtils.compare(o1.getSecond().getName(), o2.getSecond().getName());
                    } else {
                        return StringUtils.compare(o1.getFirst().getName(), o2.getFirst().getName());
                    }
                }
            });
            list.addAll(productPairs);
            for (CatalogCategory childCategory : category.getChildCategories(false)) {
                addProducts(list, childCategory, selectedPriceLists);
            }
        }
    }
}
