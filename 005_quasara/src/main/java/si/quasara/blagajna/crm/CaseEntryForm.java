/*
 * Edits a single case entry by showing one of three sub-forms on a card layout: a communication, a
 * task or a comment. setDataClass must be called before data is loaded or read back, because the
 * class it stores is what updateForm, updateData and isModified use to pick the sub-form they
 * delegate to.
 */
package si.quasara.blagajna.crm;

import java.awt.CardLayout;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.PolymorphicEditForm;
import si.quasara.crm.data.common.CaseComment;
import si.quasara.crm.data.common.CaseEntry;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.Task;

public class CaseEntryForm extends ObjectAbstractEditForm<CaseEntry> implements PolymorphicEditForm {
    private CommunicationForm communicationForm;
    private TaskForm taskForm;
    private CommentForm commentForm;
    /**
     * Stays null until setDataClass runs; the dispatching methods call equals on it, so they fail
     * before that.
     */
    private Class dataClass;

    public CaseEntryForm(CaseForm caseForm) {
        super("Dogodek");
        setLayout(new CardLayout());

        communicationForm = new CommunicationForm(caseForm);
        taskForm = new TaskForm(true);
        commentForm = new CommentForm();

        // One card per entry type, keyed by the simple class name.
        add(communicationForm, Communication.class.getSimpleName());
        add(taskForm, Task.class.getSimpleName());
        add(commentForm, CaseComment.class.getSimpleName());
    }

    /**
     * A class other than the three entry types leaves every sub-form untouched.
     */
    @Override
    protected void updateForm(boolean isClone) {
        if (dataClass.equals(Communication.class)) {
            Communication communication = (Communication) data;
            communicationForm.setDataAndUpdateForm(communication, isClone);
        } else if (dataClass.equals(Task.class)) {
            Task task = (Task) data;
            taskForm.setDataAndUpdateForm(task, isClone);
        } else if (dataClass.equals(CaseComment.class)) {
            CaseComment comment = (CaseComment) data;
            commentForm.setDataAndUpdateForm(comment, isClone);
        }
    }

    /**
     * Replaces data with the object the active sub-form builds from its fields.
     */
    @Override
    protected void updateData() {
        if (dataClass.equals(Communication.class)) {
            data = communicationForm.getUpdatedData();
        } else if (dataClass.equals(Task.class)) {
            data = taskForm.getUpdatedData();
        } else if (dataClass.equals(CaseComment.class)) {
            data = commentForm.getUpdatedData();
        }
    }

    @Override
    public boolean isModified() {
        if (dataClass.equals(Communication.class)) {
            return communicationForm.isModified();
        } else if (dataClass.equals(Task.class)) {
            return taskForm.isModified();
        } else if (dataClass.equals(CaseComment.class)) {
            return commentForm.isModified();
        }
        // Reached only for a class outside the three entry types, which then never counts as
        // modified.
        return false;
    }

    /**
     * The card shown is looked up by the class's simple name, matching the names used when the
     * cards were added; CardLayout ignores a name with no card. The title is copied from the
     * chosen sub-form, and an unknown class keeps the current title.
     */
    @Override
    public void setDataClass(Class dataClass) {
        this.dataClass = dataClass;
        ((CardLayout) getLayout()).show(this, dataClass.getSimpleName());
        if (dataClass.equals(Communication.class)) {
            setTitle(communicationForm.getTitle());
        } else if (dataClass.equals(Task.class)) {
            setTitle(taskForm.getTitle());
        } else if (dataClass.equals(CaseComment.class)) {
            setTitle(commentForm.getTitle());
        }
    }
}
