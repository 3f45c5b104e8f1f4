package si.quasara.blagajna.crm;

import static org.junit.Assert.assertEquals;


import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.crm.data.common.CaseComment;
import si.quasara.crm.data.common.Task;
import si.quasara.crm.data.internal.InternalCase;

/**
 * A case and its entries, edited in the CRM case form. The form's tables need a display (as under
 * Xvfb); where there is none, the tests do not run.
 */
public class CaseFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_caseform_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void commentEntryKeepsItsText() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            CaseEntryForm entryForm = new CaseEntryForm(new CaseForm());
            CaseComment comment = new CaseComment(User.currentUser());
            comment.setText("Stranka je poklicala");
            entryForm.setDataAndUpdateForm(comment, false);
            assertEquals("Stranka je poklicala", ((CaseComment) entryForm.getUpdatedData()).getText());
        });
    }

    @Test
    public void newTaskIsSavedWithTheCase() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            InternalCase caze = new InternalCase();
            caze.setName("Pokvarjen tiskalnik");
            caze.getTasks().add(new Task("Zamenjaj glavo", null));
            CaseForm form = new CaseForm();
            form.setDataAndUpdateForm(caze, false);
            form.getUpdatedData();
        });
        Session session = HibernateUtils.createSession();
        try {
            assertEquals("Pokvarjen tiskalnik", session.createSQLQuery(
                    "SELECT c.name FROM tasks t JOIN cases c ON c.id = t.case_id WHERE t.name = 'Zamenjaj glavo'").uniqueResult());
        } finally {
            session.close();
        }
    }
}
