/*
 * Shows a case's entries in one polymorphic table with an edit form, where each entry is a
 * communication, a task or a comment. The three kinds live in separate list models, and updateForm
 * wraps them in a composite model that presents them as one list, in that order, by adding the
 * sizes of the earlier models to each child index. Edits made through the composite go to the
 * child that holds or fits the element. Each child's change events come back through forwarding
 * listeners, shifted to composite indices, to whoever listens on the composite.
 */
package si.quasara.blagajna.crm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseComment;
import si.quasara.crm.data.common.CaseEntry;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.Task;

public class CaseEntriesForm extends PolymorphicJTableAndEditForm<CaseEntryForm, CaseEntry> {
    /**
     * Kept only to hand to each CaseEntryForm built by createEditForm.
     */
    private CaseForm caseForm;

    public CaseEntriesForm(CaseForm caseForm) {
        // The table lists each entry's timestamp, type, entry user name, assignee name and
        // description, read through these property paths on CaseEntry.
        super("Dogodki", new JSuperTable(CaseEntry.class,
                Arrays.asList("entryTimestamp", "entryType", "entryUserParty.name", "assigneeParty.name", "entryDescription")),
                true, true, true, true);
        this.caseForm = caseForm;
    }

    @Override
    protected CaseEntryForm createEditForm() {
        return new CaseEntryForm(caseForm);
    }

    @Override
    protected List<LocalizedClassWrapper> getSupportedClassList() {
        // These three types match the three child models of the composite and the three cards of
        // CaseEntryForm.
        return Arrays.asList(new LocalizedClassWrapper(Communication.class,
                I18n.widgetI18n("CaseEntriesForm.Communication", "Communication")),
                new LocalizedClassWrapper(Task.class, I18n.widgetI18n("CaseEntriesForm.Task", "Task")),
                new LocalizedClassWrapper(CaseComment.class, I18n.widgetI18n("CaseEntriesForm.CaseComment", "Comment")));
    }

    /**
     * A new composite is built on every call, and it registers fresh forwarding listeners on each
     * child model it wraps.
     */
    public void updateForm(MutableListModel communicationsListModel, MutableListModel tasksListModel, MutableListModel commentsListModel) {
        updateTable(new CompositeMutableListModel(communicationsListModel, tasksListModel,  commentsListModel));
    }

    /**
     * Concatenates three child models into one list: communications, then tasks, then comments.
     * For sizes 2, 3 and 1, composite indices 0-1 are communications, 2-4 tasks and 5 the comment.
     */
    private static class CompositeMutableListModel implements MutableListModel {
        /**
         * The iteration order of this list fixes the composite order and must stay in step with
         * the offsets computed in addElement.
         */
        private List<MutableListModel> listModels = new ArrayList<>();
        private MutableListModel communicationsListModel;
        private MutableListModel tasksListModel;
        private MutableListModel commentsListModel;
        private EventListenerList listenerList = new EventListenerList();

        public CompositeMutableListModel(MutableListModel communicationsListModel, MutableListModel tasksListModel,
                                         MutableListModel commentsListModel) {
            listModels.add(communicationsListModel);
            listModels.add(tasksListModel);
            listModels.add(commentsListModel);
            this.communicationsListModel = communicationsListModel;
            this.tasksListModel = tasksListModel;
            this.commentsListModel = commentsListModel;
            // Each child reports its own changes through these, which translate them and fire them
            // again to the composite's listeners.
            communicationsListModel.addListDataListener(new MyForwardingListDataListener());
            tasksListModel.addListDataListener(new MyForwardingListDataListener());
            commentsListModel.addListDataListener(new MyForwardingListDataListener());
        }

        /**
         * Walks the children, subtracting each size until the index falls inside one. With sizes
         * 2, 3, 1 and index 4: 4 is not below 2, so it becomes 2, which is below 3, so the task at
         * local index 2 is removed. An index past the total returns null and removes nothing.
         */
        @Override
        public Object removeElementAt(int index) {
            for (MutableListModel listModel : listModels) {
                if (index < listModel.getSize()) {
                    return listModel.removeElementAt(index);
                }
                index -= listModel.getSize();
            }
            return null;
        }

