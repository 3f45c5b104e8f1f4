/*
 * Shows a settings window with a tree of settings groups and forms on the left and, on the right,
 * the form for the selected node. All forms edit one SettingsBundle, loaded through a Hibernate
 * session that this panel owns. Forms are built lazily per class and cached. Moving to another
 * form with unsaved changes asks whether to save, discard or stay, and OK saves only the form
 * currently shown, then signals "Close" to action listeners. A stale-object conflict rolls back,
 * reopens the session and reloads the bundle into the shown form, while a search hook walks the
 * tree in pre-order over group labels and the texts inside each form.
 */
package si.quasara.blagajna.common.workstation.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractEditForm;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.SaveChangesDialog;
import si.quasara.blagajna.common.util.dbfixes.DeleteOrderHistory;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSplitPane;
import si.quasara.common.gui.mgwidget.MgTree;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.mgwidget.NewSearchManager;
import si.quasara.common.gui.mgwidget.SearchDialog;
import si.quasara.common.gui.mgwidget.SearchDirection;
import si.quasara.common.gui.mgwidget.Searchable;
import si.quasara.common.hibernate.HibernateUtils;

public class SettingsForm extends JPanel implements ActionComponent, BigForm {
    private JPanel mainPanel;
    private MgTree tree;
    private JScrollPane framePanel;
    private JOkCancel okCancel;

    /**
     * Form currently shown on the right. It is null until the first form node is selected, and
     * while it is null saveSelectedForm does nothing. Selecting a group node leaves it unchanged.
     */
    private AbstractEditForm selectedForm;
    /**
     * Single bundle shared by every form. A save replaces it with the saved form's data, and a
     * stale conflict reloads it from the database.
     */
    private SettingsBundle settingsBundle;
    /**
     * One session for the life of the window. OK and Cancel close it, and a stale conflict swaps
     * in a new one.
     */
    private Session session;
    /**
     * Holds one form instance per form class, so switching back to a form keeps its edits and
     * search reuses the same instances.
     */
    private Map<Class, AbstractEditForm> map = new HashMap<Class, AbstractEditForm>();