        /**
         * Stops at the first child that removes the element, so if the same element sat in two
         * children only the first copy would go.
         */
        @Override
        public boolean removeElement(Object element) {
            for (MutableListModel listModel : listModels) {
                if (listModel.removeElement(element)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each element goes through removeElement on its own; elements that no child holds are
         * skipped without error.
         */
        @Override
        public void removeElements(List elements) {
            for (Object element : elements) {
                removeElement(element);
            }
        }

        @Override
        public int addElement(Object caseEntry) {
            // New entries go to the child model that matches their type. The returned index is the
            // one reported by that child model, plus the sizes of the models before it.
            if (caseEntry instanceof Communication) {
                Communication communication = (Communication) caseEntry;
                return communicationsListModel.addElement(communication);
            }
            if (caseEntry instanceof Task) {
                Task task = (Task) caseEntry;
                // With two communications and the new task placed at tasks index 1, the composite
                // index is 2 + 1 = 3.
                return communicationsListModel.getSize() + tasksListModel.addElement(task);
            }
            if (caseEntry instanceof CaseComment) {
                CaseComment comment = (CaseComment) caseEntry;
                return communicationsListModel.getSize() + tasksListModel.getSize() + commentsListModel.addElement(comment);
            }
            throw new IllegalArgumentException("Unknown caseEntry " + caseEntry);
        }

        /**
         * Every child that contains the element is told about the update, not only the first one.
         */
        @Override
        public void elementUpdated(Object element) {
            for (MutableListModel listModel : listModels) {
                if (listModel.indexOf(element) != -1) {
                    listModel.elementUpdated(element);
                }
            }
        }

        @Override
        public void elementsUpdated() {
            for (MutableListModel listModel : listModels) {
                listModel.elementsUpdated();
            }
        }

        /**
         * Returns the first match's local index plus the sizes of the children before it; with
         * sizes 2, 3, 1, a comment at local index 0 gives 5. Returns -1 when no child holds it.
         */
        @Override
        public int indexOf(Object element) {
            int index = 0;
            for (MutableListModel listModel : listModels) {
                int localIndex = listModel.indexOf(element);
                if (localIndex == -1) {
                    index += listModel.getSize();
                } else {
                    return index + localIndex;
                }
            }
            return -1;
        }

        /**
         * Builds a fresh snapshot in composite order; the returned list cannot be modified and
         * does not follow later changes to the children.
         */
        @Override
        public List getList() {
            List list = new ArrayList();
            for (MutableListModel listModel : listModels) {
                list.addAll(listModel.getList());
            }
            return Collections.unmodifiableList(list);
        }

        @Override
        public void removeAllElements() {
            for (MutableListModel listModel : listModels) {
                listModel.removeAllElements();
            }
        }

        /**
         * The replacement happens in every child that contains the old element, so the new element
         * lands in the old one's child whatever its own type.
         */
        @Override
        public void replaceElement(Object element, Object otherElement) {
            for (MutableListModel listModel : listModels) {
                if (listModel.indexOf(element) != -1) {
                    listModel.replaceElement(element, otherElement);
                }
            }
        }

        /**
         * Index-based replacement is not offered by the composite and always throws.
         */
        @Override
        public void replaceElementAt(int index, Object newElement) {
            throw new UnsupportedOperationException("Not implemented!");
        }

        @Override
        public int getSize() {
            int size = 0;
            for (MutableListModel listModel : listModels) {
                size += listModel.getSize();
            }
            return size;
        }

        /**
         * Same index walk as removeElementAt; an index past the total returns null.
         */
        @Override
        public Object getElementAt(int index) {
            for (MutableListModel listModel : listModels) {
                if (index < listModel.getSize()) {
                    return listModel.getElementAt(index);
                }
                index -= listModel.getSize();
            }
            return null;
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listenerList.add(ListDataListener.class, l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listenerList.remove(ListDataListener.class, l);
        }

        /**
         * Turns a child's event into a composite event by adding the sizes of the children before
         * the source child. The child has already changed when it fires, but the earlier children
         * have not, so the offset matches composite indices. An event whose source is none of the
         * children is dropped.
         */
        private class MyForwardingListDataListener implements ListDataListener {
            @Override
            public void intervalAdded(ListDataEvent e) {
                int index = 0;
                for (MutableListModel listModel : listModels) {
                    // For example, interval 0-0 added to the comments model while there are 2
                    // communications and 3 tasks is fired as 5-5.
                    if (listModel.equals(e.getSource())) {
                        fireIntervalAdded(index + e.getIndex0(), index + e.getIndex1());
                        return;
                    }
                    index += listModel.getSize();
                }
            }

            private void fireIntervalAdded(int index0, int index1) {
                // The event is built with this listener as its source and sent to every listener
                // registered on the composite.
                for (ListDataListener listener : listenerList.getListeners(ListDataListener.class)) {
                    listener.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1));
                }
            }

            private void fireIntervalRemoved(int index0, int index1) {
                for (ListDataListener listener : listenerList.getListeners(ListDataListener.class)) {
                    listener.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1));
                }
            }

            private void fireContentsChanged(int index0, int index1) {
                for (ListDataListener listener : listenerList.getListeners(ListDataListener.class)) {
                    listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index0, index1));
                }
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                int index = 0;
                for (MutableListModel listModel : listModels) {
                    if (listModel.equals(e.getSource())) {
                        fireIntervalRemoved(index + e.getIndex0(), index + e.getIndex1());
                        return;
                    }
                    index += listModel.getSize();
                }
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                int index = 0;
                for (MutableListModel listModel : listModels) {
                    if (listModel.equals(e.getSource())) {
                        fireContentsChanged(index + e.getIndex0(), index + e.getIndex1());
                        return;
                    }
                    index += listModel.getSize();
                }
            }
        }
    }
}