    public SettingsForm() {
        super(new BorderLayout());
        // Must run first, because it creates tree, framePanel and okCancel, which the code below
        // uses.
        $$$setupUI$$$();

        setTitle(I18n.i18n("SettingsForm.Title", "Settings"));
        add(mainPanel);

        // The session and bundle must exist before any form is built, since getForm registers the
        // session on each form and fills it from settingsBundle.
        session = HibernateUtils.createSession();
        HibernateUtils.registerSession(this, session);

        settingsBundle = SettingsBundle.create(session);

        tree.setModel(new SettingsTreeModel());
        // Group nodes hold a String and render as is. Form nodes hold a Class and render its
        // translated name, so LoginSettingsForm shows the text for key
        // "Settings.LoginSettingsForm.Name".
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value,
                    boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                if (value instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                    value = node.getUserObject();
                    if (value instanceof Class) {
                        Class formClass = (Class) value;
                        value = I18n.i18n("Settings." + formClass.getSimpleName() + ".Name");
                    }
                }
                return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            }
        });

        // The prompt runs here, before the selection changes, so returning early vetoes the change
        // and keeps the old node and form. Only a move to a leaf (a form node) prompts. Selecting
        // a group node with children never asks and keeps the current form shown.
        tree.setSelectionModel(new DefaultTreeSelectionModel() {
            @Override
            public void setSelectionPaths(TreePath[] paths) {
                if (paths.length > 0 && tree.getModel().isLeaf(paths[0].getLastPathComponent()) &&
                        selectedForm != null && selectedForm.isModified()) {
                    MgOptionPaneAnswer answer = SaveChangesDialog.showSaveChangesDialog(SettingsForm.this);
                    // YES saves. If the save hits a stale conflict, the data is reloaded and the
                    // new selection is dropped.
                    if (answer == MgOptionPaneAnswer.YES) {
                        try {
                            saveSelectedForm();
                        } catch (StaleObjectStateException e) {
                            handleStaleObjectStateException();
                            return;
                        }
                    } else if (answer == MgOptionPaneAnswer.NO) {
                        // NO discards the edits by refilling the cached form from the bundle, so
                        // it is unmodified when shown again.
                        selectedForm.setDataAndUpdateForm(settingsBundle);
                    } else if (answer == MgOptionPaneAnswer.CANCEL) {
                        // CANCEL keeps the current selection. An answer matching none of these
                        // branches lets the selection go ahead without saving.
                        return;
                    }
                }
                super.setSelectionPaths(paths);
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath selectedPath = e.getPath();
                if (selectedPath == null) {
                    return;
                }
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                Object selectedObject = selectedNode.getUserObject();
                // Only form nodes swap the right-hand panel; selecting a group node leaves the
                // shown form in place.
                if (selectedObject instanceof Class) {
                    Class formClass = (Class) selectedObject;
                    selectedForm = getForm(formClass);
                    // Clears highlights that an earlier search left in the cached form.
                    MgWidgetUtils.unhighlightComponents(selectedForm);
                    // A new MyFramePanel on each selection keeps the form at its preferred size
                    // inside the scroll pane instead of stretching it to the viewport.
                    JPanel panel = new MyFramePanel();
                    panel.add(selectedForm);
                    framePanel.setViewportView(panel);
                }
            }
        });
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On OK, the session is closed only after the save succeeds. A stale save leaves the
                // window open with reloaded data.
                if ("OK".equals(e.getActionCommand())) {
                    try {
                        saveSelectedForm();
                        session.close();
                        fireActionPerformed("Close");
                    } catch (StaleObjectStateException ex) {
                        handleStaleObjectStateException();
                    }
                } else if ("Cancel".equals(e.getActionCommand())) {
                    // Ali se opozori, če je bil kaj spremenjeno???!!!
                    session.close();
                    fireActionPerformed("Close");
                }
            }
        });

        // Shows the form nodes of every group from the start.
        tree.expandAll();

        // For search, an item is a TreePath, and the walk is depth-first pre-order: the root, then
        // each group followed by its forms.
        NewSearchManager.create(new Searchable() {
            @Override
            public JComponent getComponent() {
                return SettingsForm.this;
            }

            @Override
            public void decorateSearchDialog(SearchDialog searchDialog) {
            }

            @Override
            public Object getCurrentItem() {
                return tree.getSelectionPath();
            }


            @Override
            public Object getNextItem(Object item, SearchDirection direction) {
                return direction == SearchDirection.NEXT
                        ? getNextItem(item) : getPreviousItem(item);
            }

            // The item before a node is the deepest last descendant of its previous sibling, or
            // the node's parent when it is a first child. For example, with a group Users holding
            // A, B and C followed by Selling, the item before Selling is Users/C. At the root both
            // lookups give null, which ends the walk.
            public Object getPreviousItem(Object item) {
                TreePath path = (TreePath) item;
                TreePath previousSiblingPath = getPreviousSibling(path);
                if (previousSiblingPath == null) {
                    return path.getParentPath();
                }
                return getLastDescendantPath(previousSiblingPath);
            }

            // Returns null for the root, which has no parent, and for a first child.
            private TreePath getPreviousSibling(TreePath path) {
                if (path.getPathCount() == 1) {
                    return null;
                }
                TreePath parentPath = path.getParentPath();
                Object parentNode = parentPath.getLastPathComponent();
                TreeModel treeModel = tree.getModel();
                Object currentNode = path.getLastPathComponent();
                int indexOfCurrentNode = treeModel.getIndexOfChild(parentNode, currentNode);
                if (indexOfCurrentNode == 0) {
                    return null;
                }
                return parentPath.pathByAddingChild(treeModel.getChild(parentNode, indexOfCurrentNode - 1));
            }

            // The next item is the first child if there is one, otherwise the next sibling,
            // otherwise the next sibling of the nearest ancestor that has one. So after the last
            // form under Users comes the Selling group. Climbing to the root without finding a
            // sibling returns null, which ends the walk.
            public Object getNextItem(Object item) {
                TreePath path = (TreePath) item;
                TreeModel treeModel = tree.getModel();
                if (treeModel.getChildCount(path.getLastPathComponent()) > 0) {
                    return path.pathByAddingChild(treeModel.getChild(path.getLastPathComponent(), 0));
                }
                TreePath nextSibling = getNextSibling(path);
                if (nextSibling == null) {
                    do {
                        if (path.getPathCount() == 1) {
                            return null;
                        }
                        path = path.getParentPath();
                        nextSibling = getNextSibling(path);
                    } while (nextSibling == null);

                    return nextSibling;
                } else {
                    return nextSibling;
                }
            }

            // Returns null for the root and for a last child, where indexOfNextNode equals the
            // child count.
            private TreePath getNextSibling(TreePath path) {
                if (path.getPathCount() == 1) {
                    return null;
                }
                TreePath parentPath = path.getParentPath();
                Object currentNode = path.getLastPathComponent();
                Object parentNode = parentPath.getLastPathComponent();
                TreeModel treeModel = tree.getModel();
                int indexOfCurrentNode = treeModel.getIndexOfChild(parentNode, currentNode);
                int indexOfNextNode = indexOfCurrentNode + 1;
                if (indexOfNextNode < treeModel.getChildCount(parentNode)) {
                    return parentPath.pathByAddingChild(treeModel.getChild(parentNode, indexOfNextNode));
                }
                return null;
            }

            @Override
            public boolean isSameItem(Object item1, Object item2) {
                // TreePath equality compares the node sequence, so a freshly built path to the
                // same node matches.
                return item1.equals(item2);
            }

            @Override
            public Collection<String> getTextsToSearch(Object item) {
                // A group node is searched by its label. A form node first builds and caches its
                // form through getForm if needed, so a search can create forms that were never
                // opened. It then searches every text inside the form plus the form's translated
                // tree name.
                TreePath path = (TreePath) item;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                Object userObject = node.getUserObject();
                if (userObject instanceof String) {
                    String s = (String) userObject;
                    return Collections.singleton(s);
                } else { // forma
                    Class formClass = (Class) userObject;
                    AbstractEditForm form = getForm(formClass);
                    Collection<String> texts = MgWidgetUtils.getContainedTexts(form);
                    texts.add(I18n.i18n("Settings." + formClass.getSimpleName() + ".Name"));
                    return texts;
                }
            }

            @Override
            public void selectItem(Object item, String searchedText, boolean caseSensitive) {
                // Selecting first goes through the selection model above, so the save prompt can
                // appear, and it sets selectedForm before highlighting when a form node is selected.
                tree.setSelectionPath((TreePath) item);
                // If the selection was vetoed (CANCEL or a stale save), or a group node was
                // chosen, there is no form to highlight, so the method stops here.
                if (!item.equals(tree.getSelectionPath()) || !(((DefaultMutableTreeNode)
                        ((TreePath) item).getLastPathComponent()).getUserObject() instanceof Class)) {
                    return;
                }
                MgWidgetUtils.highlightComponents(selectedForm, searchedText, caseSensitive);
                final JComponent component = MgWidgetUtils.findFirst(selectedForm, searchedText, caseSensitive);
                // Deferred to a later event so that the scroll runs after the new viewport content
                // has been laid out and the component's size is known.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (component != null) {
                            // A rectangle at 0,0 in the component's own coordinates covers the
                            // whole component.
                            component.scrollRectToVisible(new Rectangle(0, 0,
                                    component.getWidth(), component.getHeight()));
                        }
                    }
                });
            }

            @Override
            public Object getFirstItem() {
                return new TreePath(tree.getModel().getRoot());
            }

            @Override
            public Object getLastItem() {
                return getLastDescendantPath(new TreePath(tree.getModel().getRoot()));
            }

            // Follows the last child at each level. A leaf path comes back unchanged.
            private Object getLastDescendantPath(TreePath path) {
                int childCount;
                while ((childCount = tree.getModel().getChildCount(path.getLastPathComponent())) > 0) {
                    path = path.pathByAddingChild(tree.getModel().getChild(
                            path.getLastPathComponent(), childCount - 1));
                }
                return path;
            }
        });
    }

    /**
     * Needs a non-null selectedForm, which holds because stale exceptions only come from
     * saveSelectedForm after its null check. It drops the session holding the conflicting state,
     * opens and registers a fresh one, reloads the bundle, and refills the shown form with current
     * database values.
     */
    private void handleStaleObjectStateException() {
        session.close();
        session = HibernateUtils.createSession();
        HibernateUtils.registerSession(this, session);
        settingsBundle = SettingsBundle.create(session);
        selectedForm.setDataAndUpdateForm(settingsBundle);
    }

    public String getTitle() {
        return (String) getClientProperty("title");
    }

    /**
     * The title is kept as client property "title". The change event lets whatever hosts the panel
     * follow the new title.
     */
    public void setTitle(String title) {
        String oldTitle = getTitle();
        putClientProperty("title", title);
        firePropertyChange("title", oldTitle, title);
    }

    /**
     * Does nothing until a form has been selected. Only the selected form's data is saved, and
     * settingsBundle is replaced by what that form returns. The global caches are refreshed, and
     * the order history is deleted once its recording is switched off, only after a successful
     * commit.
     */
    private void saveSelectedForm() {
        if (selectedForm == null) {
            return;
        }
        // The form data is read and saved inside this transaction on the shared session.
        Transaction tx = session.beginTransaction();
        settingsBundle = (SettingsBundle) selectedForm.getUpdatedData();
        settingsBundle.save(session);
        try {
            tx.commit();
            Globals.getInstance().refreshWorkstation();
            Globals.getInstance().refreshGlobalSettings();
            Globals.getInstance().refreshOrganizationUnitSettings();
            if (settingsBundle.hasRecordOrderHistorySwitchedOff()) {
                deleteOrderHistory();
            }
        } catch (StaleObjectStateException e) {
            // Rolls back, warns, and rethrows so that the caller reloads the data and either keeps
            // the window open or vetoes the selection.
            tx.rollback();
            MgOptionPane.showMessageDialog(this, I18n.i18n("FormException.StaleObjectStateExceptionMessage"),
                    I18n.i18n("FormException.StaleObjectStateExceptionTitle"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            throw e;
        }
    }

    private void deleteOrderHistory() {
        // Runs the deletion as a task through LongRunningTaskUtils with this panel as owner. Title
        // and message come from I18n with English defaults, and the minor text line is hidden.
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {
            @Override
            public void run(ProgressCallBack progressCallBack) {
                // updateProgress(null) passes no progress value before the single deletion call.
                progressCallBack.updateProgress(null);
                DeleteOrderHistory deleteOrderHistory = new DeleteOrderHistory();
                deleteOrderHistory.run(null);
            }

            @Override
            public String getTitle() {
                return I18n.i18n("SettingsForm.DeletingOrderHistoryTitle", "Deleting Order History");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("SettingsForm.DeletingOrderHistoryMessage", "Deleting order history, please wait...");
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
            }
        });
    }

    /**
     * Builds each form once per class through its no-arg constructor, registers the current
     * session on it, and fills it from settingsBundle. The form is cached only after filling
     * succeeds. Reflective failures are rethrown as unchecked exceptions.
     */
    private AbstractEditForm getForm(Class formClass) {
        AbstractEditForm form = map.get(formClass);
        if (form == null) {
            try {
                form = (AbstractEditForm) formClass.newInstance();
                HibernateUtils.registerSession(form, session);
                form.setDataAndUpdateForm(settingsBundle);
                map.put(formClass, form);
            } catch (InstantiationException ex) {
                throw new RuntimeException(ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        return form;
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in JComponent's listenerList under ActionListener.class, which
        // fireActionPerformed reads.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Calls every registered listener on the calling thread. This form only sends "Close".
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Viewport content that keeps the form at its preferred size. Because it tracks neither the
     * viewport's width nor its height, the scroll pane scrolls instead of shrinking or stretching
     * the form, and FlowLayout LEFT keeps the form at the left edge.
     */
    private static class MyFramePanel extends JPanel implements Scrollable {
        public MyFramePanel() {
            super(new FlowLayout(FlowLayout.LEFT));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Scrolling moves 20 pixels per unit and 100 per block, in either orientation.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 100;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Opens the settings panel on its own in an 800x600 frame. The constructor opens its own
     * session and reads the current user while building the tree.
     */
    public static void main(String[] args) {
        SettingsForm form = new SettingsForm();

        JFrame frame = new JFrame("Settings");
        frame.setContentPane(form);
        frame.setSize(800, 600);
        frame.setVisible(true);
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has two rows and one column. Row 0 holds the split pane, which fills and
        // resizes, and row 1 holds the OK/Cancel buttons aligned to the right.
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        final MgSplitPane mgSplitPane1 = new MgSplitPane();
        mgSplitPane1.setName("SettingsForm.SplitPane");
        mainPanel.add(mgSplitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // The tree goes on the left inside a scroll pane, and framePanel on the right later
        // receives a MyFramePanel for each selected form.
        mgSplitPane1.setLeftComponent(scrollPane1);
        tree = new MgTree();
        scrollPane1.setViewportView(tree);
        framePanel = new JScrollPane();
        mgSplitPane1.setRightComponent(framePanel);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // The constructor adds this same panel to itself as its only child.
        return mainPanel;
    }
}
